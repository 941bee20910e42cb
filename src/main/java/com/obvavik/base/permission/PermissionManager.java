package com.obvavik.base.permission;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates the member of a request (session, else remember-me cookie) and runs permission checks.
 */
public final class PermissionManager {

  private PermissionManager() {
  }

  /**
   * Runs the check and, when it fails, answers 401 (not logged in) or 403 (logged in) itself.
   * Also sends the session's anti-CSRF token as cookie XSRF-TOKEN when the client lacks it.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm, PermissionCheck check)
      throws DatabaseException, IOException {
    boolean allowed = check(req, db, perm, check);
    SecurityUtils.sendAntiCSRFCookie(req, res);
    if (!allowed) {
      res.sendError(perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
    }
    return allowed;
  }

  /**
   * Runs the check without answering. Every check fails while the product key is invalid, except
   * AdminSystemCheck(false).
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) throws DatabaseException {
    if (!perm.isLoggedIn()) {
      Member member = SecurityUtils.getLoggedInMember(db, req);
      if (member != null) perm.setMember(member, UserDetailsManager.isAdministrator(db, member));
    }
    boolean keyRequired = !(check instanceof AdminSystemCheck) || ((AdminSystemCheck) check).productKeyRequired;
    if (keyRequired && !SecurityUtils.isProductKeyValid()) return false;
    return check.check(db, perm);
  }
}
