package com.obvavik.base.web;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to answer web requests.
 */
public final class WebUtilities {

  private static final Logger ACCESS = LoggerFactory.getLogger("access");

  private WebUtilities() {
  }

  /**
   * @return whether the Accept header of the request (may be null) asks for JSON.
   */
  public static boolean acceptsJSON(HttpServletRequest req) {
    String accept = req != null ? req.getHeader("Accept") : null;
    return accept != null && accept.contains(OutputType.JSON.contentType());
  }

  /**
   * Sets the content type and returns a printer writing to the response when flushed:
   * JSON when the request asks for it, else XML.
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType type = acceptsJSON(req) ? OutputType.JSON : OutputType.XML;
    res.setContentType(type.contentType() + ";charset=utf-8");
    // A session that has just logged in gets its anti-CSRF token with this answer
    if (req != null) SecurityUtils.sendAntiCSRFCookie(req, res);
    return new UniversalPrinter(type, res.getWriter());
  }

  /**
   * Logs one line for the request on the "access" logger.
   */
  public static void logAccess(HttpServletRequest req, int status, String name, long start) {
    logAccess(req, status, name, start, null, null);
  }

  /**
   * Logs one line for the request on the "access" logger, with the group it concerns.
   */
  public static void logAccess(HttpServletRequest req, int status, String name, long start, Long groupId, String groupName) {
    // ip method uri status name time [group]
    ACCESS.info("{} {} {} {} {} {}ms{}", req.getRemoteAddr(), req.getMethod(), req.getRequestURI(), status, name,
        System.currentTimeMillis() - start, groupId != null ? " group=" + groupName + "#" + groupId : "");
  }
}
