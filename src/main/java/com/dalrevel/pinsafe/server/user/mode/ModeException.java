/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception,
 * so callers must catch or declare it.
 */
package com.dalrevel.pinsafe.server.user.mode;

public class ModeException extends Exception
{
   /**
    * Leaves both message and cause null.
    */
   public ModeException()
   {
   }

   public ModeException(String message)
   {
      super(message);
   }

   public ModeException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ModeException(Throwable cause)
   {
      super(cause);
   }
}
