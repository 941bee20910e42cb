/*
 * Gzips a byte array fully in memory and returns the compressed bytes.
 */
package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses resources with gzip.
 */
public final class ResourceCompressor {

  private ResourceCompressor() {
  }

  public static byte[] compress(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 2 + 32);
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(data);
    }
    // Read only after try-with-resources closed the stream, which writes the gzip trailer.
    return bytes.toByteArray();
  }
}
