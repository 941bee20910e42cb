package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.Collection;
import java.util.HashSet;

/**
 * A group of members, or a project when flagged so (table groups).
 */
public class Group {

  private long id;
  private String name;
  private String description;
  // The template the group uses
  private String owner;
  private boolean project;
  // The other side of MemberForGroup.group
  private Collection<MemberForGroup> membersForGroup = new HashSet<>();

  // A new instance, not yet stored
  public static Group create(Database db) {
    return new Group();
  }

  // Stores this new instance; returns the persistent one
  public Group insert(Database db) throws DatabaseException {
    return db.insert(this);
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public boolean isProject() {
    return project;
  }

  public void setProject(boolean project) {
    this.project = project;
  }

  /**
   * Adds the membership to this group, setting both sides of the relation.
   */
  public void addMembersForGroup(MemberForGroup mfg) {
    mfg.setGroup(this);
    membersForGroup.add(mfg);
  }
}
