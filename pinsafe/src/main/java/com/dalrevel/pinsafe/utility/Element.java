/*
 * Builds an in-memory XML element tree whose children are arbitrary objects rendered through their
 * toString, so nested Elements print recursively inside their parent's open and close tags. An
 * element with no contents falls back to the self-closing form of its superclass, and find walks
 * the tree depth first.
 */
package com.dalrevel.pinsafe.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to manage XML structured elements
 *
 */
public class Element extends EmptyElement {

  /**
   * Entries keep insertion order; contents() calls toString on each one, so a null passed to
   * addContent must not be stored.
   */
  private List<Object> contents;

  public Element(String name) {
    this(name, (String[][]) null);
  }

  public Element(String name, Object content) {
    this(name, content, (String[][]) null);
  }

  public Element(String name, Object content, String[][] attr) {
    super(name, attr);
    contents = new ArrayList<Object>();
    if (content != null) {
      contents.add(content);
    }
  }

  public Element(String name, String[][] attr) {
    this(name, null, attr);
  }

  /**
   * Returns this so calls can be chained, e.g. new Element("a").addContent("x").addContent(child).
   */
  public Element addContent(Object content) {
    contents.add(content);
    return this;
  }

  private StringBuffer close() {
    return new StringBuffer().append(TAG_L).append(TAG_C).append(name).append(TAG_R);
  }

  /**
   * Each entry's toString text is appended exactly as given, with nothing escaped.
   */
  public StringBuffer contents() {
    StringBuffer s = new StringBuffer();
    Object o = null;
    int size = contents.size();
    for (int i = 0; i < size; i++) {
      o = contents.get(i);
      s.append(o.toString());
    }
    return s;
  }

  public byte[] contentsAsBytes() {
    // getBytes() with no argument uses the platform default charset.
    return contentsAsString().getBytes();
  }

  public String contentsAsString() {
    return contents().toString();
  }

  /**
   * Pre-order search: this element is checked before its children, only Element entries are
   * searched, and the first match found is returned.
   */
  public Element find(String name) {
    if (this.name.equals(name)) {
      return this;
    } else {
      Object o = null;
      Element e = null;
      int size = contents.size();
      for (int i = 0; i < size; i++) {
        o = contents.get(i);
        if (o instanceof Element) {
          e = ((Element) o).find(name);
          if (e != null) {
            return e;
          }
        }
      }
    }
    return null;
  }

  private StringBuffer open() {
    return new StringBuffer().append(TAG_L).append(name).append(attributeList()).append(TAG_R);
  }

  /**
   * For example, name "a", attribute {"k","1"} and content "t" give <a k="1">t</a>, while with no
   * contents the result is <a k="1"/>.
   */
  public String toString() {
    if (contents.size() > 0) {
      return open().append(contents()).append(close()).toString();
    } else {
      return super.toString();
    }
  }
}
