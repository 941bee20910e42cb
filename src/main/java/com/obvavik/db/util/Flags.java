package com.obvavik.db.util;

/**
 * Flags stored as a string of characters (e.g. the member's submit preferences).
 */
public final class Flags {

  private Flags() {
  }

  /**
   * @return the flags with the flag added once (null flags are empty).
   */
  public static String add(String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    return flags.indexOf(flag) >= 0 ? flags : flags + flag;
  }
}
