package com.obvavik.member;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors reported when creating or checking members.
 */
public enum MemberErrorID implements ErrorID {

  /** The credentials cannot be used (e.g. the password is the username). */
  INVALID_CREDENTIALS,

  /** The email address is not valid. */
  INVALID_EMAIL,

  /** The first name or the surname is missing. */
  INVALID_NAME,

  /** The username does not match the username syntax. */
  INVALID_USERNAME,

  /** The member is already in the group. */
  MEMBER_ALREADY_IN_GROUP,

  /** The member has no email address. */
  MEMBER_HAS_NO_EMAIL,

  /** Neither an email nor a username was given. */
  MISSING_EMAIL_USERNAME,

  /** The maximum number of members is reached. */
  NO_MORE_MEMBERS,

  /** The email belongs to a member with another username. */
  USERNAME_EMAIL_DO_NOT_MATCH,

  /** Another member already holds the email or username. */
  USER_EXISTS,

  /** The password is not strong enough. */
  WEAK_PASSWORD

}
