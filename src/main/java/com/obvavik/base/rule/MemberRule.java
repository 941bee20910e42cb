package com.obvavik.base.rule;

import com.obvavik.base.mail.Emails;
import com.obvavik.db.model.Member;

/**
 * Rules about members.
 */
public final class MemberRule {

  private MemberRule() {
  }

  /**
   * @return true when the member has a real email address (not the "No Email" placeholder).
   */
  public static boolean hasEmail(Member member) {
    return !"No Email".equals(member.getEmail()) && Emails.isAddress(member.getEmail());
  }

  /**
   * @return true when the member has been activated.
   */
  public static boolean isMemberActivated(Member member) {
    return member.getActivated() != null;
  }
}
