package com.obvavik.db;

/**
 * Thrown when the database cannot be opened.
 */
public class OpenDatabaseException extends DatabaseException {

  public OpenDatabaseException(String message) {
    super(message);
  }

  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
