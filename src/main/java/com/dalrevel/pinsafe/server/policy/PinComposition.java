package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.utility.Utility;

/**
 * Implement policy to check composition of a PIN
 */
public class PinComposition extends AbstractPolicy {
	public static final String AGENT_ERROR_PIN_COMPOSITION = "AGENT_ERROR_PIN_COMPOSITION";

	private static ConfigurationGroup group;

	/**
	 * register parameters used by policy
	 */
	public static void registerConfiguration() {
		// policy group
		group = ConfigurationStore.getSection("policy").registerGroup("pin");
		// Allowed range is 0 to 10 and the default is 0, so by default no digit may appear twice.
		group.registerLong("maxrepeats", 0L, 0L, 10L);
		group.registerBoolean("patternsok", true);
		// read by LocalAuth.changePIN
		group.registerBoolean("passwordforpinchange", false);
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#changePIN(com.dalrevel.pinsafe.server.user.PINsafeUser, boolean, com.dalrevel.pinsafe.server.agent.AuthenticationChannel, java.lang.String, boolean, java.lang.String) 
	 */
	@Override
	public Result changePIN(PINsafeUser user_data, boolean pinless, AuthenticationChannel channel, String password, boolean isRepositoryManaged, String newPin) {
		Result result;

		// Pinless access does not have a pin so all digits can be sequential
		// and consecutive
		if (!pinless) {
			// One counter per digit 0-9; non-digit characters are ignored.
			int[] counts = new int[10];
			int repeat = 0;
			// newPin must not be null when a PIN is in use.
			int length = newPin.length();

			for (int index = 0; index < length;) {
				char ch = newPin.charAt(index++);

				// Every occurrence after the first of a digit adds one repeat. For example, "1121"
				// has three 1s, which gives 2 repeats and is refused when maxrepeats is below 2.
				if ((Character.isDigit(ch)) && (counts[Character.digit(ch, 10)]++ > 0))
					++repeat;
			}

			result = (repeat > group.getLong("maxrepeats").intValue()) ? Result.ERROR : Result.PASS;

			// A sequence refuses the PIN even when the repeat count passed.
			if (!group.getBoolean("patternsok")) {
				if (Utility.isSequence(newPin)) {
					result = Result.ERROR;
				}
			}
		} else {
			// Without a PIN only an empty newPin passes.
			result = (newPin.length() > 0) ? Result.ERROR : Result.PASS;
		}

		return result;
	}

	/**
	 * @see com.dalrevel.pinsafe.server.policy.AbstractPolicy#getLastError() 
	 */
	@Override
	public String getLastError() {
		return AGENT_ERROR_PIN_COMPOSITION;
	}
}
