/*
 * Converts between digit strings and strings of alphabet characters, where alphabet position i
 * stands for digit i+1 and position 9 stands for 0. Both methods return an empty string when the
 * input cannot be converted.
 */
package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

public class PinsafeCodec {

  private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinsafeCodec.class);

  /**
   * With alphabet "ABCDEFGHIJ", "BJA" decodes to "201"; reading stops at the first ',' or '-',
   * keeping the digits read so far, and any character missing from the alphabet empties the
   * result.
   */
  public static String decode(String code, String alphabet) {
    int cLength = code.length();
    StringBuffer codeSB = new StringBuffer(cLength);
    char [] codeArray = code.toCharArray();
    int decode = 0;
    try {
      for (int i = 0; i < cLength; i++) {
        char c = codeArray[i];
        if (c == ',' || c == '-') {
          break;
        }
        decode = alphabet.indexOf(c);
        if (decode == -1) {
          codeSB.setLength(0);
          break;
        }
        if (decode == 9) {
          codeSB.append('0');
        } else {
          codeSB.append(String.valueOf(decode + 1));
        }
      }
    } catch (Exception ex) {
      codeSB.setLength(0);
    }
    return codeSB.toString();
  }

  public static String encode(String code, String alphabet) {
    int cLength = code.length();
    StringBuffer codeSB = new StringBuffer(cLength);
    // Inputs shorter than 4 or longer than 10 characters return an empty string.
    if (cLength >= 4 && cLength <= 10) {
      try {
        for (int i = 0; i < cLength; i++) {
          // The char is widened to its code, so subtracting 48 ('0') gives the digit value; '2'
          // maps to index 1, '0' to index 9, and an index outside the alphabet throws and is
          // caught, emptying the result.
          int decode = Integer.valueOf(code.charAt(i)) - 48;
          if (decode == 0) {
            decode = 10;
          }
          decode--;
          codeSB.append(alphabet.charAt(decode));
        }
      } catch (Exception ex) {
        codeSB.setLength(0);
      }
    }
    return codeSB.toString();
  }
}
