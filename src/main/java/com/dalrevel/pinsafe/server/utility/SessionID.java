package com.dalrevel.pinsafe.server.utility;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Generates session IDs from random bytes, an internal counter and a seed.
 */
public final class SessionID
{

  private static int internalCounter;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Description: Create a new session ID
   * @return the hex encoded session ID
   * @throws UnsupportedEncodingException 
   */
  public static final synchronized String create(String seed) throws UnsupportedEncodingException {
    // Wraps from 1000000 back to 1, so the counter alone does not make IDs unique.
    internalCounter=(internalCounter < 1000000) ? (internalCounter + 1) : 1;
    StringBuffer idBuffer = new StringBuffer();
    byte[] randomBytes = new byte[16];
    RANDOM.nextBytes(randomBytes);
    idBuffer.append(Hex.encodeHex(randomBytes));
    idBuffer.append(internalCounter);
    // A null seed appends the text "null".
    idBuffer.append(seed);
    // The 16 random bytes make each ID unpredictable. The counter and seed are mixed in before the
    // MD5 digest, which is then hex-encoded.
    return new String(Hex.encodeHex(DigestUtils.md5(idBuffer.toString().getBytes("UTF8"))));
  }

  private SessionID()
  {
  }
}
