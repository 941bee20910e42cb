package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A host name the application answers to, possibly an alias of another (table host).
 */
public class Host {

  private long id;
  private String name;
  private String alias;

  // A new instance, not yet stored
  public static Host create(Database db) {
    return new Host();
  }

  // Stores this new instance; returns the persistent one
  public Host insert(Database db) throws DatabaseException {
    return db.insert(this);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return alias;
  }
}
