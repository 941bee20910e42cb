package com.obvavik.developer;

import com.obvavik.common.io.Template;

/**
 * Folders of a template reserved for developers.
 */
public enum DeveloperZone {

  DROPBOX("dropbox");

  private final String folder;

  DeveloperZone(String folder) {
    this.folder = folder;
  }

  /**
   * @return The location of this zone in the template, e.g. "/template/[name]/dropbox"
   */
  public String folder(Template template) {
    return "/template/" + template.name() + "/" + this.folder;
  }
}
