package com.obvavik.common.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the template of a location in the webapp.
 */
public final class TemplateFactory {

  private static final Pattern LOCATION = Pattern.compile("^/template/([^/\\\\]+)/");

  // A ".." segment anywhere in the location
  private static final Pattern PARENT = Pattern.compile("(^|.*[/\\\\])\\.\\.([/\\\\].*|$)");

  private TemplateFactory() {
  }

  /**
   * @param location A location such as "/template/[name]/css/main.css"
   *
   * @return The template whose folder holds the location, or <code>null</code>
   */
  public static Template forLocation(String location) {
    if (location == null || PARENT.matcher(location).matches()) return null;
    Matcher m = LOCATION.matcher(location);
    if (!m.find() || ".".equals(m.group(1))) return null;
    return new Template(m.group(1));
  }
}
