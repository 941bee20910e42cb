// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members called here.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  void toXML(XMLWriter xml) throws IOException;
}
