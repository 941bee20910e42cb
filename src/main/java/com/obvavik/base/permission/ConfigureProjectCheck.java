package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Allows administrators, and editors of the group or of its template project when the group is a
 * project or has a template project.
 */
public final class ConfigureProjectCheck implements PermissionCheck {

  private final Group group;

  public ConfigureProjectCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions perm) throws DatabaseException {
    Group project = this.group == null ? null : GroupRule.getTemplateProject(db, this.group);
    return perm.isAdministrator() || ((GroupRule.isProject(this.group) || project != null)
        && (perm.isEditor(db, this.group) || perm.isEditor(db, project)));
  }
}
