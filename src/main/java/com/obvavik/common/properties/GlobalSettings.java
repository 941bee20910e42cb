package com.obvavik.common.properties;

/**
 * The global settings (WEB-INF/config/global.properties).
 */
public final class GlobalSettings {

  private GlobalSettings() {
  }

  /**
   * @return the value or null when unset.
   */
  public static String get(String key) {
    return Settings.get(SettingsFile.GLOBAL, key);
  }

  public static String get(String key, String def) {
    String value = get(key);
    return value != null ? value : def;
  }

  /**
   * @return the value as an int, or the default when unset or not a number.
   */
  public static int get(String key, int def) {
    try {
      return Integer.parseInt(get(key, Integer.toString(def)).trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }
}
