package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.user.PINsafeUser;

/**
 * A single manageable entry point into the policy to evaluate actions.
 * 
 * Each of the policy categories has a call that is made. This returns 
 * <code>Result.PASS</code> for success, <code>Result.WARN</code> for a warning 
 * or <code>Result.ERROR</code> for failure.
 */
public interface PINsafePolicy {

	public static enum Result {
		ERROR, WARN, PASS
	}

	/**
	 * Evaluate whether the changing of a PIN is allowed.
	 * 
	 * @param user The user that is affected by the operation.
	 * @param first True if this is the first time they have entered a PIN.
	 * @param channel The channel that is being used as it may be permitted on some but not others.
	 * @param oldPIN The old PIN value.
	 * @param newPIN For checking complexity policies, The new PIN value that the user has entered.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result changePIN(PINsafeUser user, boolean first, Auth.Channel channel, String oldPIN, String newPIN);

	/**
	 * Return the error raised by the policy. If the last call to a policy returned
	 * an error (<code>Result.ERROR</code>), then this method will return the language phrase token
	 * for that error.
	 * 
	 * @return A string value for the language token that should be used for that error.
	 */
	public String getLastError();

	/**
	 * Return the warning raised by the policy. If the last call to a policy returned
	 * <code>Result.WARN</code>, then this method will return the language phrase token
	 * for that warning.
	 * 
	 * @return A string value for the language token that should be used for that warning.
	 */
	public String getLastWarning();

	/**
	 * Evaluate whether the user is allowed to log in to the application.
	 * 
	 * @param user The user trying to log in.
	 * @param channel The channel they are trying to use.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result login(PINsafeUser user, Auth.Channel channel);

	/**
	 * Evaluate whether the user is allowed to reset any part of their account.
	 * 
	 * @param user The user trying to reset.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result reset(PINsafeUser user);

	/**
	 * Evaluate whether the user is allowed to reset a code on their account.
	 * 
	 * @param user The user trying to reset.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result resetCode(PINsafeUser user);

	/**
	 * Evaluate whether the user is allowed to alter their security strings.
	 * 
	 * @param user The user trying to access their security strings.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result securityStrings(PINsafeUser user);

	/**
	 * Evaluate whether the user is allowed to use a second authentication channel.
	 * 
	 * @param user The user requesting a security string.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result sendSecurityString(PINsafeUser user);

	/**
	 * Evaluate whether a new session can be started by the user.
	 * 
	 * @param user The user starting the session.
	 * @return <code>Result.PASS</code> if the operation is allowed; <code>Result.ERROR</code> if it is denied.
	 */
	public Result sessionStart(PINsafeUser user);

}
