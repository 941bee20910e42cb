package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The authenticated member of a request, filled by the PermissionManager.
 */
public final class Permissions {

  private Member member;

  private boolean administrator;

  public boolean isLoggedIn() {
    return this.member != null;
  }

  /**
   * @return the authenticated member or null.
   */
  public Member getMember() {
    return this.member;
  }

  boolean isAdministrator() {
    return this.administrator;
  }

  void setMember(Member member, boolean administrator) {
    this.member = member;
    this.administrator = administrator;
  }

  // Whether the member is an editor of the group
  boolean isEditor(Database db, Group group) throws DatabaseException {
    return this.member != null && group != null
        && isEditor(DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), this.member.getId()));
  }

  // An editor: a membership not marked deleted with editor true
  static boolean isEditor(MemberForGroup mfg) {
    return mfg != null && !MemberForGroupRule.isDeletedMember(mfg) && mfg.isEditor();
  }
}
