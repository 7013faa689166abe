package com.dalrevel.pinsafe.server.user;

/**
 * Enumerates the available user rights.
 */
public enum UserRight {

	/** SINGLE right */
	SINGLE(0),

	/** DUAL right */
	DUAL(1),

	/** SWIVLET right */
	SWIVLET(2),

	/** RADIUS right */
	RADIUS(3),

	/** ADMIN right */
	ADMIN(4),

	/** HELPDESK right */
	HELPDESK(5),

	/** PINLESS right */
	PINLESS(6),

	/** TELEPHONY right */
	TELEPHONY(7),

	/** OATH right */
    OATH(8);

    private int code;
    /**
     * Codes run 0..8, and MAX_CODE must stay one above the largest code or class initialisation
     * fails.
     */
    private final static int MAX_CODE = 9;
    private static UserRight[] rights = null;

    static {
        rights = new UserRight[MAX_CODE];
        for (UserRight r : values()) {
            rights[r.getCode()] = r;
        }
    }

    private UserRight(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static UserRight getRight(int code) {
        // Throws ArrayIndexOutOfBoundsException for codes outside 0..8.
        return rights[code];
    }

}
