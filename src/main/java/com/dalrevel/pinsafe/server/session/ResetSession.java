/*
 * Extends Session with a single accessor that returns a reset code string.
 */
package com.dalrevel.pinsafe.server.session;

public interface ResetSession extends Session
{
  public String getResetCode();
}
