/*
 * Grants access only to administrators, ignoring the database and group memberships.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Allows developers: administrators.
 */
public final class DevelopCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions perm) {
    return perm.isAdministrator();
  }
}
