/*
 * Mutable holder pairing a Boolean outcome with a message. The no-argument form starts as false
 * with an empty message.
 */
package com.dalrevel.pinsafe.server.thirdparty;

public class PinsafeThirdPartyResult
{
	private String _message = "";
	private Boolean _result = false;
	
	public PinsafeThirdPartyResult() {}
	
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
