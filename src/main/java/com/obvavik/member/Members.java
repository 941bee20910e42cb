package com.obvavik.member;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.util.regex.Pattern;

/**
 * Checks of the member details, each reporting its error on the response.
 */
public final class Members {

  /**
   * The username syntax: letters, digits, '.', '_', '-', not all digits.
   */
  public static final Pattern USERNAME = Pattern.compile("(?![0-9]+$)[A-Za-z0-9._-]+");

  private Members() {
  }

  /**
   * @return true when both names are given, otherwise false with the error set.
   */
  public static boolean checkNames(String first, String surname, GeneratorResponse res) {
    if (Strings.isEmpty(first) || first.trim().isEmpty() || Strings.isEmpty(surname) || surname.trim().isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_NAME, "First name and surname are required.");
      return false;
    }
    return true;
  }

  /**
   * Checks the email and username: at least one given, valid syntax, and with <code>unique</code>
   * no member other than <code>existing</code> holding them (without a username, the email is the
   * username).
   *
   * @return true when valid, otherwise false with the error set.
   */
  public static boolean checkEmailUsername(String email, String username, Member existing, boolean unique,
      Database db, GeneratorResponse res) throws DatabaseException {
    boolean noEmail = Strings.isEmpty(email);
    boolean noUsername = Strings.isEmpty(username);
    if (noEmail && noUsername) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MISSING_EMAIL_USERNAME, "An email or a username is required.");
      return false;
    }
    if (!noEmail && !Emails.isAddress(email)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL, "Invalid email address.");
      return false;
    }
    if (!noUsername && !USERNAME.matcher(username).matches()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_USERNAME,
          "Username allows letters, numbers, '.', '_', '-' (can't be all numbers).");
      return false;
    }
    if (unique) {
      boolean taken = !noEmail && !isFree(DatabaseQuery.getMemberByEmail(db, email), existing);
      taken = taken || !isFree(DatabaseQuery.getMemberByUsername(db, noUsername ? email : username), existing);
      if (taken) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS, "A member with this email or username already exists.");
        return false;
      }
    }
    return true;
  }

  /**
   * @return true when the password is strong enough (STRONG for administrators, else MEDIUM),
   *         otherwise false with the error set.
   */
  public static boolean checkPassword(String password, boolean administrator, GeneratorResponse res) {
    if (password == null || !SecurityUtils.isPasswordAtLeast(password, administrator ? "STRONG" : "MEDIUM")) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.WEAK_PASSWORD, "The password is too weak.");
      return false;
    }
    return true;
  }

  // True when no member was found or it is the existing one.
  private static boolean isFree(Member found, Member existing) {
    return found == null || (existing != null && found.getId() == existing.getId());
  }
}
