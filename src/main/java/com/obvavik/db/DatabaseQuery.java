/*
 * Runs JDO queries on the model classes through the persistence manager of a Database. Every
 * single-object lookup goes through first, which calls list ordered by id and keeps the first row,
 * so when rows share a name or email the lowest id wins. list copies the results into a new
 * ArrayList and wraps any JDOException in a QueryFailedException naming the type. getNumberMembers
 * builds its own count query instead.
 */
package com.obvavik.db;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Webhook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * The queries on the model tables: null, or an empty collection, when nothing matches.
 */
public final class DatabaseQuery {

  private DatabaseQuery() {
  }

  public static Collection<Group> getAllProjects(Database db) throws QueryFailedException {
    // Only groups flagged as projects, sorted by name rather than id.
    return list(db, Group.class, "project == true", "name ascending");
  }

  public static Group getGroupByName(Database db, String name) throws QueryFailedException {
    return first(db, Group.class, "name == :name", name);
  }

  public static Group getGroupById(Database db, long id) throws QueryFailedException {
    return first(db, Group.class, "id == :id", id);
  }

  public static Host getHostByName(Database db, String name) throws QueryFailedException {
    return first(db, Host.class, "name == :name", name);
  }

  public static Collection<Host> getAllHosts(Database db) throws QueryFailedException {
    // A null filter skips setFilter in list, so every host matches.
    return list(db, Host.class, null, "id ascending");
  }

  public static Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    return first(db, Member.class, "email == :email", email);
  }

  public static Member getMemberById(Database db, long id) throws QueryFailedException {
    return first(db, Member.class, "id == :id", id);
  }

  public static Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return first(db, Member.class, "username == :username", username);
  }

  public static MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, long groupId, long memberId) throws QueryFailedException {
    // Matches on the ids of the related group and member; the values bind in the order :groupId,
    // then :memberId.
    return first(db, MemberForGroup.class, "group.id == :groupId && member.id == :memberId", groupId, memberId);
  }

  public static Collection<MemberForGroup> getMemberForGroupsByGroupId(Database db, long groupId) throws QueryFailedException {
    return list(db, MemberForGroup.class, "group.id == :groupId", "id ascending", groupId);
  }

  public static Collection<MemberForGroup> getMemberForGroupsByMemberId(Database db, long memberId) throws QueryFailedException {
    return list(db, MemberForGroup.class, "member.id == :memberId", "id ascending", memberId);
  }

  public static long getNumberMembers(Database db) throws QueryFailedException {
    try {
      Query<Member> q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("count(this)");
      // count(this) returns a single Long, which is unboxed into the long result.
      return q.executeResultUnique(Long.class);
    } catch (JDOException ex) {
      throw new QueryFailedException("Unable to count members: " + ex.getMessage(), ex);
    }
  }

  public static Collection<Webhook> getAllWebhooks(Database db) throws QueryFailedException {
    return list(db, Webhook.class, null, "id ascending");
  }

  // The first match by id, or null
  private static <T> T first(Database db, Class<T> type, String filter, Object... values) throws QueryFailedException {
    // For example, two members with the same email and ids 7 and 3 come back as [3, 7], so 3 is
    // returned.
    List<T> found = list(db, type, filter, "id ascending", values);
    return found.isEmpty() ? null : found.get(0);
  }

  // The filter takes the values as implicit parameters (":name"), in the order they appear
  private static <T> List<T> list(Database db, Class<T> type, String filter, String ordering, Object... values) throws QueryFailedException {
    try {
      Query<T> q = db.getPersistenceManager().newQuery(type);
      // Without a filter every stored instance of the type matches.
      if (filter != null) q.setFilter(filter);
      q.setOrdering(ordering);
      // The result is a new modifiable ArrayList, separate from the query's own result list.
      return new ArrayList<>(q.setParameters(values).executeList());
    } catch (JDOException ex) {
      throw new QueryFailedException("Unable to query " + type.getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }
}
