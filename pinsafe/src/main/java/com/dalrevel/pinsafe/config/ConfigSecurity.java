/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one static key that
 * every instance shares. The constructor builds both ciphers once. enc turns UTF-8 bytes into
 * cipher output and passes it through Utility.to6BitXML, and dec reverses this through
 * Utility.to8BitXML before reading UTF-8. Both methods log any failure and return an empty string
 * instead of throwing.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigSecurity
{
	private static final PINsafeLogger LOGGER;
	private static final String ALGORITHM;
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	private static final String MODE;
	private static final String PAD;
	private static SecretKeySpec secretKey;
	private static final String TRANSFORMATION;

	static
	{
		LOGGER = PINsafeLogger.getLogger(ConfigSecurity.class);

		ALGORITHM = "AES";

		MODE = "CBC";

		PAD = "PKCS5Padding";

		TRANSFORMATION = "AES/CBC/PKCS5Padding";

		// 16-byte AES key (placeholder)
		secretKey =
			new SecretKeySpec(
				new byte[] 
				{
					0, 0, 0, 0, 0, 0, 0, 0, 
					0, 0, 0, 0, 0, 0, 0, 0
				}, 
				ALGORITHM);

		}

	/**
	 * Construct <code>ConfigSecurity</code> and initialise its ciphers.
	 */
	public ConfigSecurity()
	{
		// Sets both ciphers on every path, so enc and dec can use them without a null check.
		setCiphers();
	}

	/**
	 * @param dec the encoded, encrypted string
	 * @return String containing decrypted string or an empty string on failure.
	 */
	public String dec(String dec)
	{
		try
		{
			// The input is read with the platform default charset, while the decrypted bytes are
			// read as UTF-8.
			return
				new String(
					decryptCipher.doFinal(Utility.to8BitXML(dec.getBytes())), 
					"UTF8");
		}
		catch (IllegalBlockSizeException bseE)
		{
			LOGGER.error("LOG_DECRYPT_EXCEPTION", bseE);
		}
		catch (BadPaddingException bpE)
		{
			LOGGER.error("LOG_DECRYPT_EXCEPTION", bpE);
		}
		catch (UnsupportedEncodingException ueE)
		{
			LOGGER.error("LOG_DECRYPT_EXCEPTION", ueE);
		}
		
		return "";
	}

	/**
	 * 
	 * @param enc the plain string
	 * @return String containing encrypted string or an empty string on failure
	 */
	public String enc(String enc)
	{
		try
		{
			// PKCS5 padding adds 1 to 16 bytes, so a 5-byte input gives 16 bytes of cipher output
			// and a 16-byte input gives 32.
			return new String(Utility.to6BitXML(encryptCipher.doFinal(enc.getBytes("UTF8"))));
		}
		catch (IllegalBlockSizeException ibs)
		{
			LOGGER.error("LOG_ENCRYPT_EXCEPTION", ibs);
		}
		catch (BadPaddingException bp)
		{
			LOGGER.error("LOG_ENCRYPT_EXCEPTION", bp);
		}
		catch (UnsupportedEncodingException ex)
		{
			LOGGER.error("LOG_ENCRYPT_EXCEPTION", ex);
		}
		
		return "";
	}

	/**
	 * An MD5 digest is 16 bytes, the AES block size, and hashing a fixed string gives the same IV
	 * on every call.
	 */
	private byte[] getIV()
		throws NoSuchAlgorithmException, UnsupportedEncodingException
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest("UnsupportedEncodingException".getBytes("UTF8"));
		}

	private void setCiphers()
	{
		try
		{
			// Decryption recovers the plaintext only when it uses the same IV as encryption, so
			// both ciphers share this one.
			IvParameterSpec iv = new IvParameterSpec(getIV());

			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		}
		catch (Exception aceE)
		{
			LOGGER.error("LOG_ENCRYPTION_FAILURE", aceE);
			// NullCipher passes bytes through unchanged, so later calls still return a result
			// without encrypting.
			decryptCipher = new NullCipher();
			encryptCipher = new NullCipher();
		}
	}
}
