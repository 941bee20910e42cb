// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members called here.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML elements, attributes and text.
 */
public interface XMLWriter {

  void openElement(String name) throws IOException;

  void openElement(String name, boolean hasChildren) throws IOException;

  void attribute(String name, String value) throws IOException;

  void element(String name, String text) throws IOException;

  void writeText(String text) throws IOException;

  void closeElement() throws IOException;

  void flush() throws IOException;
}
