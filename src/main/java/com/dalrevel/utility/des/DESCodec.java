/*
 * Decrypts DES/ECB/PKCS5Padding ciphertext using a key built from the UTF-8 bytes of a secret
 * string. Every checked failure is wrapped in DecryptFailedException.
 */
package com.dalrevel.utility.des;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DESCodec
{
  /**
   * Checked wrapper that carries the underlying exception as its cause.
   */
  static public class DecryptFailedException
    extends Exception
    {
      public DecryptFailedException(Exception exception)
        {
          super(exception);
        }
    }

  static public byte[] decrypt(byte[] crypt, String secret)
    throws DecryptFailedException
    {
      try
        {
          byte[] key = secret.getBytes("UTF8");
          SecretKeyFactory codec = SecretKeyFactory.getInstance("DES");
          // DESKeySpec uses the first 8 key bytes, and a secret shorter than 8 bytes raises
          // InvalidKeyException, which is wrapped below.
          SecretKey desKey = codec.generateSecret(new DESKeySpec(key));
          Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
          cipher.init(Cipher.DECRYPT_MODE, desKey);
          // A wrong key or a length that is not a multiple of 8 raises BadPaddingException or
          // IllegalBlockSizeException, which are wrapped below.
          return cipher.doFinal(crypt);
        }
      catch(UnsupportedEncodingException usex)
        {
          throw new DecryptFailedException(usex);
        }
      catch(GeneralSecurityException gsex)
        {
          throw new DecryptFailedException(gsex);
        }
    }

  /**
   * Private constructor stops instantiation of this static-only class.
   */
  private DESCodec()
    {
    }
}
