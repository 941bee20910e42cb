/*
 * Grants access to the given member itself or to an administrator, but only when the wrapped check
 * also passes.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

/**
 * Allows the member itself or an administrator, when the inner check passes too.
 */
public final class ViewMemberCheck implements PermissionCheck {

  private final Member member;

  private final PermissionCheck check;

  public ViewMemberCheck(Member member, PermissionCheck check) {
    this.member = member;
    this.check = check;
  }

  @Override
  public boolean check(Database db, Permissions perm) throws DatabaseException {
    // A null target member rules out the self case, which leaves administrators only.
    boolean self = this.member != null && perm.isLoggedIn() && perm.getMember().getId() == this.member.getId();
    // The inner check runs only after this identity test succeeds.
    return (self || perm.isAdministrator()) && this.check.check(db, perm);
  }
}
