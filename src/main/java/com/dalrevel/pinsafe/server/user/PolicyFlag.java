package com.dalrevel.pinsafe.server.user;

/**
 * Enumeration of flags for user policy settings.
 */
public enum PolicyFlag {

	/** The value Disabled */
	DISABLED(0),

	/** The value Locked */
	LOCKED(1),

	/** The value ChangePinFirstLogin */
	CHANGEPIN_FIRST_LOGIN(2),

	/** The value Pin never expires */
	PIN_NEVER_EXPIRES(3),

	/** The value Deleted */
	DELETED(4),

	/** The value Inactive */
	INACTIVE(5);

	private int code;
	private final static int MAX_CODE = 6;
	/**
	 * Lookup table indexed by code. MAX_CODE must be greater than the largest code, or the static
	 * block throws and the enum fails to initialise.
	 */
	private static PolicyFlag[] flags = null;

	static {
		flags = new PolicyFlag[MAX_CODE];
		for (PolicyFlag f : values()) {
			flags[f.getCode()] = f;
		}
	}

	private PolicyFlag(int code) {
		this.code = code;
	}

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the policy flag.
	 * 
	 * @param code
	 *            the code
	 * @return the policy flag
	 */
	public static PolicyFlag getPolicyFlag(int code) {
		// Codes outside 0..5 throw ArrayIndexOutOfBoundsException rather than returning null.
		return flags[code];
	}
}
