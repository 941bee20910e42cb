/*
 * Reads a whole file and decodes it: a UTF-8 or UTF-16 byte order mark picks the charset and is
 * skipped, else strict UTF-8 is tried, with ISO-8859-1 as fallback.
 */
package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Decodes text files: from their byte order mark, else as UTF-8 when valid, else as ISO-8859-1.
 */
public final class CharsetDetector {

  private CharsetDetector() {
  }

  public static CharBuffer decode(File file) throws IOException {
    byte[] b = FileUtils.readFileToByteArray(file);
    // Masking with 0xFF is needed because bytes are signed: 0xEF is read as -17.
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
      return decode(b, 3, StandardCharsets.UTF_8);
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
      return decode(b, 2, StandardCharsets.UTF_16BE);
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
      return decode(b, 2, StandardCharsets.UTF_16LE);
    // REPORT makes invalid UTF-8 throw rather than be replaced, sending the file to the fallback,
    // which maps every byte and cannot fail.
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(b));
    } catch (CharacterCodingException ex) {
      return StandardCharsets.ISO_8859_1.decode(ByteBuffer.wrap(b));
    }
  }

  private static CharBuffer decode(byte[] b, int offset, Charset charset) {
    return charset.decode(ByteBuffer.wrap(b, offset, b.length - offset));
  }
}
