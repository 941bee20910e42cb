package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * Rules about groups and projects, including the members' personal projects and groups.
 *
 * <p>Personal projects and groups are named after the username: the project is
 * <code>members-[username]</code> and its group <code>members-[username]-personal</code>.
 */
public final class GroupRule {

  /** The name of the project holding the members' personal projects. */
  private static final String MEMBERS = "members";

  private GroupRule() {
  }

  /**
   * @return the group with this id (when numeric) or this name, or null.
   */
  public static Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    if (nameOrId == null) return null;
    if (nameOrId.matches("[0-9]{1,18}")) return DatabaseQuery.getGroupById(db, Long.parseLong(nameOrId));
    return DatabaseQuery.getGroupByName(db, nameOrId);
  }

  /**
   * @return the name of the group's template (its owner), null when it cannot be customised.
   */
  public static String getTemplate(Group group) {
    return group.getOwner();
  }

  /**
   * @return true when the group is a project.
   */
  public static boolean isProject(Group group) {
    return group != null && group.isProject();
  }

  /**
   * @return the project named after the group's template, or null.
   */
  public static Group getTemplateProject(Database db, Group group) throws QueryFailedException {
    String template = getTemplate(group);
    if (template == null) return null;
    Group project = DatabaseQuery.getGroupByName(db, template);
    return isProject(project) ? project : null;
  }

  /**
   * @return the project <code>members</code>, created (with its own template) when missing.
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    Group project = DatabaseQuery.getGroupByName(db, MEMBERS);
    if (project == null) {
      project = Group.create(db);
      project.setName(MEMBERS);
      project.setDescription("Members' personal projects");
      project.setOwner(MEMBERS);
      project.setProject(true);
      project = project.insert(db);
    }
    return project;
  }

  /**
   * Creates the project <code>members-[username]</code> using the template of the members project.
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group membersProject) throws DatabaseException {
    Group project = Group.create(db);
    project.setName(membersProject.getName() + "-" + member.getUsername());
    project.setDescription("Personal project of " + member.getUsername());
    project.setOwner(membersProject.getOwner());
    project.setProject(true);
    return project.insert(db);
  }

  /**
   * Creates the group <code>[project name]-personal</code> with the member as a listed editor.
   */
  public static Group createMemberPersonalGroup(Database db, Member member, Group project, String description)
      throws DatabaseException {
    Group group = Group.create(db);
    group.setName(project.getName() + "-personal");
    group.setDescription(description != null ? description : "Personal group of " + member.getUsername());
    group.setOwner(project.getOwner());
    group.setProject(false);
    group = group.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setListed(true);
    mfg.setNotification("None");
    mfg.setMember(member);
    mfg.setEditor(true);
    group.addMembersForGroup(mfg);
    mfg.insert(db);
    return group;
  }
}
