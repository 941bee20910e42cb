/*
 * Sends one form-encoded POST with the site address and product key to the URL in the
 * licenseServer global setting, then logs the HTTP status. Nothing is sent when that setting is
 * empty, and any failure ends in a warning log instead of an exception.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports this installation to the license server.
 */
public final class Update {

  private static final Logger LOGGER = LoggerFactory.getLogger(Update.class);

  private Update() {
  }

  /**
   * Posts the web site address and product key to the license server (global setting
   * <code>licenseServer</code>) and logs its answer; failures are logged, never thrown.
   */
  public static void reportToLicenseServer() {
    String server = GlobalSettings.get("licenseServer");
    // An empty or missing setting turns reporting off, so no connection is opened.
    if (Strings.isEmpty(server)) return;
    try {
      // Both values are URL-encoded as UTF-8 so that an '&' or '=' in them cannot split the form
      // fields. A missing setting is sent as an empty value.
      String body = "webSiteAddress=" + URLEncoder.encode(GlobalSettings.get("webSiteAddress", ""), StandardCharsets.UTF_8)
          + "&productKey=" + URLEncoder.encode(GlobalSettings.get("productKey", ""), StandardCharsets.UTF_8);
      HttpURLConnection con = (HttpURLConnection) new URL(server).openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // Five-second limits on connecting and reading stop a slow server from holding the caller
      // for long.
      con.setConnectTimeout(5000);
      con.setReadTimeout(5000);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode finishes the request and waits for the status line. The response body is
      // never read.
      LOGGER.info("License server answered {}", con.getResponseCode());
      con.disconnect();
    } catch (Exception ex) {
      LOGGER.warn("Unable to report to the license server {}", server, ex);
    }
  }
}
