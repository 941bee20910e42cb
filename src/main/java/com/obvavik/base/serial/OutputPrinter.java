package com.obvavik.base.serial;

/**
 * Holds the options of the universal printer.
 */
public interface OutputPrinter {

  /**
   * How a field is written.
   */
  enum FieldOption {
    // In XML, a child element holding the value as text instead of an attribute
    XML_ELEMENT
  }

  /**
   * How a collection is written.
   */
  enum CollectionOption {
    // In XML, no wrapping element: the items are children of the current element
    JSON_ONLY
  }
}
