package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.utility.PasswordMask;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Implements policy to check composition of a password
 */
public class PasswordComposition extends AbstractPolicy {
	private static ConfigurationGroup group;
	
	public static final char MASK_DIGIT = 'd';
	public static final char MASK_ALPHA = 'a';
	public static final char MASK_SPECIAL = 's';
	public static final char MASK_DONT_CARE = 'x';
	
	/**
	 * The default mask needs one letter, one digit and one special character, plus three
	 * unconstrained positions, so it also sets a minimum length of 6.
	 */
	public static final String PASSWORD_MASK = ""
		+ MASK_ALPHA
		+ MASK_DIGIT
		+ MASK_SPECIAL
		+ MASK_DONT_CARE
		+ MASK_DONT_CARE
		+ MASK_DONT_CARE;
	
	public static final String AGENT_ERROR_PASSWORD_COMPOSITION = "AGENT_ERROR_PASSWORD_COMPOSITION";
	
	/**
	 * register parameters used by policy
	 */
	public static void registerConfiguration() {
		group = ConfigurationStore.getSection("policy").registerGroup("password");
		group.registerString("passwordmask", PASSWORD_MASK);
	}
	
	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#changePIN(com.dalrevel.pinsafe.server.user.PINsafeUser, boolean, com.dalrevel.pinsafe.server.agent.AuthenticationChannel, java.lang.String, boolean, java.lang.String) 
	 */
	@Override
	public Result changePIN(PINsafeUser user, boolean pinless, AuthenticationChannel channel, String password, boolean isRepositoryManaged, String newPin) {
		// With enforcement off any password passes.
		if (!group.getBoolean("enforcepassword")) {
			return Result.PASS;
		} else if (isRepositoryManaged) {
			return Result.PASS;
		}
		
		return verifyPassword(group.getString("passwordmask"), password) ? Result.PASS : Result.ERROR;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastError() 
	 */
	@Override
	public String getLastError() {
		return AGENT_ERROR_PASSWORD_COMPOSITION;
	}

	/**
	 * Check that a password satisfies the specified composition
	 * @param mask mask for composition
	 * @param password password to check
	 * @return true if the password is ok
	 */
	private boolean verifyPassword(String mask, String password) {
		// The mask length is the minimum password length; 'x' positions count only here.
		if (password.length() < mask.length()) {
			return false;
		}

		// Only these three classes are checked, so MASK_DONT_CARE places no rule on characters.
		Iterator<PasswordMask> it = EnumSet.of(PasswordMask.ALPHA, PasswordMask.DIGIT, PasswordMask.SPECIAL).iterator();
		
		while (it.hasNext()) {
			PasswordMask passwordMask = it.next();
			
			boolean one = false;
			// position in the password, carried over between mask occurrences
			int offset = 0;
			
			// Each occurrence of this class's symbol in the mask needs one more matching character
			// further along the password. Only counts matter, not positions: mask "adsxxx" accepts
			// "1!abcd".
			for (int pos = 0; (pos = mask.indexOf(passwordMask.getMask(), pos)) != -1; ++pos) {
				one = false;
				
				while (offset < password.length()) {
					// offset moves past every character examined, so one character satisfies at
					// most one occurrence of the class.
					if (passwordMask.isOne(password.charAt(offset++))) {
						one = true;
						break;
					}
				}
	
				if (!one) {
					return false;
				}
			}
		}

		return true;
	}
}
