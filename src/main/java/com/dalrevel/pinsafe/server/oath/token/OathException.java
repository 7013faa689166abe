/*
 * Checked exception for token operations, built from a message, a cause, or both.
 */
package com.dalrevel.pinsafe.server.oath.token;

public class OathException extends Exception
{

   public OathException(String text)
   {
      super(text);
   }

   public OathException(String text, Throwable e)
   {
      super(text, e);
   }

   public OathException(Throwable e)
   {
      super(e);
   }
}
