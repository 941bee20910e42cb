package com.obvavik.db;

/**
 * Thrown when an operation on the database fails.
 */
public class DatabaseException extends Exception {

  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
