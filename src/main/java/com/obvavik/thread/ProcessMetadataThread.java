package com.obvavik.thread;

import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Writes a PSML metadata document (<code>[file].psml</code>) beside each document of a group with
 * the given extension.
 */
public final class ProcessMetadataThread extends ProcessThread {

  private final String groupName;

  private final String extension;

  private final boolean overwrite;

  /**
   * @param username The member who started the process
   * @param group The group whose documents are processed
   * @param extension The extension of the files to process
   * @param overwrite Whether existing metadata documents are replaced
   */
  public ProcessMetadataThread(String username, Group group, String extension, boolean overwrite) {
    super("process-metadata", username);
    // Read now: the group may not be readable once the request is over
    this.groupName = group.getName();
    this.extension = "." + extension.toLowerCase(Locale.ROOT);
    this.overwrite = overwrite;
  }

  @Override
  protected void process() throws IOException {
    File folder = Files.descendantFile(new File(Settings.getContextPath()), "WEB-INF/documents/" + this.groupName);
    int count = 0;
    if (folder.isDirectory()) {
      List<File> files;
      try (Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(folder.toPath())) {
        files = paths.map(java.nio.file.Path::toFile)
            .filter(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(this.extension))
            .collect(Collectors.toList());
      }
      for (File file : files) {
        File psml = new File(file.getParentFile(), file.getName() + ".psml");
        if (psml.exists() && !this.overwrite) continue;
        FileUtils.writeStringToFile(psml, toPSML(file), StandardCharsets.UTF_8);
        count++;
      }
    }
    setMessage(count + " file(s) processed");
  }

  private static String toPSML(File file) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("document", true);
    xml.openElement("metadata", true);
    xml.openElement("properties", true);
    property(xml, "filename", file.getName());
    property(xml, "media-type", Medias.getMediaType(file));
    property(xml, "size", Long.toString(file.length()));
    property(xml, "modified", ISO8601.format(file.lastModified(), ISO8601.DATETIME));
    xml.closeElement(); // properties
    xml.closeElement(); // metadata
    xml.closeElement(); // document
    xml.flush();
    return xml.toString();
  }

  private static void property(XMLStringWriter xml, String name, String value) throws IOException {
    xml.openElement("property");
    xml.attribute("name", name);
    xml.attribute("value", value);
    xml.closeElement();
  }
}
