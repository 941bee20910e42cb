package com.obvavik.base.generator;

/**
 * Identifies an error reported to the client; implemented by enums.
 */
public interface ErrorID {

  String name();
}
