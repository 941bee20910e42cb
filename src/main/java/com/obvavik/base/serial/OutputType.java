package com.obvavik.base.serial;

/**
 * The formats a universal printer can write.
 */
public enum OutputType {

  JSON("application/json"),

  XML("application/xml");

  private final String contentType;

  OutputType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * @return the media type of this format, without charset.
   */
  public String contentType() {
    return this.contentType;
  }
}
