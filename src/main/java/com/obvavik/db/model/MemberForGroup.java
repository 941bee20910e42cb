package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The membership of a member in a group (table member_for_group).
 */
public class MemberForGroup {

  private long id;
  private Member member;
  private Group group;
  private boolean listed;
  private boolean editor;
  // Marked as deleted rather than removed
  private boolean deleted;
  private String notification;

  // A new instance, not yet stored
  public static MemberForGroup create(Database db) {
    return new MemberForGroup();
  }

  // Stores this new instance; returns the persistent one
  public MemberForGroup insert(Database db) throws DatabaseException {
    return db.insert(this);
  }

  public void setMember(Member member) {
    this.member = member;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  public void setListed(boolean listed) {
    this.listed = listed;
  }

  public boolean isEditor() {
    return editor;
  }

  public void setEditor(boolean editor) {
    this.editor = editor;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setNotification(String notification) {
    this.notification = notification;
  }
}
