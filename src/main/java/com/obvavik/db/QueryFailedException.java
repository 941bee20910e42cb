package com.obvavik.db;

/**
 * Thrown when a query on the database fails.
 */
public class QueryFailedException extends DatabaseException {

  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
