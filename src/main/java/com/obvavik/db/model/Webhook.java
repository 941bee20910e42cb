package com.obvavik.db.model;

/**
 * A URL notified of the events it subscribes to (table webhook).
 */
public class Webhook {

  private long id;
  private String url;
  private String events;

  public String getUrl() {
    return url;
  }

  public String getEvents() {
    return events;
  }
}
