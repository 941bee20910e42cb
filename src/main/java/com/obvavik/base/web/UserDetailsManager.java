package com.obvavik.base.web;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches per member id whether the member is an administrator.
 */
public final class UserDetailsManager {

  private static final Map<Long, Boolean> ADMINISTRATORS = new ConcurrentHashMap<>();

  /**
   * @return true when the member has a membership of the group "admin" not marked deleted.
   */
  public static boolean isAdministrator(Database db, Member member) throws DatabaseException {
    Boolean admin = ADMINISTRATORS.get(member.getId());
    if (admin == null) {
      Group group = DatabaseQuery.getGroupByName(db, "admin");
      MemberForGroup mfg = group == null ? null : DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
      admin = mfg != null && !MemberForGroupRule.isDeletedMember(mfg);
      ADMINISTRATORS.put(member.getId(), admin);
    }
    return admin;
  }

  /**
   * Drops the cached details of the member, to be called when its memberships change.
   */
  public void remove(long memberId) {
    ADMINISTRATORS.remove(memberId);
  }

  /**
   * Drops every cached entry, to be called when the database changes.
   */
  public static void clear() {
    ADMINISTRATORS.clear();
  }
}
