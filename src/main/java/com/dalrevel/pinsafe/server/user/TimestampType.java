/*
 * Maps each kind of user timestamp event to a fixed integer code and back.
 */
package com.dalrevel.pinsafe.server.user;

public enum TimestampType {

	CREATION(0), LOGIN(1), CHANGEPIN(2), SELF_RESET(3), PIN_RESET(4), PASSWORD_RESET(5), DISABLED(6), ENABLED(
			7), LOCKED(8), UNLOCKED(9), DELETED(10), UNDELETED(11), INACTIVE(12), ACTIVATED(13);

	private final int code;
	/**
	 * MAX_CODE must exceed the highest code, 13, or the static block throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final static int MAX_CODE = 14;
	private static TimestampType[] types = null;

	static {
		types = new TimestampType[MAX_CODE];
		for (TimestampType t : values()) {
			types[t.getCode()] = t;
		}
	}

	private TimestampType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Codes 0 to 13 are dense, so each maps to one constant; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static TimestampType getType(int code) {
		return types[code];
	}
}
