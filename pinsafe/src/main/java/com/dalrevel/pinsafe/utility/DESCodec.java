package com.dalrevel.pinsafe.utility;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Class containing static methods to encrypt and decrypt data with DES
 * (DES/ECB/PKCS5Padding) using a key derived from a password string.
 */
public class DESCodec {

  private static final PINsafeLogger logger = PINsafeLogger.getLogger(DESCodec.class);

  /**
   * Decrypt the given data with a DES key built from the password.
   *
   * @param unencrypted a byte array of encrypted data.
   * @param password the password to be used in the creation of the decryption
   * key.
   * @return the decrypted bytes.
   * @throws Exception
   */
  public static byte[] decrypt(byte[] unencrypted, String password) throws Exception {
    logger.debugEntering(unencrypted);
    byte[] keyAsBytes = password.getBytes("UTF8");
    DESKeySpec keySpec = new DESKeySpec(keyAsBytes);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    SecretKey key = keyFactory.generateSecret(keySpec);
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] decrypted = cipher.doFinal(unencrypted);
    logger.debugLeaving(decrypted);
    return decrypted;
  }

  /**
   * Encrypt the given data with a DES key built from the password.
   *
   * @param unencrypted a byte array of unencrypted data.
   * @param password the password to be used in the creation of the encryption
   * key.
   * @return the encrypted bytes.
   * @throws Exception
   */
  public static byte[] encrypt(byte[] unencrypted, String password) throws Exception {
    logger.debugEntering(unencrypted);
    byte[] keyAsBytes = password.getBytes("UTF8");
    DESKeySpec keySpec = new DESKeySpec(keyAsBytes);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    SecretKey key = keyFactory.generateSecret(keySpec);
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(unencrypted);
    logger.debugLeaving(encrypted);
    return encrypted;
  }

  public DESCodec() {
    super();
  }
}
