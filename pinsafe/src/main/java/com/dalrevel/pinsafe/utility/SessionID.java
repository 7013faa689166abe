package com.dalrevel.pinsafe.utility;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SessionID {

  private static final PINsafeLogger logger = PINsafeLogger.getLogger(SessionID.class);

  private static int internalCounter = 0;

  public static final synchronized String create(String key) throws Exception {
    logger.debugEntering(key);
    if (internalCounter < 1000000) {
      internalCounter++;
    } else {
      internalCounter = 1;
    }
    StringBuffer id = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      id.append(Utility.getRandomDigit());
    }
    id.append(internalCounter);
    id.append(key);

    // *****
    // ***** Compute message digest (MD5)
    // *****
    byte[] digest = DigestUtils.md5(id.toString().getBytes("UTF8"));
    String digestValue = new String(digest, "8859_1");

    // *****
    // ***** Convert digest to hex output string
    // *****
    // *****
    // ***** All of these mixed Strings and Bytes are a little messy,
    // ***** but they get the job done.
    // *****
    String newString = new String(Hex.encodeHex(digestValue.getBytes("8859_1")));
    logger.debugLeaving(newString);
    return newString;
  }
}
