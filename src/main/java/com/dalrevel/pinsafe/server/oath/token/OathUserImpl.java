/*
 * Plain holder whose fields are set only through the two initialise methods. initialise(username)
 * sets just the name, so the serial and counter keep earlier values, or null and zero on a fresh
 * object.
 */
package com.dalrevel.pinsafe.server.oath.token;

public class OathUserImpl implements OathUser
{

   private int eventNumber;

   private String userName;

   private String serialNumber;

   public int getEventNumber()
   {
      return eventNumber;
   }

   public String getUserName()
   {
      return userName;
   }

   public String getSerialNumber()
   {
      return serialNumber;
   }

   public void initialiseForToken(String username, String serialNumber, int eventNumber)
   {
      this.userName = username;
      this.serialNumber = serialNumber;
      this.eventNumber = eventNumber;
   }

   public void initialise(String username)
   {
      this.userName = username;
   }
}
