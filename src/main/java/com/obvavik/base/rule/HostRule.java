package com.obvavik.base.rule;

import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

/**
 * Rules about hosts.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @return the name of the host that the named host is an alias of, else the name (null for null).
   */
  public static String resolveAlias(Database db, String name) throws QueryFailedException {
    if (name == null) return null;
    Host host = DatabaseQuery.getHostByName(db, name);
    if (host != null && !Strings.isEmpty(host.getAlias())) return host.getAlias();
    return name;
  }
}
