/*
 * Grants access to administrators, or to editors of the group given at construction.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Allows administrators and editors of the group.
 */
public final class EditGroupCheck implements PermissionCheck {

  private final Group group;

  public EditGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions perm) throws DatabaseException {
    // Administrators skip the membership query; a null group or a logged-out user gives false.
    return perm.isAdministrator() || perm.isEditor(db, this.group);
  }
}
