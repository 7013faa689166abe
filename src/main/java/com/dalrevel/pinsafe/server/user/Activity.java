/*
 * Enumerates the kinds of user activity, each with a fixed integer code, and maps codes back to
 * constants through a lookup table filled once at class load.
 */
package com.dalrevel.pinsafe.server.user;

public enum Activity
{
    USER_LOGIN(0),
    CHANGE_PIN(1),
    SELF_RESET(2),
    ACCOUNT_CREATED(3),
    ACCOUNT_UNLOCKED(4),
    ACCOUNT_LOCKED(5),
    PIN_RESET(6),
    PASSWORD_RESET(7),
    ACCOUNT_DISABLED(8),
    ACCOUNT_ENABLED(9),
    ACCOUNT_DELETED(10),
    ACCOUNT_UNDELETED(11),
    ACCOUNT_INACTIVE(12),
    ACCOUNT_ACTIVATED(13),
    LOGIN_FAILED(14),
    PROVISION(15),
    LOCKED_UNTIL(16),
    CHANGE_PIN_REQUIRED(17);

    /**
     * One more than the highest code, 17; the codes run from 0 to 17 without gaps, so every table
     * slot is filled.
     */
    private static final int MAX_CODE = 18;
    private static Activity[] activityTable = null;
    static
    {
        activityTable = new Activity[MAX_CODE];
        for (Activity activity : values())
            activityTable[activity.getCode()] = activity;
    }

    /**
     * A code outside 0 to 17 throws ArrayIndexOutOfBoundsException rather than returning null.
     */
    public static Activity getActivity(int code) {return activityTable[code];}

    private final int code;
    Activity(int code) {this.code = code;}
    public int getCode() {return this.code;}
}
