package com.obvavik.common.io;

import java.io.File;
import java.nio.file.Path;

/**
 * Resolves files below a root folder, refusing any path that leaves it.
 */
public final class Files {

  private Files() {
  }

  /**
   * @param root The root folder
   * @param path A path relative to the root (a leading separator is allowed)
   *
   * @return The normalized file
   *
   * @throws IllegalArgumentException If the file is not under the root
   */
  public static File descendantFile(File root, String path) {
    int i = 0;
    while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == File.separatorChar)) i++;
    Path base = root.toPath().toAbsolutePath().normalize();
    Path file = base.resolve(path.substring(i)).normalize();
    if (!file.startsWith(base))
      throw new IllegalArgumentException("Path is outside root folder: " + path);
    return file.toFile();
  }

  /**
   * @return The path of the file relative to the root, with '/' separators and no leading '/'
   */
  public static String path(File root, File file) {
    Path base = root.toPath().toAbsolutePath().normalize();
    Path relative = base.relativize(file.toPath().toAbsolutePath().normalize());
    return relative.toString().replace(File.separatorChar, '/');
  }
}
