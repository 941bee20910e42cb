package com.obvavik.base.rule;

import com.obvavik.db.model.MemberForGroup;

/**
 * Rules about memberships.
 */
public final class MemberForGroupRule {

  private MemberForGroupRule() {
  }

  /**
   * @return true when the membership is marked as deleted.
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return mfg.isDeleted();
  }
}
