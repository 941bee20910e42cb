package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks template packs (zip files) into the folder of a template.
 */
public final class TemplatePacker {

  private final File webapp;

  public TemplatePacker(File webapp) {
    this.webapp = webapp;
  }

  /**
   * @return <code>true</code> if the file exists and is a zip file
   */
  public static boolean isTemplatePack(File file) {
    return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
  }

  /**
   * Lists what unpacking the pack would write, without writing anything.
   *
   * @throws ZipException If the pack is not a valid zip or an entry leaves the template folder
   */
  public PackCheck checkUnpack(Template template, File pack) throws IOException {
    try (ZipFile zip = new ZipFile(pack)) {
      List<File> files = new ArrayList<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        File target = target(template, entry);
        if (!entry.isDirectory()) files.add(target);
      }
      String comment = zip.getComment();
      return new PackCheck(files, comment != null && comment.startsWith("ObvaVik"));
    }
  }

  /**
   * Writes the entries of the pack under <code>/template/[name]/</code>.
   *
   * @throws ZipException If the pack is not a valid zip or an entry leaves the template folder
   */
  public void unpack(Template template, File pack) throws IOException {
    // Check every entry first, so that nothing is written from a bad pack
    checkUnpack(template, pack);
    try (ZipFile zip = new ZipFile(pack)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        File target = target(template, entry);
        if (entry.isDirectory()) {
          FileUtils.forceMkdir(target);
        } else {
          try (InputStream in = zip.getInputStream(entry)) {
            FileUtils.copyInputStreamToFile(in, target);
          }
        }
      }
    }
  }

  private File target(Template template, ZipEntry entry) throws ZipException {
    File folder = Files.descendantFile(this.webapp, "template/" + template.name());
    try {
      return Files.descendantFile(folder, entry.getName());
    } catch (IllegalArgumentException ex) {
      throw new ZipException("Entry outside template folder: " + entry.getName());
    }
  }

  /**
   * The result of checking a pack.
   */
  public static final class PackCheck {

    private final List<File> files;

    private final boolean obvavik;

    private PackCheck(List<File> files, boolean obvavik) {
      this.files = files;
      this.obvavik = obvavik;
    }

    /**
     * @return The files that unpacking would write
     */
    public List<File> getFiles() {
      return this.files;
    }

    /**
     * @return <code>true</code> if the zip comment says it was made by ObvaVik
     */
    public boolean isObvavik() {
      return this.obvavik;
    }
  }
}
