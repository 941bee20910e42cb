package com.obvavik.base.oauth.core;

/**
 * A failure of the OAuth flow.
 */
public class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;
}
