package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the settings files of the web application in memory, and loads and saves them.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  private static final Map<SettingsFile, Properties> FILES = new EnumMap<>(SettingsFile.class);

  private static String contextPath = "";

  private Settings() {
  }

  /**
   * @return the real path of the web application, ending with '/'.
   */
  public static String getContextPath() {
    return contextPath;
  }

  public static void setContextPath(String path) {
    contextPath = path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
  }

  public static synchronized Properties getProperties(SettingsFile file) {
    return FILES.computeIfAbsent(file, f -> new Properties());
  }

  public static String get(SettingsFile file, String key) {
    return getProperties(file).getProperty(key);
  }

  /**
   * Sets a value in memory; a null value removes the key.
   */
  public static void set(SettingsFile file, String key, String value) {
    if (value == null) remove(file, key);
    else getProperties(file).setProperty(key, value);
  }

  public static void remove(SettingsFile file, String key) {
    getProperties(file).remove(key);
  }

  /**
   * Writes the file under the context path.
   */
  public static void save(SettingsFile file) throws IOException {
    File f = new File(contextPath, file.path());
    f.getParentFile().mkdirs();
    try (OutputStream out = Files.newOutputStream(f.toPath())) {
      getProperties(file).store(out, null);
    }
  }

  /**
   * Reads the file under the given context path; a missing file leaves the settings empty.
   */
  public static void load(SettingsFile file, String path) {
    Properties p = new Properties();
    File f = new File(path, file.path());
    if (f.exists()) {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        p.load(in);
      } catch (IOException ex) {
        LOGGER.error("Unable to load settings {}", f, ex);
      }
    }
    synchronized (Settings.class) {
      FILES.put(file, p);
    }
  }
}
