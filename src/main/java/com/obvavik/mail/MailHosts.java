package com.obvavik.mail;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The internal hosts: the names in the HOST table, cached until cleared.
 */
public final class MailHosts {

  private static volatile Set<String> internalHosts;

  private MailHosts() {
  }

  /**
   * @return true when the host (case-insensitive) is one of the internal hosts.
   */
  public static boolean isInternalHost(Database db, String host) throws DatabaseException {
    Set<String> hosts = internalHosts;
    if (hosts == null) {
      hosts = new HashSet<>();
      for (Host h : DatabaseQuery.getAllHosts(db)) {
        if (h.getName() != null) hosts.add(h.getName().toLowerCase(Locale.ROOT));
      }
      internalHosts = hosts;
    }
    return host != null && hosts.contains(host.toLowerCase(Locale.ROOT));
  }

  /**
   * Empties the cache, to be called when the HOST table changes.
   */
  public static void clearInternalHosts() {
    internalHosts = null;
  }
}
