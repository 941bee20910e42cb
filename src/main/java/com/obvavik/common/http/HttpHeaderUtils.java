package com.obvavik.common.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for HTTP headers.
 */
public final class HttpHeaderUtils {

  private HttpHeaderUtils() {
  }

  /**
   * @return the value without CR or LF, so it cannot split the header.
   */
  public static String toSafeHeader(String value) {
    if (value == null) return null;
    return value.replace("\r", "").replace("\n", "");
  }

  public static void setContentLength(HttpServletResponse res, long length) {
    res.setContentLengthLong(length);
  }

  /**
   * @return whether content of this media type is worth compressing (text, XML, JSON, JavaScript, SVG).
   */
  public static boolean isCompressible(String media) {
    if (media == null) return false;
    String m = media.toLowerCase();
    return m.startsWith("text/") || m.contains("xml") || m.contains("json")
        || m.contains("javascript") || m.contains("svg");
  }

  /**
   * @return whether the Accept-Encoding header accepts gzip (not with q=0).
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    String accept = req.getHeader("Accept-Encoding");
    if (accept == null) return false;
    for (String coding : accept.split(",")) {
      String[] parts = coding.split(";");
      if (!"gzip".equalsIgnoreCase(parts[0].trim())) continue;
      for (int i = 1; i < parts.length; i++) {
        String p = parts[i].replace(" ", "");
        if (p.matches("q=0(\\.0*)?")) return false;
      }
      return true;
    }
    return false;
  }
}
