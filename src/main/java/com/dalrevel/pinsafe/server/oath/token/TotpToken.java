package com.dalrevel.pinsafe.server.oath.token;

import com.dalrevel.pinsafe.server.oath.OathManagerInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * In the time-based overrides, eventNumber is added to the current step count now / timeStep, so
 * it acts as a drift measured in steps.
 */
public class TotpToken extends HotpToken
{
   /**
    * Static, so the setter changes the limit for every TotpToken. TotpToken methods read this
    * value, not HotpToken's constant.
    */
   protected static int manualSyncLimit = 30;

   public static int getManualSyncLimit()
   {
      return manualSyncLimit;
   }

   public static void setManualSyncLimit(int manualSyncLimit)
   {
      TotpToken.manualSyncLimit = manualSyncLimit;
   }

   /**
    * Time step in milliseconds
    */
   private long timeStep;

   /**
    * Time step in seconds default
    */
   private int defaultTimeStepInSeconds = 60;

   public TotpToken()
   {
      super();
      // 60 seconds becomes 60000 ms. The long literal keeps the multiplication in long arithmetic.
      this.timeStep = defaultTimeStepInSeconds * 1000L;
   }

   public TotpToken(OathManagerInterface manager)
   {
      super(manager);
      this.timeStep = defaultTimeStepInSeconds * 1000L;
   }

   public long getTimeStep()
   {
      return timeStep;
   }

   public void setTimeStep(long timeStep)
   {
      this.timeStep = timeStep;
   }

   public long getOffset()
   {
      // For example, a drift of 2 steps with 60000 ms steps gives 120000 ms.
      return eventNumber * timeStep;
   }
   
   /**
    * set the counter to be the same as the counter at the time stamp
    * @param offset - millisecond offset times
    */
   public void setOffset(long offset)
   {
      // Integer division drops any partial step. A timeStep of 0 throws ArithmeticException.
      long event = offset / timeStep;
      eventNumber = (int) event;
   }

   /**
    * set the counter to be the same as the counter at the time stamp
    */
   public void setOffset(String datestamp) throws OathException
   {
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try
      {
         // Strips the ISO "T" separator and the trailing "Z" so both forms parse. The "Z" is not
         // honoured: the text is read in the JVM default time zone.
         datestamp = datestamp.replace("T", " ");
         datestamp = datestamp.replace("Z", "");
         cal.setTime(sdf.parse(datestamp));
         eventNumber = (int) (cal.getTimeInMillis() / timeStep - System.currentTimeMillis() / timeStep);
      } catch (ParseException e)
      {
         throw new OathException("Time Parse Error");
      }
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public boolean otpValidForAuthentication(String otp) throws OathException
   {
      long now = System.currentTimeMillis();
      int calculatedEventNumber = eventNumber + (int) (now / timeStep);
      // The window is centred on now. For example, with errorWindowSize 4 and a current step of
      // 1000, steps 998 to 1002 are checked. A match stores the new drift.
      int found = findEvent(otp, calculatedEventNumber - errorWindowSize / 2, errorWindowSize);
      if (found != -99)
      {
         eventNumber = eventNumber + found - calculatedEventNumber;
         return true;
      }
      return false;
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public int autoSynchToken(String otp1) throws OathException
   {
      long now = System.currentTimeMillis();
      int calculatedEventNumber = (int) (now / timeStep);
      // The start is clamped at 0 so the search never asks for negative counters.
      int start = calculatedEventNumber - (synchWindowSize / 2) + eventNumber;
      // Don't want to go negative on the bounds
      if (start <= 0)
      {
         start = 0;
      }
      int newEventNumber = findEvent(otp1, start, synchWindowSize);
      if (newEventNumber != -99)
      {
         int tempEventNumber = newEventNumber - calculatedEventNumber;
         // Rejects a drift larger than manualSyncLimit steps; at the defaults that is 30 minutes.
         // The stored drift is left unchanged.
         if (Math.abs(tempEventNumber) > manualSyncLimit)
         {
            return -99;
         }
         else
            eventNumber = tempEventNumber;
         return eventNumber;
      }
      return -99;
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public int manualSynchToken(String otp1, String otp2) throws OathException
   {

      long now = System.currentTimeMillis();
      
      int calculatedEventNumber = eventNumber + (int) (now / timeStep);
      // Centres a manualSyncLimit + 1 step window on the expected step. The second OTP must fall
      // in the step right after the first.
      int start = calculatedEventNumber - (manualSyncLimit / 2);
      // Don't want to go negative on the bounds
      if (start <= 0)
      {
         start = 0;
      }
      
      int first = findEvent(otp1, start, manualSyncLimit);
      if (first != -99)
      {
         int second = findEvent(otp2, first, 1);
         if (second == first + 1)
         {
            eventNumber = eventNumber + second - calculatedEventNumber;
            return eventNumber;

         }
         return -99;
      }
      return -99;
   }
   
   /**
    * Current step plus drift. For example, now = 1200000 ms with 60000 ms steps gives 20; a drift
    * of -1 gives 19.
    */
   public int getCalculatedEventNumber()
   {
      long now = System.currentTimeMillis();
      return eventNumber + (int) (now / timeStep);
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public String getNextOtp() throws OathException
   {
      int event = getCalculatedEventNumber();
      return getOtp(event);
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public String getOffsetOtp(int offset) throws OathException
   {
      int event = getCalculatedEventNumber();
      return getOtp(event + offset);
   }

   /**
    * Override to adjust event for time based algorithm
    */
   public boolean responseValidForChallenge(String challenge, String response)
         throws OathException
   {
      // Replaces the stored drift with an absolute step half a window before now, so the inherited
      // search is centred on the current time.
      eventNumber = getCalculatedEventNumber() - errorWindowSize / 2;
      return super.responseValidForChallenge(challenge, response);
   }

}
