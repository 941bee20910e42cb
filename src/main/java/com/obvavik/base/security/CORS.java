package com.obvavik.base.security;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.mail.MailHosts;

import java.net.URI;

/**
 * Decides which origins may make credentialed cross-origin requests.
 */
public final class CORS {

  private CORS() {
  }

  /**
   * @param origin an Origin header or any URL (a Referer).
   * @return true when the host of the origin is one of the internal hosts.
   */
  public static boolean isAcceptableOrigin(String origin, Database db) throws DatabaseException {
    String host;
    try {
      host = URI.create(origin.trim()).getHost();
    } catch (IllegalArgumentException ex) {
      return false;
    }
    return host != null && MailHosts.isInternalHost(db, host);
  }
}
