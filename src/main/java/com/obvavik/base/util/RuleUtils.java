package com.obvavik.base.util;

import java.security.SecureRandom;

/**
 * Utilities for the rules: random passwords.
 */
public final class RuleUtils {

  private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
  private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String DIGITS = "0123456789";
  private static final String CHARS = LOWER + UPPER + DIGITS;

  private static final SecureRandom RANDOM = new SecureRandom();

  private RuleUtils() {
  }

  /**
   * @return a random password of 12 characters.
   */
  public static String generatePassword() {
    return generatePassword(12);
  }

  /**
   * @return a random password of letters and digits; from 3 characters it holds a lower case
   *         letter, an upper case letter and a digit.
   */
  public static String generatePassword(int length) {
    StringBuilder password = new StringBuilder(length);
    do {
      password.setLength(0);
      for (int i = 0; i < length; i++) {
        password.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
      }
    } while (length >= 3 && !(has(password, LOWER) && has(password, UPPER) && has(password, DIGITS)));
    return password.toString();
  }

  private static boolean has(CharSequence s, String chars) {
    return s.chars().anyMatch(c -> chars.indexOf(c) >= 0);
  }
}
