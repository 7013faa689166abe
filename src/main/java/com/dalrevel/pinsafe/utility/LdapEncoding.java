package com.dalrevel.pinsafe.utility;

/**
 * A reversible form of an LDAP name that is safe in links and scripts: '=' becomes "%3d", a
 * space "%20", and any other character but letters, digits and ",.-_" becomes "#hex;" (as read
 * by LdapEntry).
 */
public class LdapEncoding {

  public static String encodeLdapString(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(name.length() + 16);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '=') {
        result.append("%3d");
      } else if (c == ' ') {
        result.append("%20");
      } else if ((c < 128 && Character.isLetterOrDigit(c)) || c == ',' || c == '.' || c == '-' || c == '_') {
        result.append(c);
      } else {
        result.append('#').append(Integer.toHexString(c)).append(';');
      }
    }
    return result.toString();
  }

  /**
   * Reverses {@link #encodeLdapString(String)}; a name holding none of the escapes is returned
   * unchanged.
   */
  public static String decodeLdapString(String link) {
    if (link == null) {
      return null;
    }
    String work = link.replace("%3d", "=").replace("%20", " ");
    StringBuilder result = new StringBuilder(work.length());
    int pos = 0;
    while (pos < work.length()) {
      char c = work.charAt(pos);
      if (c == '#') {
        int end = work.indexOf(';', pos);
        if (end > pos + 1) {
          try {
            result.append((char) Integer.parseInt(work.substring(pos + 1, end), 16));
            pos = end + 1;
            continue;
          } catch (NumberFormatException e) {
            // not an escape: kept as it is
          }
        }
      }
      result.append(c);
      pos++;
    }
    return result.toString();
  }
}
