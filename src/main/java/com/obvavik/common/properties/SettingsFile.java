package com.obvavik.common.properties;

/**
 * The settings files, under WEB-INF/config/ of the context path.
 */
public enum SettingsFile {

  GLOBAL("global.properties"),

  DATABASE("database.properties"),

  JDO("jdo.properties");

  private final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }

  /**
   * @return the path of this file relative to the context path.
   */
  public String path() {
    return "WEB-INF/config/" + this.filename;
  }
}
