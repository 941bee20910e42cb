package com.obvavik.common.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Formats dates as ISO 8601.
 */
public final class ISO8601 {

  /** Date and time to the second in UTC, e.g. 2026-12-16T21:03:00Z */
  public static final int DATETIME = 1;

  private ISO8601() {
  }

  public static String format(long millis, int format) {
    return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
  }
}
