/*
 * Grants access to everyone, logged in or not, without touching the database.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Allows everyone.
 */
public final class NoCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions perm) {
    return true;
  }
}
