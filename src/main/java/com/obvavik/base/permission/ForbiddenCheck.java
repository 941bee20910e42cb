/*
 * Denies every request, administrators included, whatever the database or permissions hold.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Allows no one.
 */
public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions perm) {
    return false;
  }
}
