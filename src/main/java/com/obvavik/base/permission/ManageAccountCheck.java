/*
 * Grants access to administrators and to any logged-in member who edits at least one group.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.MemberForGroup;

/**
 * Allows administrators and editors of any group.
 */
public final class ManageAccountCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions perm) throws DatabaseException {
    if (perm.isAdministrator()) return true;
    // Without a member there is no id to look up memberships by.
    if (!perm.isLoggedIn()) return false;
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByMemberId(db, perm.getMember().getId())) {
      // Deleted memberships do not count, and the first editing membership ends the scan.
      if (Permissions.isEditor(mfg)) return true;
    }
    return false;
  }
}
