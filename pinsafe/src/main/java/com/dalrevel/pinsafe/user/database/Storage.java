/*
 * Defines string constants that name tables and columns by letter. Table names are PREFIX plus a
 * letter, so ALERT is "PINSAFEA". Column names are bare letters grouped under their table's
 * comment, and some key and index names are a table name plus another letter. The class has no
 * methods and holds no state beyond these constants.
 */
package com.dalrevel.pinsafe.user.database;

/**
 * Contains the blob types and column names for data that is stored as a blob in the database.
 * 
 */
public class Storage
{
    /**
     * Used to indicate whether debug should be enabled for this class.
     */
    private static final boolean DEBUG = false;

    /**
     * The PINsafe prefix.
     */
    public static final String PREFIX = "PINSAFE";

    /*
     * Table: alert
     */
    public static final String ALERT = PREFIX + "A";
    /**
     * Column letters repeat across tables, so a column is only identified together with its table
     * constant; for example, ALERT with ALERT_USERID gives table "PINSAFEA" and column "C".
     */
    public static final String ALERT_DESTINATION = "A";
    public static final String ALERT_TRANSPORTID = "B";
    public static final String ALERT_USERID = "C";

    /*
     * Table: membership
     */
    public static final String MEMBERSHIP = PREFIX + "B";
    public static final String MEMBERSHIP_GROUPID = "A";
    /**
     * "PINSAFEB" + "C" gives "PINSAFEBC". The letter C is not used by this table's columns (A and
     * B), so the key name differs from any column letter in this table.
     */
    public static final String MEMBERSHIP_MEMBERSHIP_PK = MEMBERSHIP + "C";
    public static final String MEMBERSHIP_USERID = "B";

    /*
     * Table: policy_flags
     */
    public static final String POLICY_FLAGS = PREFIX + "C";
    /**
     * This evaluates to "PINSAFECA". Columns here use B to D, so A is left for the key.
     */
    public static final String POLICY_FLAGS_POLICY_FLAGS_PK = POLICY_FLAGS + "A";
    public static final String POLICY_FLAGS_TYPE = "B";
    public static final String POLICY_FLAGS_USERID = "C";
    public static final String POLICY_FLAGS_VALUE = "D";

    /*
     * Table: timestamps
     */
    public static final String TIMESTAMPS = PREFIX + "D";
    /**
     * Letters are not in declaration order here: TIME is "D" while USERID is "A". Editing any
     * letter changes the name the constant carries.
     */
    public static final String TIMESTAMPS_TIME = "D";
    public static final String TIMESTAMPS_TIMESTAMPS_PK = TIMESTAMPS + "B";
    public static final String TIMESTAMPS_TYPE = "C";
    public static final String TIMESTAMPS_USERID = "A";

    /*
     * Table: token_strings
     */
    public static final String TOKEN_STRINGS = PREFIX + "E";
    public static final String TOKEN_STRINGS_NDEX = "A";
    public static final String TOKEN_STRINGS_STRING = "B";
    public static final String TOKEN_STRINGS_TOKEN_STRINGS_PK = TOKEN_STRINGS + "C";
    public static final String TOKEN_STRINGS_USERID = "D";

    /*
     * Table: trans_strings
     */
    public static final String TRANS_STRINGS = PREFIX + "F";
    public static final String TRANS_STRINGS_NDEX = "A";
    public static final String TRANS_STRINGS_STRING = "B";
    public static final String TRANS_STRINGS_TRANS_STRINGS_PK = TRANS_STRINGS + "C";
    public static final String TRANS_STRINGS_USERID = "D";

    /**
     * Sequence.
     */
    public static final String SEQUENCE = PREFIX + "G";

    /*
     * Table: transport
     */
    public static final String TRANSPORT = PREFIX + "H";
    /**
     * The same field names get different letters than in ALERT: DESTINATION is "C" here but "A" in
     * ALERT.
     */
    public static final String TRANSPORT_DESTINATION = "C";
    public static final String TRANSPORT_TRANSPORTID = "B";
    public static final String TRANSPORT_USERID = "A";

    /*
     * Table: user_group
     */
    public static final String USER_GROUP = PREFIX + "I";
    public static final String USER_GROUP_GROUP_NAME = "A";
    public static final String USER_GROUP_USER_ID = "B";
    /**
     * The appended "B" is also USER_GROUP_USER_ID's letter, giving "PINSAFEIB"; the table prefix
     * keeps the two names distinct.
     */
    public static final String USER_GROUP_USER_IDX = USER_GROUP + "B";

    /*
     * Table: users
     */
    public static final String USERS = PREFIX + "J";
    public static final String USERS_CREDENTIALS = "A";
    public static final String USERS_LOCK_COUNT = "B";
    public static final String USERS_LUSERNAME = "C";
    public static final String USERS_MSG_COUNT = "D";
    public static final String USERS_REPOSNAME = "E";
    public static final String USERS_RESET_COUNT = "F";
    public static final String USERS_USERID = "G";
    public static final String USERS_USERNAME = "H";
    /**
     * SERVER is "I", the next free letter after USERNAME's "H".
     */
    public static final String USERS_SERVER = "I";

    /*
     * Table: version
     */
    public static final String VERSION = PREFIX + "K";
    public static final String VERSION_VERSION = "A";

    /*
     * Table: server
     */
    public static final String SERVER = PREFIX + "L";
    public static final String SERVER_ID = "A";
    public static final String SERVER_NAME = "B";

}
