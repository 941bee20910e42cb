/*
 * Reads and writes the database settings through Settings under SettingsFile.DATABASE; the
 * password is kept under its own key and changes only in memory until Settings.save writes the
 * file.
 */
package com.obvavik.common.properties;

/**
 * The database settings (WEB-INF/config/database.properties).
 */
public final class DatabaseSettings {

  private static final String PASSWORD = "LoginPassword";

  private DatabaseSettings() {
  }

  public static String get(String key) {
    return Settings.get(SettingsFile.DATABASE, key);
  }

  public static String get(String key, String def) {
    String value = get(key);
    return value != null ? value : def;
  }

  public static String getPassword() {
    return get(PASSWORD);
  }

  public static void setPassword(String password) {
    // A null password removes the key, as Settings.set does.
    Settings.set(SettingsFile.DATABASE, PASSWORD, password);
  }
}
