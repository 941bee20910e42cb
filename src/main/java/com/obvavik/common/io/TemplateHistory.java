package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Keeps timestamped copies of the files of a template under <code>WEB-INF/history/[template]/</code>.
 */
public final class TemplateHistory {

  private final Template template;

  private final File webapp;

  public TemplateHistory(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * Copies the file at the path (relative to the webapp) to the history folder.
   *
   * @param path The path of the file in the webapp
   *
   * @throws IOException If the copy failed
   */
  public void backup(String path) throws IOException {
    File source = Files.descendantFile(this.webapp, path);
    File history = Files.descendantFile(this.webapp, "WEB-INF/history/" + this.template.name());
    String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    File target = Files.descendantFile(history, path + "." + timestamp);
    FileUtils.copyFile(source, target);
  }
}
