/*
 * Maps a file name's extension to a media type through a fixed table, with a generic binary type
 * as fallback, and tells whether a media type string is textual.
 */
package com.obvavik.base.util;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Media types of files.
 */
public final class Medias {

  /**
   * Keys are lower case with no dot, matching the lowered extension looked up below.
   */
  private static final Map<String, String> TYPES = Map.ofEntries(
      Map.entry("css", "text/css"),
      Map.entry("js", "application/javascript"),
      Map.entry("json", "application/json"),
      Map.entry("xml", "application/xml"),
      Map.entry("html", "text/html"),
      Map.entry("htm", "text/html"),
      Map.entry("txt", "text/plain"),
      Map.entry("svg", "image/svg+xml"),
      Map.entry("png", "image/png"),
      Map.entry("jpg", "image/jpeg"),
      Map.entry("jpeg", "image/jpeg"),
      Map.entry("gif", "image/gif"),
      Map.entry("pdf", "application/pdf"),
      Map.entry("zip", "application/zip"),
      Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
      Map.entry("psml", "application/xml"),
      Map.entry("properties", "text/plain"));

  private Medias() {
  }

  /**
   * @return The media type of the file from its extension
   */
  public static String getMediaType(File file) {
    String name = file.getName();
    // Everything after the last dot, lower cased: "photo.JPG" gives "jpg"; with no dot,
    // lastIndexOf is -1, so the whole name becomes the key.
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    return TYPES.getOrDefault(ext, "application/octet-stream");
  }

  /**
   * @return <code>true</code> if the media type is text (text/*, XML, JSON or JavaScript)
   */
  public static boolean isText(String media) {
    if (media == null) return false;
    String m = media.toLowerCase(Locale.ROOT);
    int semi = m.indexOf(';');
    // Parameters after ';' are dropped first, so "Text/XML; charset=utf-8" is tested as
    // "text/xml".
    if (semi >= 0) m = m.substring(0, semi).trim();
    return m.startsWith("text/") || m.endsWith("+xml") || m.endsWith("/xml")
        || m.endsWith("/json") || m.endsWith("+json") || m.endsWith("/javascript");
  }
}
