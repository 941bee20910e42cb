package com.obvavik.common.util;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @return <code>true</code> if the string is null or empty.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
