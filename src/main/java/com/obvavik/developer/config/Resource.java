package com.obvavik.developer.config;

import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A resource file of the webapp, written as a <code>resource</code> element.
 */
public final class Resource implements XMLWritable {

  private final File file;

  private final boolean details;

  /**
   * @param file The file (it may not exist yet: it is read when written as XML)
   * @param details Whether to include its size and modification date
   */
  public Resource(File file, boolean details) {
    this.file = file;
    this.details = details;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("resource");
    xml.attribute("path", "/" + Files.path(new File(Settings.getContextPath()), this.file));
    xml.attribute("name", this.file.getName());
    if (this.details) {
      xml.attribute("size", Long.toString(this.file.length()));
      xml.attribute("modified", ISO8601.format(this.file.lastModified(), ISO8601.DATETIME));
    }
    xml.closeElement();
  }
}
