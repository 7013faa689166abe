package com.dalrevel.pinsafe.server.oath.token;

import com.dalrevel.pinsafe.server.oath.OathManagerInterface;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token record shared by the HOTP and TOTP tokens: serial number, hex seed, OTP length, event
 * number, import and allocation times, the sync and error windows and the OCRA suite, with the
 * HMAC (RFC 4226) and OCRA (RFC 6287) calculations.
 */
public abstract class AbstractToken implements OathToken
{

   protected int eventNumber;

   protected int synchWindowSize = 10;

   protected int errorWindowSize = 5;

   private int otpLength = 6;

   private String seed;

   private String serialNumber;

   private String userName;

   private String ocraSuite;

   private Timestamp importTime;

   private Timestamp allocateTime;

   public AbstractToken()
   {
   }

   /**
    * Takes the OTP length, windows and OCRA suite from the manager.
    */
   public AbstractToken(OathManagerInterface manager)
   {
      otpLength = manager.getOtplength();
      synchWindowSize = manager.getSyncWindowSize();
      errorWindowSize = manager.getErrorWindowSize();
      ocraSuite = manager.getOcraSuite();
   }

   public void initialise(String seed, String serialNumber, int eventNumber, Timestamp importTime)
   {
      initialise(seed, serialNumber, eventNumber, importTime, null);
   }

   public void initialise(String seed, String serialNumber, int eventNumber, Timestamp importTime,
         Timestamp allocateTime)
   {
      this.seed = seed;
      this.serialNumber = serialNumber;
      this.eventNumber = eventNumber;
      this.importTime = importTime;
      this.allocateTime = allocateTime;
   }

   public void initialiseForUser(String userName, String seed, String serialNumber, int eventNumber,
         Timestamp importTime, Timestamp allocateTime)
   {
      initialise(seed, serialNumber, eventNumber, importTime, allocateTime);
      this.userName = userName;
   }

   public int getEventNumber()
   {
      return eventNumber;
   }

   public int getOtpLength()
   {
      return otpLength;
   }

   public void setOtpLength(int otpLength)
   {
      this.otpLength = otpLength;
   }

   public String getSeed()
   {
      return seed;
   }

   public void setSeed(String seed)
   {
      this.seed = seed;
   }

   public String getSerialNumber()
   {
      return serialNumber;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setOcraSuite(String ocraSuite)
   {
      this.ocraSuite = ocraSuite;
   }

   public Timestamp getImportTime()
   {
      return importTime;
   }

   public Timestamp getAllocateTime()
   {
      return allocateTime;
   }

   /**
    * HMAC of the message with the algorithm named by the OCRA suite's crypto function (SHA1 when
    * no suite is set).
    */
   protected byte[] hmacSha(byte[] key, byte[] message) throws OathException
   {
      String crypto = "HmacSHA1";
      if (ocraSuite != null && ocraSuite.split(":").length > 1)
      {
         String function = ocraSuite.split(":")[1].toUpperCase();
         if (function.contains("SHA256"))
            crypto = "HmacSHA256";
         else if (function.contains("SHA512"))
            crypto = "HmacSHA512";
      }
      return hmac_sha1(crypto, key, message);
   }

   protected byte[] hmac_sha1(String crypto, byte[] key, byte[] text) throws OathException
   {
      try
      {
         Mac hmac = Mac.getInstance(crypto);
         hmac.init(new SecretKeySpec(key, "RAW"));
         return hmac.doFinal(text);
      }
      catch (GeneralSecurityException e)
      {
         throw new OathException(e);
      }
   }

   /**
    * Hex text to bytes, for example "3132" gives { 0x31, 0x32 }.
    */
   protected byte[] stringToHex(String hex) throws OathException
   {
      try
      {
         // The leading "10" keeps leading zero bytes; its byte is dropped again.
         byte[] withPrefix = new BigInteger("10" + hex, 16).toByteArray();
         byte[] result = new byte[withPrefix.length - 1];
         System.arraycopy(withPrefix, 1, result, 0, result.length);
         return result;
      }
      catch (NumberFormatException e)
      {
         throw new OathException("Seed is not hex", e);
      }
   }

   /**
    * Keeps the OTP length's low decimal digits.
    */
   protected int maskDigits(int otpBinary)
   {
      return otpBinary % BigInteger.TEN.pow(otpLength).intValue();
   }

   /**
    * OCRA response (RFC 6287) to the challenge for this token's suite and seed. timeStamp is the
    * time step count in hex; the counter, PIN hash and session fields are left zero.
    */
   protected String generateOCRA(String challenge, String timeStamp) throws OathException
   {
      String[] parts = ocraSuite.split(":");
      String function = parts[1];
      String dataInput = parts[2].toLowerCase();
      String crypto = "HmacSHA1";
      if (function.toLowerCase().contains("sha256"))
         crypto = "HmacSHA256";
      else if (function.toLowerCase().contains("sha512"))
         crypto = "HmacSHA512";
      int codeDigits = Integer.parseInt(function.substring(function.lastIndexOf('-') + 1));

      byte[] suite = ocraSuite.getBytes();
      int counterLength = dataInput.startsWith("c") ? 8 : 0;
      int questionLength = dataInput.contains("q") ? 128 : 0;
      int passwordLength = 0;
      if (dataInput.contains("psha1"))
         passwordLength = 20;
      else if (dataInput.contains("psha256"))
         passwordLength = 32;
      else if (dataInput.contains("psha512"))
         passwordLength = 64;
      int sessionLength = 0;
      if (dataInput.contains("s064"))
         sessionLength = 64;
      else if (dataInput.contains("s128"))
         sessionLength = 128;
      else if (dataInput.contains("s256"))
         sessionLength = 256;
      else if (dataInput.contains("s512"))
         sessionLength = 512;
      int timeLength = (dataInput.startsWith("t") || dataInput.contains("-t")) ? 8 : 0;

      // suite, 0x00 separator, counter, question, PIN hash, session data, time
      byte[] msg = new byte[suite.length + 1 + counterLength + questionLength + passwordLength + sessionLength
            + timeLength];
      System.arraycopy(suite, 0, msg, 0, suite.length);
      int pos = suite.length + 1 + counterLength;

      if (questionLength > 0)
      {
         String question = challenge;
         int q = dataInput.indexOf('q');
         char format = q + 1 < dataInput.length() ? dataInput.charAt(q + 1) : 'n';
         if (format == 'n')
            question = new BigInteger(challenge, 10).toString(16);
         else if (format == 'a')
            question = String.format("%x", new BigInteger(1, challenge.getBytes()));
         StringBuilder padded = new StringBuilder(question);
         while (padded.length() < 256)
            padded.append('0');
         byte[] questionBytes = stringToHex(padded.substring(0, 256));
         System.arraycopy(questionBytes, 0, msg, pos + questionLength - questionBytes.length, questionBytes.length);
      }
      pos += questionLength;

      pos += passwordLength + sessionLength;

      if (timeLength > 0)
      {
         byte[] time = stringToHex(timeStamp);
         System.arraycopy(time, 0, msg, pos + timeLength - Math.min(time.length, timeLength),
               Math.min(time.length, timeLength));
      }

      byte[] hash = hmac_sha1(crypto, stringToHex(getSeed()), msg);

      // RFC 4226 dynamic truncation
      int offset = hash[hash.length - 1] & 0xf;
      int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
            | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
      String result = Integer.toString(binary % BigInteger.TEN.pow(codeDigits).intValue());
      while (result.length() < codeDigits)
      {
         result = "0" + result;
      }
      return result;
   }
}
