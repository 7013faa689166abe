/*
 * Operations a one-time-password token offers: checking an OTP or a challenge response,
 * resynchronising from one or two OTPs, and producing the code at or near the current counter.
 */
package com.dalrevel.pinsafe.server.oath.token;

public interface OtpInterface
{

   int autoSynchToken(String otp) throws OathException;

   int manualSynchToken(String otp1, String otp2) throws OathException;

   boolean otpValidForAuthentication(String otp) throws OathException;

   boolean responseValidForChallenge(String challenge, String response) throws OathException;

   String getNextOtp() throws OathException;
   
   String getOffsetOtp(int offset) throws OathException;

}
