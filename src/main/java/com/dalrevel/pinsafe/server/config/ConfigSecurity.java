package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Used for encrypting and decrypting configuration values.
 */
public final class ConfigSecurity {

	private static final String ENCODING = "UTF8";
	private static final String ALGORITHM = "AES";
	private static final String MODE = "CBC";
	private static final String PAD = "PKCS5Padding";
	private static final String TRANSFORMATION = ALGORITHM + "/" + MODE + "/" + PAD;

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ConfigSecurity.class);
	
	private static SecretKeySpec key = new SecretKeySpec(
			new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
			ALGORITHM);

	private Cipher decryptCipher;
	private Cipher encryptCipher;
	
	/**
	 * Default Constructor (no-argument)
	 */
	public ConfigSecurity() {

		setCiphers();
	}
	/**
	 * Constructor with password
	 * @param word
	 */
	public ConfigSecurity(String word) {
		
		setCiphers(word);
	}
	
	/**
	 * Decrypts a string that has previously been encrypted with the
	 * enc function
	 *
	 * @param s The encrypted string
	 * @return A decrypted string
	 */
	public String dec(String s) {

		try {
			return new String(decryptCipher.doFinal(Utility.to8BitXML(s.getBytes())), ENCODING);
		} catch (IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException x) { 
			LOGGER.error("DECRYPTION_FAILURE", x);
		}

		return "";
	}

	/**
	 * Encrypts a string with the key (internal for now)
	 *
	 * @param s The unencrypted string
	 * @return An encrypted string
	 */
	public String enc(String s) {

		try {
			return new String(Utility.to6BitXML(encryptCipher.doFinal(s.getBytes(ENCODING))));
		} catch (IllegalBlockSizeException|BadPaddingException|UnsupportedEncodingException x) {
			LOGGER.error("STRING_ENCRYPT_FAILED", x);
		}
		return "";
	}
	
	/**
	 * Gets MD5 based IV
	 * @return an array of bytes represents MD5 string
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	private byte[] getIV() 
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		MessageDigest d = MessageDigest.getInstance("MD5");
		return d.digest("UnsupportedEncodingException".getBytes(ENCODING));
	}
	
	/**
	 * Set Ciphers
	 */
	private void setCiphers() {
				
		try {
			IvParameterSpec s = new IvParameterSpec(getIV());
			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, s);
			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, s);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException
				| NoSuchPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException x) {
			LOGGER.error("ENCRYPTION_FAILED", x);
			decryptCipher = new NullCipher();
			encryptCipher = new NullCipher();
		}
	}
	
	/**
	 * Set Ciphers using a key derived from the supplied string
	 */
	private void setCiphers(String word) {
		
		try {
			IvParameterSpec s = null;

			byte[] key = (word).getBytes(ENCODING);  
	        MessageDigest sha = MessageDigest.getInstance("SHA-1");  
	        key = sha.digest(key);  
	        key = Arrays.copyOf(key, 16); // use only first 128 bit  

	        SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM);  
			s = new IvParameterSpec(getIV());
			
			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, s);
			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, s);

			
		} catch (Exception e) {
			LOGGER.error("ENCRYPTION_FAILED", e);
		}
	}
}
