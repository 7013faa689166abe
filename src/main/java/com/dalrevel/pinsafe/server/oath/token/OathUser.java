/*
 * Links a user name to a token serial number and that token's event counter.
 */
package com.dalrevel.pinsafe.server.oath.token;

public interface OathUser
{
   int getEventNumber();

   String getSerialNumber();

   String getUserName();

   void initialise(String username);

   void initialiseForToken(String username, String serialNumber, int eventNumber);
}
