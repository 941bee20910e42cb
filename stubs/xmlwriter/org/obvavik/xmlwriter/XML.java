// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which cannot be had here:
// only the members that this project calls.
package org.obvavik.xmlwriter;

/**
 * XML constants.
 */
public final class XML {

  private XML() {
  }

  /**
   * Whether a writer handles namespaces.
   */
  public enum NamespaceAware {
    Yes, No
  }
}
