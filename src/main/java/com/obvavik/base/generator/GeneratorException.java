package com.obvavik.base.generator;

/**
 * A failure of a generator, answered with a server error.
 */
public final class GeneratorException extends Exception {

  private static final long serialVersionUID = 1L;

  public GeneratorException(Throwable cause) {
    super(cause);
  }
}
