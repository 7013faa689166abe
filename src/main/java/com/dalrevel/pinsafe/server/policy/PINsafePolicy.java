package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

public interface PINsafePolicy
{
	/**
	 * getLastError and getLastWarning return the message key that goes with an ERROR or WARN
	 * result.
	 */
	enum Result
	{
		ERROR,
		WARN,
		PASS
	}
	
	/**
	 * With pinless set, PinComposition requires PIN to be empty.
	 */
	Result changePIN(PINsafeUser user, boolean pinless, AuthenticationChannel channel, String password, boolean repoPassword, String PIN);
	
	String getLastError();
	
	String getLastWarning();
	
	Result login(PINsafeUser user, AuthenticationChannel channel);
	
	Result provisionCode(PINsafeUser user);
	
	Result reset(PINsafeUser user);
	
	Result resetCode(PINsafeUser user);
	
	/**
	 * Check that security strings can be delivered
	 * 
	 * @param user the user to check
	 * @return the result in the form of PASS, WARN or ERROR
	 */
	Result securityStrings(PINsafeUser user);
	
	Result sendSecurityString(PINsafeUser user);
	
	Result sessionStart(PINsafeUser user);
}
