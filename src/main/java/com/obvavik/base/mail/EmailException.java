package com.obvavik.base.mail;

/**
 * An email could not be sent (no mail server configured, or sending failed).
 */
public class EmailException extends Exception {

  private static final long serialVersionUID = 1L;

  public EmailException(String message) {
    super(message);
  }

  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }
}
