package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A URL notified of the events it subscribes to (table webhook).
 */
public class Webhook {

  private long id;
  private String url;
  private String events;

  // A new instance, not yet stored
  public static Webhook create(Database db) {
    return new Webhook();
  }

  // Stores this new instance; returns the persistent one
  public Webhook insert(Database db) throws DatabaseException {
    return db.insert(this);
  }

  public long getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getEvents() {
    return events;
  }

  public void setEvents(String events) {
    this.events = events;
  }
}
