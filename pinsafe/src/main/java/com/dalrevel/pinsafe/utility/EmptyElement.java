/*
 * Renders a named element with an ordered list of attributes as a self-closing XML tag, using the
 * character constants as tag punctuation. toXML puts a version declaration, and optionally an
 * encoding, in front of whatever toString returns.
 */
package com.dalrevel.pinsafe.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to manage empty XML elements
 *
 */
public class EmptyElement {

  public static final char EQUAL = '=';
  public static final char QUOTE = '"';
  public static final char SPACE = ' ';
  public static final char TAG_C = '/';
  public static final char TAG_L = '<';
  public static final char TAG_R = '>';
  public static final char UNDER = '_';
  /**
   * Each entry holds the attribute name at index 0 and, if present, its value at index 1.
   */
  protected final List<String[]> attr;

  public final String name;

  public EmptyElement(String name) {
    this(name, (String[][]) null);
  }

  /**
   * A null array gives an empty list, and each row goes through addAttribute, so empty rows are
   * dropped.
   */
  public EmptyElement(String name, String[][] attr) {
    if (attr != null) {
      this.attr = new ArrayList<String[]>(attr.length);
      for (String[] a : attr) {
        addAttribute(a);
      }
    } else {
      this.attr = new ArrayList<String[]>(0);
    }
    this.name = name;
  }

  public void addAttribute(String[] attr) {
    if (attr.length > 0) {
      this.attr.add(attr);
    }
  }

  /**
   * For example, {"id","7"} and {"checked"} produce the text ` id="7" checked`, each entry
   * preceded by a space.
   */
  protected StringBuffer attributeList() {
    StringBuffer buf = new StringBuffer();
    for (String[] a : attr) {
      buf.append(SPACE).append(a[0]);
      if (a.length > 1) {
        buf.append(EQUAL).append(QUOTE).append(a[1]).append(QUOTE);
      }
    }
    return buf;
  }

  public String toString() {
    return new StringBuffer().append(TAG_L).append(name).append(attributeList()).append(TAG_C).append(TAG_R).toString();
  }

  public String toXML() {
    return toXML("1.0");
  }

  /**
   * toString is called dynamically, so on an Element this wraps the full tree, e.g. <?xml
   * version="1.0"?><a/>.
   */
  public String toXML(String version) {
    return "<?xml version=\"" + version + "\"?>" + toString();
  }

  public String toXML(String version, String encoding) {
    return "<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>" + toString();
  }
}
