package com.dalrevel.pinsafe.utility;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of strings in which strings differing only in case are the same. The first spelling
 * added is kept, and iteration is in case-insensitive order.
 */
public class CaseInsensitiveStringSet implements Iterable<String> {

  private final TreeSet<String> strings = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  public boolean add(String s) {
    return strings.add(s);
  }

  public boolean addAll(Collection<String> c) {
    return strings.addAll(c);
  }

  public boolean contains(String s) {
    return strings.contains(s);
  }

  public int size() {
    return strings.size();
  }

  public Iterator<String> iterator() {
    return strings.iterator();
  }

  /**
   * @return the strings as added, in case-insensitive order.
   */
  public Set<String> getStringSet() {
    return strings;
  }
}
