package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A permission rule, run by the PermissionManager for the authenticated member.
 */
public interface PermissionCheck {

  /**
   * @return true when the user of these permissions is allowed.
   */
  boolean check(Database db, Permissions perm) throws DatabaseException;
}
