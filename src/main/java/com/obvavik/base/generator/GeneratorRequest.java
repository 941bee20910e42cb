package com.obvavik.base.generator;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request given to a generator: parameters, database, group, member and authenticated member.
 */
public final class GeneratorRequest {

  private final HttpServletRequest req;

  private final Database db;

  private final Permissions permissions;

  private Group group;

  private Member member;

  GeneratorRequest(HttpServletRequest req, Database db, Group group, Member member, Permissions permissions) {
    this.req = req;
    this.db = db;
    this.group = group;
    this.member = member;
    this.permissions = permissions;
  }

  // As given, null when missing
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  // The default when missing or empty
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  // "true" in any case, the default when missing or empty
  public boolean getParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
  }

  public String getHeader(String name) {
    return this.req.getHeader(name);
  }

  // Null unless the generator requires it
  public Database getDatabase() {
    return this.db;
  }

  // The group of the group parameter (name or id), or null
  public Group getGroup() {
    if (this.group == null && this.db != null) {
      try {
        this.group = findGroup(this.db, getParameter(StandardParameters.group));
      } catch (QueryFailedException ex) {
        throw new IllegalStateException(ex);
      }
    }
    return this.group;
  }

  // The member of the member parameter (username or id), or null
  public Member getMember() {
    if (this.member == null && this.db != null) {
      try {
        this.member = findMember(this.db, getParameter(StandardParameters.member));
      } catch (QueryFailedException ex) {
        throw new IllegalStateException(ex);
      }
    }
    return this.member;
  }

  // The member making the request, or null
  public Member getAuthenticatedMember() {
    return this.permissions.getMember();
  }

  public Logger getLogger(Object o) {
    return LoggerFactory.getLogger(o.getClass());
  }

  static Group findGroup(Database db, String value) throws QueryFailedException {
    if (value == null || value.isEmpty()) return null;
    return GroupRule.getGroup(db, value);
  }

  // The id when only digits, else (or when no such id) the username
  static Member findMember(Database db, String value) throws QueryFailedException {
    if (value == null || value.isEmpty()) return null;
    Member found = null;
    if (value.matches("\\d{1,18}")) found = DatabaseQuery.getMemberById(db, Long.parseLong(value));
    return found != null ? found : DatabaseQuery.getMemberByUsername(db, value);
  }
}
