package com.dalrevel.pinsafe.server.radius.mschap;

/**
 * EAP-MSCHAPv2 OpCodes (the first byte of the type data); NONE is the value before one is set.
 */
public enum MSChapOpCode {
	NONE(0), CHALLENGE(1), RESPONSE(2), SUCCESS(3), FAILURE(4), CHANGE_PASSWORD(7);

	private final byte code;

	MSChapOpCode(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}
