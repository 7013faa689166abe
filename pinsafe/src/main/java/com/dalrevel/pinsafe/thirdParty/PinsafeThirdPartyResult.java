/*
 * Holds a third party's verdict on an authentication step plus an optional message; the
 * no-argument constructor gives a failed result with an empty message.
 */
package com.dalrevel.pinsafe.thirdParty;

public class PinsafeThirdPartyResult
{
  String  _message = "";
  Boolean _result  = false;

  public PinsafeThirdPartyResult()
  {
    // empty
  }

  public PinsafeThirdPartyResult(Boolean result, String message)
  {
    _result = result;
    _message = message;
  }

  public String getMessage()
  {
    return _message;
  }

  public Boolean getResult()
  {
    return _result;
  }

  public void setMessage(String message)
  {
    _message = message;
  }

  public void setResult(Boolean result)
  {
    _result = result;
  }
}
