/*
 * Runs a fixed chain of policy objects for one kind of event (login, PIN change, provisioning,
 * reset, security strings, session start) and combines their verdicts. Each check walks the list
 * in constructor order: PASS continues, WARN continues but records that policy's warning key and
 * makes the overall result WARN, and ERROR stops at once and stores that policy's error key.
 * getError and getWarnings report the outcome of the last check, so they are instance state shared
 * by all check methods. registerConfiguration has to be called beforehand, because policies read
 * the static configuration groups it creates.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.user.PINsafeUser;

import java.util.ArrayList;

/**
 * Check the selected policies (in priority order). A single fail will cause the chain
 * to be broken and the entire processing returns failed with the reason for failure.
 * 
 */

public class PolicyChecker
{
	/**
	 * Error key of the policy that stopped a check with ERROR.
	 */
	private String _error;
	/**
	 * Warning keys in the order the policies raised them.
	 */
	private ArrayList<String> _warnings;
	/**
	 * Order is priority: an earlier ERROR hides every later policy, so MarkAsDeleted, Locked and
	 * Disabled are consulted before PinExpiry or PinLength.
	 */
	private ArrayList<PINsafePolicy> policies = new ArrayList<PINsafePolicy>();

	/** Register all the configuration for each policy. */

	public static void registerConfiguration()
	{
		Locked.registerConfiguration();
		Disabled.registerConfiguration();
		Membership.registerConfiguration();
		PinExpiry.registerConfiguration();
		LoginTries.registerConfiguration();
		ChangePinFirstLogin.registerConfiguration();
		EnforcePassword.registerConfiguration();
		PinLength.registerConfiguration();
		AlwaysUsePinForSingleChannel.registerConfiguration();
		ResetEnabled.registerConfiguration();
		ResetTries.registerConfiguration();
		Pinless.registerConfiguration();
		PinComposition.registerConfiguration();
		PasswordComposition.registerConfiguration();
		HelpdeskPolicy.registerConfiguration();
		ProvisionEnabled.registerConfiguration();
		ConsoleLoginPolicy.getInstance().registerConfiguration();
		MobilePinEntry.getInstance().registerConfiguration();
	}

	public PolicyChecker()
	{
		// Each checker builds its own policy instances, so per-instance state such as PinExpiry's
		// lastDay or ProvisionEnabled's lastWarning is not shared between checkers.
		policies.add(new MarkAsDeleted());
		policies.add(new Locked());
		policies.add(new Disabled());
		policies.add(new Membership());
		policies.add(new PinExpiry());
		policies.add(new LoginTries());
		policies.add(new ChangePinFirstLogin());
		policies.add(new EnforcePassword());
		policies.add(new PinLength());
		policies.add(new ResetEnabled());
		policies.add(new ResetTries());
		policies.add(new Pinless());
		policies.add(new PinComposition());
		policies.add(new BannedPin());
		policies.add(new PasswordComposition());
		policies.add(new Inactive());
		policies.add(new ProvisionEnabled());
	}

	/**
	 * If PinExpiry returns WARN and PinLength then returns ERROR, the result is ERROR, getError
	 * gives PinLength's key and the list still holds PinExpiry's warning.
	 */
	public PINsafePolicy.Result checkChangePIN(PINsafeUser userData, boolean pinless, AuthenticationChannel channel, String newPassword, boolean repoPassword, String newPIN)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.changePIN(userData, pinless, channel, newPassword, repoPassword, newPIN))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				// Any other Result value ends the walk with the verdict reached so far.
				default:
					return result;
			}
		}
		return result;
	}

	/**
	 * PinExpiry may lock the account during this walk, so a login check can change user state as
	 * well as report on it.
	 */
	public PINsafePolicy.Result checkLogin(PINsafeUser userData, AuthenticationChannel channel)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.login(userData, channel))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkProvisionCode(PINsafeUser userData)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.provisionCode(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkReset(PINsafeUser userData)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.reset(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkResetCode(PINsafeUser userData)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.resetCode(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkSecurityStrings(PINsafeUser userData)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.securityStrings(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkSendSecurityString(PINsafeUser userData)
	{
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.sendSecurityString(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public PINsafePolicy.Result checkSessionStart(PINsafeUser userData)
	{
		_error = "";
		_warnings = new ArrayList<String>();
		PINsafePolicy.Result result = PINsafePolicy.Result.PASS;
		for (PINsafePolicy p : policies)
		{
			switch (p.sessionStart(userData))
			{
				case PASS:
					break;
				case WARN:
					result = PINsafePolicy.Result.WARN;
					_warnings.add(p.getLastWarning());
					break;
				case ERROR:
					result = PINsafePolicy.Result.ERROR;
					_error = p.getLastError();
					return result;
				default:
					return result;
			}
		}
		return result;
	}

	public String getError()
	{
		return _error;
	}

	/**
	 * The next check replaces this list with a new one instead of clearing it, so a list already
	 * handed out keeps its contents.
	 */
	public ArrayList<String> getWarnings()
	{
		return _warnings;
	}
}
