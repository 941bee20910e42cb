package com.obvavik.base.generator;

/**
 * The statuses a generator can answer with, and their HTTP codes.
 */
public enum GeneratorStatus {

  OK(200),

  ACCEPTED(202),

  BAD_REQUEST(400),

  SERVER_ERROR(500);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  public int code() {
    return this.code;
  }
}
