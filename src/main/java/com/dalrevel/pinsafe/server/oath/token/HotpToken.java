/*
 * Generates and checks counter-based one-time passwords. getOtp turns an event counter into a
 * zero-padded digit string. The OTP check and resync methods search a range of counters with
 * findEvent and compare each generated code to the one given. The inherited eventNumber is the
 * next expected event, shared by all methods; a successful check moves it past the matched event,
 * and a failed check leaves it unchanged. A miss is reported by the sentinel -99, not by an
 * exception.
 */
package com.dalrevel.pinsafe.server.oath.token;

import com.dalrevel.pinsafe.server.oath.OathManagerInterface;

import java.math.BigInteger;

public class HotpToken extends AbstractToken
{

   /**
    * Length of manualSynchToken's first search: 100001 candidate events, each needing one hash.
    */
   protected static final int manualSyncLimit = 100000;

   public HotpToken()
   {
      super();
   }

   public HotpToken(OathManagerInterface manager)
   {
      super(manager);
   }

   /**
    * A match sets the counter to match+1 and returns it; on a miss it returns -99 and keeps the
    * counter.
    */
   public int autoSynchToken(String otp1) throws OathException
   {
      int newEventNumber = findEvent(otp1, eventNumber, synchWindowSize);

      if (newEventNumber != -99)
      {
         eventNumber = newEventNumber + 1;
         return eventNumber;
      }
      return -99;
   }

   /**
    * Bounds are inclusive: start 10 with length 5 tries events 10 through 15, and the comparison
    * ignores case.
    */
   protected int findEvent(String otp, int start, int length) throws OathException
   {
      for (int count = start; count <= start + length; count++)
      {
         if (otp.equalsIgnoreCase(getOtp(count)))
         {
            return count;
         }
      }

      return -99;

   }

   /**
    * Post-increment, so two calls return codes for consecutive events.
    */
   public String getNextOtp() throws OathException
   {
      return getOtp(eventNumber++);

   }

   public String getOtp(int event) throws OathException
   {
      // The counter becomes an 8-byte big-endian message: event 258 gives 00 00 00 00 00 00 01 02.
      byte[] message = new byte[8];
      long movingFactor = event;
      for (int i = message.length - 1; i >= 0; i--)
      {
         message[i] = (byte) (movingFactor & 0xff);
         movingFactor >>= 8;
      }

      byte[] hash = hmacSha(stringToHex(getSeed()), message);

      // truncate based on offset in last byte
      int offset = hash[hash.length - 1] & 0xf;

      // truncate to get both rightmost bytes and leftmost bytes
      int otpBinary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
            | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

      // The 0x7f mask clears the sign bit, so otpBinary is never negative.
      int otp = maskDigits(otpBinary);

      // HOTP requires us to prepend the 0's to the number
      String result = Integer.toString(otp);
      // Left-pads with zeros: code 4321 with length 6 becomes 004321.
      while (result.length() < getOtpLength())
      {
         result = "0" + result;
      }

      return result;

   }

   /**
    * Same as getOtp, but always uses HmacSHA1.
    */
   public String getOcraOtp(int event) throws OathException
   {
      byte[] message = new byte[8];
      long movingFactor = event;
      for (int i = message.length - 1; i >= 0; i--)
      {
         message[i] = (byte) (movingFactor & 0xff);
         movingFactor >>= 8;
      }

      byte[] hash = hmac_sha1("HmacSHA1", stringToHex(getSeed()), message);

      // truncate based on offset in last byte
      int offset = hash[hash.length - 1] & 0xf;

      // truncate to get both rightmost bytes and leftmost bytes
      int otpBinary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
            | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

      int otp = maskDigits(otpBinary);

      // HOTP requires us to prepend the 0's to the number
      String result = Integer.toString(otp);
      while (result.length() < getOtpLength())
      {
         result = "0" + result;
      }

      return result;
   }

   /**
    * The two codes must be consecutive. If otp1 matches event 500, otp2 is checked at 500 and 501,
    * and only 501 counts. The counter then becomes 502 and is returned; otherwise the result is
    * -99 and the counter is unchanged.
    */
   public int manualSynchToken(String otp1, String otp2) throws OathException
   {
      int first = findEvent(otp1, eventNumber, manualSyncLimit);
      if (first != -99)
      {
         int second = findEvent(otp2, first, 1);
         if (second == first + 1)
         {
            eventNumber = second + 1;
            return eventNumber;

         }
         return -99;
      }
      return -99;
   }

   public boolean otpValidForAuthentication(String otp) throws OathException
   {
      // Moving the counter past the match means later checks start beyond that event, so it cannot
      // be accepted twice.
      int found = findEvent(otp, eventNumber, errorWindowSize);
      if (found != -99)
      {
         eventNumber = found + 1;
         return true;
      }
      return false;
   }

   public boolean responseValidForChallenge(String challenge, String response) throws OathException
   {
      int testEventNumber = eventNumber;

      for (int c = 0; c < errorWindowSize; c++)
      {
         String serverResponse = generateOCRA(challenge, toTimeStamp(testEventNumber++));
         if (serverResponse.equalsIgnoreCase(response))
         {
            // testEventNumber was already incremented past the match, so the counter ends two
            // events beyond it.
            eventNumber = testEventNumber + 1;
            return true;
         }
      }
      return false;
   }

   public String toTimeStamp(int event)
   {
      // Event 255 parses from "0255" and prints as ff. A negative event gives text such as 0-5,
      // which BigInteger rejects with NumberFormatException.
      BigInteger b = new BigInteger("0" + event);
      return b.toString(16);
   }

   public String getOffsetOtp(int offset) throws OathException
   {
      return getOtp(eventNumber + offset);
   }

}
