/*
 * Orders strings without regard to case, puts null before any string, and falls back to a
 * case-sensitive comparison so strings that differ only in case are not treated as equal.
 */
package com.dalrevel.pinsafe.utility;

import java.util.Comparator;

public class CaseInsensitiveStringComparator implements Comparator<String> {
  @Override
  public int compare(String lhs, String rhs) {
    int rtn;

    if(lhs == null)
      rtn = (rhs == null) ? 0 : -1;
    else
      if(rhs == null)
        rtn = 1;
      else
        if(lhs.equals(rhs))
          rtn = 0;
        else {
          rtn = lhs.compareToIgnoreCase(rhs);
          // Ties on case, for example "abc" against "ABC", are broken by compareTo, which gives a
          // positive result because 'a' sorts after 'A'.
          if(rtn == 0)
            rtn = lhs.compareTo(rhs);
        }

    return rtn;
  }
} // end of class CaseInsensitiveStringComparator
