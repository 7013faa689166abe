/*
 * Decides whether a provisioning code may be issued for a user and, if so, which delivery mode to
 * signal through a warning key. provisionCode passes when provisioning is allowed or the user has
 * no identity, and fails with a fixed error key otherwise. The chosen warning is kept in
 * lastWarning for getLastWarning.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

public class ProvisionEnabled extends AbstractPolicy
{
	public static final String	AGENT_ERROR_PROVISION_DISABLED		= "AGENT_ERROR_PROVISION_DISABLED";
	public static final String	AGENT_WARN_SEND_PROVISION_AS_STRING	= "AGENT_WARN_SEND_PROVISION_AS_STRING";
	public static final String	AGENT_WARN_CLIENT_LOCAL_MODE		= "AGENT_WARN_CLIENT_LOCAL_MODE";

	private static ConfigurationGroup	selfResetGroup;

	/**
	 * Only meaningful after provisionCode returned WARN; it is cleared on PASS but left unchanged
	 * on ERROR.
	 */
	private String	lastWarning	= "";

	/**
	 * Registers the provisioning switches, a session time-to-live between 10 and 1,000,000 with
	 * default 600, and the service address settings under the selfreset group.
	 */
	public static void registerConfiguration()
	{
		selfResetGroup = policySection.registerGroup("selfreset");
		selfResetGroup.registerBoolean("provision_allowed", false);
		selfResetGroup.registerBoolean("provisionasstring", false);
		selfResetGroup.registerBoolean("logprovisionheaders", false);
		selfResetGroup.registerBoolean("mobileclientlocalmode", false);
		selfResetGroup.registerLong("provisionsessionttl", 600L, 10L, 1000000L);
		selfResetGroup.registerString("url", "http://provision.service.example/smc/provision/");
		selfResetGroup.registerString("url2", "http://provision.service.example/smc/getsettings/");
		selfResetGroup.registerString("url3", "http://provision.service.example/smc/complete/");
		selfResetGroup.registerString("url4", "");
	}

	@Override
	public String getLastError()
	{
		return AGENT_ERROR_PROVISION_DISABLED;
	}

	@Override
	public String getLastWarning()
	{
		return lastWarning;
	}

	@Override
	public Result provisionCode(PINsafeUser userData)
	{
		Result result;
		
		// The string override is tested before local mode, so with both on the warning is
		// AGENT_WARN_SEND_PROVISION_AS_STRING.
		if(selfResetGroup.getBoolean("provision_allowed") | userData.getIdentity() == null)
		{
			//Provisioned codes enabled or user has no identity
			if(selfResetGroup.getBoolean("provisionasstring"))
			{
				//Overridden to send provisioned codes as string
				result = Result.WARN;
				lastWarning = AGENT_WARN_SEND_PROVISION_AS_STRING;
			}
			else if(selfResetGroup.getBoolean("mobileclientlocalmode"))
			{
				//Use local mode
				result = Result.WARN;
				lastWarning = AGENT_WARN_CLIENT_LOCAL_MODE;
			}
			else
			{
				result = Result.PASS;
				lastWarning = "";
			}
		}
		else
		{
			//Provisioning disabled and user has an identity
			result = Result.ERROR;
		}
		return result;
	}
	
	/**
	 * Returns false until registerConfiguration has created the group, so it can be called before
	 * setup.
	 */
	public static boolean isLocalMode()
	{
		if(selfResetGroup != null)
			return selfResetGroup.getBoolean("mobileclientlocalmode");
		else
			return false;
	}
}
