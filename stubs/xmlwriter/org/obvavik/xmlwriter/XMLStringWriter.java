// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members called here.
package org.obvavik.xmlwriter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML to a string: toString() returns the document.
 */
public final class XMLStringWriter implements XMLWriter {

  private final StringBuilder xml = new StringBuilder();

  private final Deque<String> elements = new ArrayDeque<>();

  // Whether the start tag of the current element is still open for attributes
  private boolean tagOpen = false;

  public XMLStringWriter(XML.NamespaceAware aware) {
  }

  @Override
  public void openElement(String name) {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    closeTag();
    this.xml.append('<').append(name);
    this.elements.push(name);
    this.tagOpen = true;
  }

  @Override
  public void attribute(String name, String value) {
    if (!this.tagOpen) throw new IllegalStateException("Attribute outside a start tag: " + name);
    this.xml.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
  }

  @Override
  public void element(String name, String text) {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void writeText(String text) {
    closeTag();
    if (text != null) this.xml.append(escape(text, false));
  }

  @Override
  public void closeElement() {
    String name = this.elements.pop();
    if (this.tagOpen) this.xml.append("/>");
    else this.xml.append("</").append(name).append('>');
    this.tagOpen = false;
  }

  @Override
  public void flush() {
  }

  @Override
  public String toString() {
    return this.xml.toString();
  }

  private void closeTag() {
    if (this.tagOpen) this.xml.append('>');
    this.tagOpen = false;
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append(attribute ? "&quot;" : "\""); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
