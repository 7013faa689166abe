/*
 * Escapes characters for embedding in script text, using underscore as the escape character. '_'
 * becomes "__", and # + / \ ' " % ? become '_' followed by a letter, while < > & become HTML
 * entities. decode reverses only the underscore pairs and leaves entities as they are.
 */
package com.dalrevel.pinsafe.utility;

public final class JSEncoder {

  private JSEncoder() {
  }

  /**
   * This method encodes JS reserved characters with
   * non-reserved characters.
   * @param strToEncode The string to be encoded
   * @return The encoded string.
   */
  public static String encode(String strToEncode) {
    StringBuffer encodedString = new StringBuffer();

    // For example "a_b/c" encodes to "a__b_sc".
    for (int strIter = 0; strIter < strToEncode.length(); strIter++) {
      switch (strToEncode.charAt(strIter)) {
        case '_':
          encodedString.append("__");
          break;
        case '#':
          encodedString.append("_h");// Hash
          break;
        case '+':
          encodedString.append("_p");// plus
          break;
        case '/':
          encodedString.append("_s");// slash
          break;
        case '\\':
          encodedString.append("_b");// Back Slash
          break;
        case '<':
          // These entity forms are not undone by decode.
          encodedString.append("&lt;");
          break;
        case '>':
          encodedString.append("&gt;");
          break;
        case '\'':
          encodedString.append("_a");// apostrophe
          break;
        case '"':
          encodedString.append("_q");// quote
          break;
        case '%':
          encodedString.append("_c");// percent
          break;
        case '?':
          encodedString.append("_i");// question mark
          break;
        case '&':
          encodedString.append("&amp;");
          break;
        default:
          encodedString.append(strToEncode.charAt(strIter));
      }
    }
    return encodedString.toString();
  }

  /**
   * This method decodes the encoded characters back
   * to the JS reserved characters.
   * @param strToDecode The encoded string.
   * @return The decoded string
   */
  public static String decode(String strToDecode) {
    String currStr = strToDecode;
    int searchIter = 0;
    int tokenLoc = -1;
    String subString1 = "";
    String subString2 = "";
    // Each pass replaces one escape pair in currStr and resumes after the restored character so it
    // is not scanned again. Tracing "a__b_sc": the '_' at 1 is followed by '_', giving "a_b_sc"
    // and a resume point of 2; the next '_' is at 3 followed by 's', giving "a_b/c".
    while ((tokenLoc = currStr.indexOf('_', searchIter)) >= 0) {
      subString1 = currStr.substring(0, tokenLoc);
      if (tokenLoc < currStr.length() - 1) {// checks all _z pairs of
        // characters
        subString2 = currStr.substring(tokenLoc + 2);
        switch (currStr.charAt(tokenLoc + 1)) {
          case 'a':
            currStr = subString1 + "'" + subString2;
            break;

          case 'b':
            currStr = subString1 + "\\" + subString2;
            break;

          case 'c':
            currStr = subString1 + "%" + subString2;
            break;
            
          case 'h':
            currStr = subString1 + "#" + subString2;
            break;

          case 'i':
            currStr = subString1 + "?" + subString2;
            break;

          case 'p':
            currStr = subString1 + "+" + subString2;
            break;

          case 'q':
            currStr = subString1 + "\"" + subString2;
            break;

          case 's':
            currStr = subString1 + "/" + subString2;
            break;

          default:
            // Any other character after '_', including '_', drops only the escape underscore and
            // keeps that character.
            currStr = subString1 + currStr.substring(tokenLoc + 1);
        }
      } else {
        // A trailing lone underscore is kept.
        currStr = subString1 + "_";
      }
      searchIter = tokenLoc + 1;
    }
    return currStr;
  }
}
