package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Allows administrators and editors of the group or of its template project.
 */
public final class ConfigureProjectCheck implements PermissionCheck {

  private final Group group;

  public ConfigureProjectCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions perm) throws DatabaseException {
    return perm.isAdministrator() || perm.isEditor(db, this.group)
        || (this.group != null && perm.isEditor(db, GroupRule.getTemplateProject(db, this.group)));
  }
}
