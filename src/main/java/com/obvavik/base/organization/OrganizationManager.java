/*
 * Holds the organization properties read by load, which Initialise calls at startup, and exposes
 * three states: disabled when the file is absent, in error when reading failed, and loaded
 * otherwise. Every method is synchronized on the single instance, so readers never see a load half
 * done.
 */
package com.obvavik.base.organization;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the organization settings (WEB-INF/config/organization.properties).
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  private static final OrganizationManager INSTANCE = new OrganizationManager();

  private Properties organization = null;

  private boolean error = false;

  private OrganizationManager() {
  }

  public static OrganizationManager instance() {
    return INSTANCE;
  }

  /**
   * Reads the organization file; none disables the organization.
   */
  public synchronized void load() {
    File file = new File(Settings.getContextPath(), "WEB-INF/config/organization.properties");
    // Both fields are reset first, so a reload reflects only the current file.
    this.organization = null;
    this.error = false;
    if (!file.exists()) return;
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file.toPath())) {
      p.load(in);
      this.organization = p;
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.error("Unable to read {}", file, ex);
      this.error = true;
    }
  }

  public synchronized boolean isDisabled() {
    return this.organization == null && !this.error;
  }

  public synchronized boolean hasError() {
    return this.error;
  }
}
