package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a servlet request and its response: parameters, database and errors.
 *
 * <p>Errors are written with the universal printer as an <code>error</code> object (status, id, message).
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private boolean error = false;

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  public HttpServletRequest request() {
    return this.req;
  }

  public HttpServletResponse response() {
    return this.res;
  }

  // Whether an error was sent
  public boolean hasError() {
    return this.error;
  }

  // As given, null when missing
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  // The default when missing or empty
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  // When required and missing or empty: answers 400 and returns null
  public String getParameter(String name, boolean required) throws IOException {
    String value = this.req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER, "Missing parameter '" + name + "'");
      return null;
    }
    return value;
  }

  // "true" in any case, the default when missing or empty
  public boolean getBooleanParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
  }

  // Null after answering 503 when it cannot be opened
  public Database getDatabase() throws IOException {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, FrameworkErrorID.DATABASE_UNAVAILABLE, "Database unavailable");
      return null;
    }
  }

  // Null after answering 503 (as XML) when it cannot be opened
  public static Database getDatabase(HttpServletResponse res) throws IOException {
    return new WebRequest(null, res).getDatabase();
  }

  public void sendError(int status, String message) throws IOException {
    sendError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  public void sendError(int status, Exception ex) throws IOException {
    LOGGER.error("Error {} for {}", status, this.req != null ? this.req.getRequestURI() : "", ex);
    sendError(status, FrameworkErrorID.SERVER_ERROR, ex.getMessage());
  }

  // 500
  public void sendError(Exception ex) throws IOException {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  private void sendError(int status, ErrorID id, String message) throws IOException {
    this.error = true;
    writeError(this.req, this.res, status, id, message);
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id) throws IOException {
    writeError(req, res, status, id, null);
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) throws IOException {
    writeError(req, res, status, id, message);
  }

  // 500, logged with the servlet name
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex, ServletConfig config) throws IOException {
    LOGGER.error("Error in servlet {}", config != null ? config.getServletName() : "", ex);
    writeError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.SERVER_ERROR, ex.getMessage());
  }

  // Replaces what is not yet committed with the error object
  private static void writeError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) throws IOException {
    if (!res.isCommitted()) res.resetBuffer();
    res.setStatus(status);
    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
    out.startObject("error");
    out.field("status", status);
    out.field("id", id.name());
    out.field("message", message);
    out.endObject();
    out.flush();
  }
}
