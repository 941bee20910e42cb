package com.obvavik.base.serial;

import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Member;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Writes objects, fields and collections as JSON or XML, buffered until flushed to its target.
 *
 * <p>JSON: the root object is a plain object, nested objects and collections are named members,
 * objects inside a collection are array items. XML: objects and collections are elements, fields
 * are attributes (or child elements with {@link FieldOption#XML_ELEMENT}).
 */
public final class UniversalPrinter implements OutputPrinter, Closeable {

  /**
   * Adds fields to a file object.
   */
  @FunctionalInterface
  public interface FileFields {
    void write(UniversalPrinter out, File file, String location) throws IOException;
  }

  // An open object or collection
  private static final class Level {
    final boolean collection;
    // XML: whether an element was opened for it
    final boolean element;
    // JSON: whether nothing was written in it yet
    boolean empty = true;

    Level(boolean collection, boolean element) {
      this.collection = collection;
      this.element = element;
    }
  }

  // An XML call
  private interface XMLCall {
    void run() throws IOException;
  }

  // Where flush writes, may be null
  private final Writer target;

  private final StringBuilder json = new StringBuilder();

  private final XMLStringWriter xml;

  private final Deque<Level> levels = new ArrayDeque<>();

  // The length of text already written to the target
  private int written = 0;

  /**
   * @param type   the output format
   * @param target the writer receiving the text on flush (may be null)
   */
  public UniversalPrinter(OutputType type, Writer target) {
    this.target = target;
    this.xml = type == OutputType.XML ? new XMLStringWriter(XML.NamespaceAware.Yes) : null;
  }

  /**
   * @return a printer writing to a buffer only; <code>toString()</code> returns the text.
   */
  public static UniversalPrinter newWriter(OutputType type) {
    return new UniversalPrinter(type, null);
  }

  public void startObject(String name) {
    if (this.xml != null) xml(() -> this.xml.openElement(name, true));
    else raw(name, "{", true);
    this.levels.push(new Level(false, true));
  }

  public void endObject() {
    this.levels.pop();
    if (this.xml != null) xml(this.xml::closeElement);
    else this.json.append('}');
  }

  public void field(String name, String value) {
    field(name, value, null);
  }

  public void field(String name, String value, FieldOption option) {
    if (value == null) return;
    if (this.xml != null) {
      if (option == FieldOption.XML_ELEMENT) xml(() -> this.xml.element(name, value));
      else xml(() -> this.xml.attribute(name, value));
    } else {
      raw(name, quote(value), false);
    }
  }

  public void field(String name, boolean value) {
    field(name, value, null);
  }

  public void field(String name, boolean value, FieldOption option) {
    if (this.xml != null) field(name, Boolean.toString(value), option);
    else raw(name, Boolean.toString(value), false);
  }

  public void field(String name, long value) {
    if (this.xml != null) field(name, Long.toString(value));
    else raw(name, Long.toString(value), false);
  }

  public void startCollection(String name, CollectionOption option) {
    boolean element = option != CollectionOption.JSON_ONLY;
    if (this.xml != null && element) xml(() -> this.xml.openElement(name, true));
    if (this.xml == null) raw(name, "[", true);
    this.levels.push(new Level(true, element));
  }

  public void endCollection() {
    Level level = this.levels.pop();
    if (this.xml != null) {
      if (level.element) xml(this.xml::closeElement);
    } else {
      this.json.append(']');
    }
  }

  /**
   * Writes a file with its path relative to the context path.
   */
  public void writeFile(File file, int depth, boolean details) throws IOException {
    writeFile(file, new File(Settings.getContextPath()), depth, details, null);
  }

  /**
   * Writes a file with its path relative to <code>root</code>.
   */
  public void writeFile(File file, File root, int depth, boolean details, FileFields fields) throws IOException {
    String location = "/" + Files.path(root, file);
    startObject("file");
    field("name", file.getName());
    field("path", location);
    field("type", file.isDirectory() ? "folder" : "file");
    if (details) {
      if (file.isFile()) field("size", file.length());
      field("modified", ISO8601.format(file.lastModified(), ISO8601.DATETIME));
    }
    if (fields != null) fields.write(this, file, location);
    endObject();
  }

  /**
   * Writes a member; with details, its status and dates.
   */
  public void writeMember(Member member, boolean details) {
    startObject("member");
    field("id", member.getId());
    field("username", member.getUsername());
    field("firstname", member.getFirstName());
    field("surname", member.getSurname());
    field("email", member.getEmail());
    if (details) {
      field("status", member.getActivated() != null ? "activated" : "unactivated");
      field("created", date(member.getCreated()));
      field("activated", date(member.getActivated()));
    }
    endObject();
  }

  /**
   * Writes a process thread.
   */
  public void write(ProcessThread thread) {
    startObject("thread");
    field("id", thread.getId());
    field("name", thread.getName());
    field("username", thread.getUsername());
    field("status", thread.getStatus());
    field("message", thread.getMessage());
    endObject();
  }

  /**
   * Writes the text not yet written to the target, if any.
   */
  public void flush() {
    String text = toString();
    if (this.target == null) return;
    try {
      this.target.write(text, this.written, text.length() - this.written);
      this.target.flush();
      this.written = text.length();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void close() {
    flush();
  }

  /**
   * @return the text written so far.
   */
  @Override
  public String toString() {
    if (this.xml == null) return this.json.toString();
    xml(this.xml::flush);
    return this.xml.toString();
  }

  // JSON: "name":value in an object, value in a collection; at the root only an opening (name dropped)
  private void raw(String name, String value, boolean opening) {
    Level parent = this.levels.peek();
    if (parent == null) {
      if (opening) this.json.append(value);
      return;
    }
    if (!parent.empty) this.json.append(',');
    parent.empty = false;
    if (!parent.collection) this.json.append(quote(name)).append(':');
    this.json.append(value);
  }

  private static String date(Date date) {
    return date != null ? ISO8601.format(date.getTime(), ISO8601.DATETIME) : null;
  }

  private static void xml(XMLCall call) {
    try {
      call.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  // A JSON string literal
  private static String quote(String s) {
    StringBuilder q = new StringBuilder(s.length() + 2).append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': q.append("\\\""); break;
        case '\\': q.append("\\\\"); break;
        case '\n': q.append("\\n"); break;
        case '\r': q.append("\\r"); break;
        case '\t': q.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') q.append(String.format("\\u%04x", (int) c));
          else q.append(c);
      }
    }
    return q.append('"').toString();
  }
}
