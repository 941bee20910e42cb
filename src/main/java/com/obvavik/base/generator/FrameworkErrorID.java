package com.obvavik.base.generator;

/**
 * The errors reported by the framework itself.
 */
public enum FrameworkErrorID implements ErrorID {

  UNSPECIFIED,

  UNKNOWN_GENERATOR,

  MISSING_PARAMETER,

  INVALID_GROUP,

  INVALID_MEMBER,

  DATABASE_UNAVAILABLE,

  SERVER_ERROR
}
