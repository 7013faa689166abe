package com.dalrevel.pinsafe.server.oath.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * HOTP and TOTP tokens against the RFC 4226 and RFC 6238 test vectors.
 */
class OathTokenTest
{
   /** "12345678901234567890" in hex, the seed of both RFCs. */
   private static final String SEED = "3132333435363738393031323334353637383930";

   private static final String[] RFC4226 = { "755224", "287082", "359152", "969429", "338314", "254676",
         "287922", "162583", "399871", "520489" };

   @Test
   void hotpMatchesRfc4226AndMovesPastTheMatchedEvent() throws OathException
   {
      HotpToken token = new HotpToken();
      token.initialise(SEED, "serial-1", 0, new Timestamp(0));
      for (int event = 0; event < RFC4226.length; event++)
      {
         assertEquals(RFC4226[event], token.getOtp(event));
      }

      // error window 5 looks at events 0..5 only; the sync window 10 reaches event 6
      assertFalse(token.otpValidForAuthentication(RFC4226[6]));
      assertEquals(7, token.autoSynchToken(RFC4226[6]));
      // an accepted OTP moves the counter past it, so it cannot be used again
      assertTrue(token.otpValidForAuthentication(RFC4226[8]));
      assertEquals(9, token.getEventNumber());
      assertFalse(token.otpValidForAuthentication(RFC4226[8]));
   }

   @Test
   void totpMatchesRfc6238() throws OathException
   {
      TotpToken token = new TotpToken();
      token.initialise(SEED, "serial-2", 0, new Timestamp(0));
      token.setOtpLength(8);
      token.setTimeStep(30000L);
      // RFC 6238 SHA1 vectors: T = 59 s, 1111111109 s, 1234567890 s, 2000000000 s
      assertEquals("94287082", token.getOtp(59 / 30));
      assertEquals("07081804", token.getOtp(1111111109 / 30));
      assertEquals("89005924", token.getOtp(1234567890 / 30));
      assertEquals("69279037", token.getOtp((int) (2000000000L / 30)));

      // Set the drift so that "now" is the step of T = 1111111109 s and log in with its OTP.
      long nowStep = System.currentTimeMillis() / 30000L;
      token.setOffset((1111111109L / 30 - nowStep) * 30000L);
      assertTrue(token.otpValidForAuthentication("07081804"));
      assertFalse(token.otpValidForAuthentication("94287082"));
   }

   @Test
   void ocraResponsesMatchRfc6287() throws OathException
   {
      HotpToken token = new HotpToken();
      token.initialise(SEED, "serial-3", 0, new Timestamp(0));
      token.setOcraSuite("OCRA-1:HOTP-SHA1-6:QN08");
      assertTrue(token.responseValidForChallenge("00000000", "237653"));
      assertTrue(token.responseValidForChallenge("11111111", "243178"));
      assertFalse(token.responseValidForChallenge("11111111", "237653"));

      // time-based suite: the event number is the minute count 0x132d0b6
      HotpToken timed = new HotpToken();
      timed.initialise(SEED + SEED + SEED + "31323334", "serial-4", 0x132d0b6, new Timestamp(0));
      timed.setOcraSuite("OCRA-1:HOTP-SHA512-8:QN08-T1M");
      assertTrue(timed.responseValidForChallenge("00000000", "95209754"));
   }
}
