/*
 * An immutable record of one issued code: client, redirect URI, member, and expiry in epoch
 * milliseconds. CodeManager compares the first two and removes the code on use.
 */
package com.obvavik.base.oauth.model;

/**
 * A one-time authorization code issued to a client for a member.
 */
public final class AuthorizationCode {

  final String clientId;

  final String redirectUri;

  private final long memberId;

  private final long expires;

  AuthorizationCode(String clientId, String redirectUri, long memberId, long expires) {
    this.clientId = clientId;
    this.redirectUri = redirectUri;
    this.memberId = memberId;
    this.expires = expires;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public boolean hasExpired() {
    // Still valid at the exact expiry millisecond.
    return System.currentTimeMillis() > this.expires;
  }
}
