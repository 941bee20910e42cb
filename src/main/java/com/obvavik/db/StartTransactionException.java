package com.obvavik.db;

/**
 * Thrown when a transaction cannot be started.
 */
public class StartTransactionException extends DatabaseException {

  public StartTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
