/*
 * Holds request parameter names as string constants, so servlets and generators read the same
 * keys; the private constructor keeps it from being instantiated.
 */
package com.obvavik.base.web;

/**
 * The names of the parameters shared by servlets and generators.
 */
public final class StandardParameters {

  private StandardParameters() {
  }

  public static final String firstname = "firstname";
  public static final String surname = "surname";
  public static final String email = "email";
  /**
   * Field names use underscores where the parameter names use hyphens, since hyphens cannot appear
   * in Java identifiers.
   */
  public static final String member_password = "member-password";
  public static final String member_username = "member-username";
  public static final String welcome_email = "welcome-email";
  public static final String personal_group = "personal-group";
  public static final String auto_activate = "auto-activate";
  public static final String send_email = "send-email";
  public static final String pack = "pack";
  public static final String extension = "extension";
  public static final String overwrite = "overwrite";
  public static final String group = "group";
  public static final String member = "member";
}
