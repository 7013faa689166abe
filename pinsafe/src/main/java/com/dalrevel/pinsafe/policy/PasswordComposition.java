/*
 * Checks a new PIN against a configurable character-class mask when the "enforcepassword" setting
 * is on. registerConfiguration must run before changePIN, because it assigns the static group that
 * changePIN reads. A PIN passes only if it is at least as long as the mask and holds enough
 * characters of each class the mask names.
 */
package com.dalrevel.pinsafe.policy;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.PasswordMask;

import java.util.EnumSet;

/**
 * Policy that checks password complexity
 */
public class PasswordComposition extends AbstractPolicy {

	public static final String AGENT_ERROR_PASSWORD_COMPOSITION = "AGENT_ERROR_PASSWORD_COMPOSITION";

	/**
	 * Shared by all instances; null until registerConfiguration runs.
	 */
	private static ConfigurationGroup group;

	public static final char MASK_DONT_CARE = 'x';

	public static final char MASK_ALPHA = 'a';

	public static final char MASK_DIGIT = 'd';

	public static final char MASK_SPECIAL = 's';

	/**
	 * The default mask is six characters long, so with it any PIN shorter than six characters
	 * fails.
	 */
	public static final String PASSWORD_MASK = "adsxxx";

	public static void registerConfiguration() {
		group = ConfigurationStore.getSection("policy").getGroup("password");
		group.registerString("passwordmask", PASSWORD_MASK);
		group.registerBoolean("checkpasswordwithrepository", Boolean.FALSE);
	}

	@Override
	public Result changePIN(PINsafeUser user, boolean first, Auth.Channel channel, String oldPIN, String newPIN) {
		// With enforcement off, every PIN passes, including an empty one.
		if (!group.getBoolean("enforcepassword")) {
			return Result.PASS;
		} else {
			return verifyPassword(group.getString("passwordmask"), newPIN) ? Result.PASS : Result.ERROR;
		}

	}

	@Override
	public String getLastError() {
		return AGENT_ERROR_PASSWORD_COMPOSITION;
	}

	private boolean verifyPassword(String mask, String pin) {
		// The mask's length is the minimum PIN length, whatever its characters are.
		if (pin.length() < mask.length())
			return false;
		// position restarts at zero for each class, so each class is matched independently of the
		// others.
		for (PasswordMask mtc : EnumSet.of(PasswordMask.ALPHA, PasswordMask.DIGIT, PasswordMask.SPECIAL)) {
			int position = 0;
			boolean found;
			// each occurrence of the mask character needs its own matching character in the password
			for (int offset = 0; (offset = mask.indexOf(mtc.getMask(), offset)) != -1; offset++) {
				found = false;
				// position is advanced before the test, so a matched character is not counted
				// again for the same class.
				while (position < pin.length() && !(found = mtc.isOne(pin.charAt(position++))))
					;
				if (!found)
					return false;
			}
		}
		return true;
	}

	public static boolean checkPasswordWithRepository() {
		// Looks the group up itself instead of using the static field, so it does not rely on
		// registerConfiguration having run.
		ConfigurationGroup group = ConfigurationStore.getSection("policy").getGroup("password");
		return group.getBoolean("checkpasswordwithrepository");
	}
}
