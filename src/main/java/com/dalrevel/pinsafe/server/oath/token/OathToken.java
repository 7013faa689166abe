/*
 * Contract for a stored token. It adds read access to the seed, serial number, counter, OTP
 * length, owner and import and allocation times to the OTP operations, plus initialise overloads
 * that load those values, optionally with an allocation time and a user.
 */
package com.dalrevel.pinsafe.server.oath.token;

import java.sql.Timestamp;

public interface OathToken extends OtpInterface
{

   int getEventNumber();

   int getOtpLength();

   String getSeed();

   String getSerialNumber();

   String getUserName();

   void initialise(String seed, String serialNumber, int eventNumber, Timestamp importTime);

   void initialise(String seed, String serialNumber, int eventNumber, Timestamp importTime,
         Timestamp allocateTime);

   void initialiseForUser(String userName, String seed, String serialNumber, int eventNumber,
         Timestamp importTime, Timestamp allocateTime);

   void setOcraSuite(String ocraSuite);

   Timestamp getImportTime();

   Timestamp getAllocateTime();

}
