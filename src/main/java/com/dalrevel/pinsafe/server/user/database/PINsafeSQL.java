/*
 * Holds the SQL text for the user tables as string constants. Each constant is assembled once, at
 * class load, from table and column names statically imported from AbstractStorage and from the
 * codes of PolicyFlag, UserRight and Activity, so changing any of those names or codes changes the
 * SQL here. Constants whose names begin with an underscore are fragments: select lists, chains of
 * outer joins and WHERE conditions that a caller concatenates, binding each ? in left-to-right
 * order. Many full statements come in several forms, one per database dialect, differing in key
 * generation, foreign-key clauses, row limiting and column-alteration syntax. Four static helpers
 * append attribute and group outer joins, and their matching select columns, to a StringBuilder,
 * pairing each join alias with its column aliases through a shared index.
 */
package com.dalrevel.pinsafe.server.user.database;
import static com.dalrevel.pinsafe.server.user.database.AbstractStorage.*;

import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.Activity;

// SQL fragment and statement constants for user, policy flag, membership and transport queries,
// plus column length limits.
public class PINsafeSQL {
    /**
     * The fragment adds no wildcards, so the bound pattern must carry its own: binding "ab"
     * matches only "ab" exactly, while binding "ab%" matches every value that starts with "ab".
     */
    public static final String _SQL_LIKE = " LIKE ?";
    /**
     * Plain alias names rather than qualified columns, for the subquery forms, where an outer
     * SELECT reads the columns that _SQL_USER_RIGHTS_SUBLIST labels SC through OATH in an inner
     * query. Its names and order must stay in step with those labels, or the outer query asks for
     * a column the inner one does not produce. The trailing comma and space expect more alias
     * names to follow.
     */
    private static final String _SQL_SELECT_RIGHTS_SUBQUERY = "SC, DC,PINLESS, SWIVLET, ADMIN, HELPDESK, TELEPHONY, OATH, ";
    /**
     * Padded with spaces on both sides so that conditions can be joined by plain concatenation:
     * _SQL_QRY_LOCKED_FLAG_SET + _SQL_AND + _SQL_QRY_LOCK_COUNT_OK gives "P1.<value>=1 AND U.<lock
     * count><?", with no spacing to fix up.
     */
    public static final String _SQL_AND = " AND ";
    /**
     * Select-list tail shared by every user listing. The four flag values are read through the
     * aliases P1 to P4, which only _SQL_JOIN_COMMON defines, so this list works only in a query
     * that also contains that join chain. Each flag column is NULL when the user has no row for
     * that flag type. It ends without a trailing comma, so it must be the last part of the select
     * list, right before the FROM text.
     */
    public static final String _SQL_FIELD_LIST_COMMON =
            "P1." + POLICY_FLAGS_VALUE + " ISLOCKED, "
            + "P2." + POLICY_FLAGS_VALUE + " ISDISABLED, "
            + "P3." + POLICY_FLAGS_VALUE + " ISDELETED, "
            + "P4." + POLICY_FLAGS_VALUE + " ISINACTIVE, "
            + "U." + USERS_LOCK_COUNT + " LOCKCOUNT ";
    /**
     * Names the users table U; every other fragment in this class qualifies its user columns with
     * that alias, so renaming it here breaks them all.
     */
    public static final String _SQL_FROM_USERS = " FROM " + USERS + " U";
    /**
     * Adds one outer join per flag type, each narrowed in its ON clause to a single flag code, so
     * a user with no row for a flag still appears, with NULL in that column. Keeping the type test
     * in ON rather than in WHERE is what keeps the join outer; moved into WHERE, it would drop
     * every user lacking that flag. Outside MySQL, the flag table's primary key on (user, type)
     * lets each join match at most one row, so the chain keeps one row per user.
     */
    public static final String _SQL_JOIN_COMMON = " LEFT OUTER JOIN " + POLICY_FLAGS + " P1 ON U." + USERS_USER_ID + "=P1." + POLICY_FLAGS_USER_ID + " AND P1." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.LOCKED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P2 ON U." + USERS_USER_ID + "=P2." + POLICY_FLAGS_USER_ID + " AND P2." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DISABLED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P3 ON U." + USERS_USER_ID + "=P3." + POLICY_FLAGS_USER_ID + " AND P3." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode()
            + " LEFT OUTER JOIN " + POLICY_FLAGS + " P4 ON U." + USERS_USER_ID + "=P4." + POLICY_FLAGS_USER_ID + " AND P4." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.INACTIVE.getCode();
    /**
     * FROM users, then eight outer joins on membership, R1 to R8, each restricted to one right
     * code. A rights column is non-NULL only when the user holds that right: a user whose only
     * membership is ADMIN has R5 set and the other seven NULL. The flag joins come last, so this
     * one fragment supplies every alias that the rights list and the common field list refer to.
     * Where membership has its (user, group) primary key, none of the joins multiplies a user's
     * rows.
     */
    public static final String _SQL_JOIN_USER_NAMES_AND_RIGHTS = _SQL_FROM_USERS
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R1 ON U." + USERS_USER_ID + "=R1." + MEMBERSHIP_USER_ID + " AND R1." + MEMBERSHIP_GROUP_ID + "=" + UserRight.SINGLE.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R2 ON U." + USERS_USER_ID + "=R2." + MEMBERSHIP_USER_ID + " AND R2." + MEMBERSHIP_GROUP_ID + "=" + UserRight.DUAL.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R3 ON U." + USERS_USER_ID + "=R3." + MEMBERSHIP_USER_ID + " AND R3." + MEMBERSHIP_GROUP_ID + "=" + UserRight.PINLESS.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R4 ON U." + USERS_USER_ID + "=R4." + MEMBERSHIP_USER_ID + " AND R4." + MEMBERSHIP_GROUP_ID + "=" + UserRight.SWIVLET.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R5 ON U." + USERS_USER_ID + "=R5." + MEMBERSHIP_USER_ID + " AND R5." + MEMBERSHIP_GROUP_ID + "=" + UserRight.ADMIN.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R6 ON U." + USERS_USER_ID + "=R6." + MEMBERSHIP_USER_ID + " AND R6." + MEMBERSHIP_GROUP_ID + "=" + UserRight.HELPDESK.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R7 ON U." + USERS_USER_ID + "=R7." + MEMBERSHIP_USER_ID + " AND R7." + MEMBERSHIP_GROUP_ID + "=" + UserRight.TELEPHONY.getCode()
            + " LEFT OUTER JOIN " + MEMBERSHIP + " R8 ON U." + USERS_USER_ID + "=R8." + MEMBERSHIP_USER_ID + " AND R8." + MEMBERSHIP_GROUP_ID + "=" + UserRight.OATH.getCode()
            + PINsafeSQL._SQL_JOIN_COMMON;
    /**
     * Extends the rights and flag joins with the transport table as T and the alert table as A,
     * both matched on user id. Both are outer joins, so users with no transport or no alert still
     * appear, with NULL in those columns. Outside MySQL the DDL makes user id the primary key of
     * both tables, so each join adds at most one row per user.
     */
    private static final String _SQL_JOIN_USER_NAMES_AND_TRANSPORT = _SQL_JOIN_USER_NAMES_AND_RIGHTS
            + " LEFT OUTER JOIN " + TRANSPORT + " T ON U." + USERS_USER_ID + "=T." + TRANSPORT_USER_ID
            + " LEFT OUTER JOIN " + AbstractStorage.ALERT + " A ON U." + USERS_USER_ID + "=A." + ALERT_USER_ID;
    /**
     * Padded like _SQL_AND, for joining alternatives. Because AND binds tighter than OR in SQL, an
     * OR group placed beside AND terms has to be wrapped in parentheses by whoever builds the
     * condition.
     */
    public static final String _SQL_OR = " OR ";
    /**
     * Orders by the low-name column, while the selected NAME keeps the name as stored, so the
     * listing order and the displayed text come from different columns.
     */
    public static final String _SQL_ORDER_BY_LOW_USER_NAME = " ORDER BY U." + USERS_LOW_USER_NAME;
    /**
     * Each flag-set test compares the joined value with 1. A user whose joined flag row is missing
     * gets NULL, and NULL = 1 is not true, so that user counts as not having the flag. The alias
     * in each test must match its join in _SQL_JOIN_COMMON: P1 locked, P2 disabled, P3 deleted and
     * P4 inactive.
     */
    public static final String _SQL_QRY_DELETED_FLAG_SET = "P3." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_DISABLED_FLAG_SET = "P2." + POLICY_FLAGS_VALUE + "=1";
    public static final String _SQL_QRY_INACTIVE_FLAG_SET = "P4." + POLICY_FLAGS_VALUE + "=1";
    /**
     * Two row-limiting forms with bound values. LIMIT ? takes a row count; LIMIT ?, ? takes an
     * offset and then a count, so binding 20 and then 10 skips 20 rows and returns the next 10.
     * Both go after any ORDER BY; without one, the page is cut from an unspecified order.
     */
    public static final String _SQL_QRY_LIMIT = " LIMIT ?";
    public static final String _SQL_QRY_LIMIT_2 = " LIMIT ?, ?";
    /**
     * Complementary lock-count tests that share one bound threshold. With 3 bound, counts 0 to 2
     * satisfy the OK form and 3 or more satisfy the FAIL form, so each user falls into exactly
     * one. Every users DDL here declares the lock count NOT NULL DEFAULT 0, so neither test meets
     * a NULL.
     */
    public static final String _SQL_QRY_LOCK_COUNT_FAIL = "U." + USERS_LOCK_COUNT + ">=?";
    public static final String _SQL_QRY_LOCK_COUNT_OK = "U." + USERS_LOCK_COUNT + "<?";
    public static final String _SQL_QRY_LOCKED_FLAG_SET = "P1." + POLICY_FLAGS_VALUE + "=1";
    /**
     * Matches against the low-name column. The next form matches the stored name column instead,
     * so the choice between the two decides which copy of the name the pattern is compared with.
     */
    public static final String _SQL_QRY_LOW_USER_NAME_LIKE = "U." + USERS_LOW_USER_NAME + _SQL_LIKE;
    /**
     * Closes the parenthesis that the "FROM (" at the end of _SQL_SELECT_SUBQUERY_COMMON opens,
     * and keeps only the first rows of the wrapped query through Oracle's ROWNUM; the bound value
     * is the largest row count returned.
     */
    public static final String _SQL_QRY_ROWNUM = ") WHERE ROWNUM <= ?";
    /**
     * True only when none of the four flags is set: for each alias, a missing row (NULL) and a
     * value of 0 both count as clear. It is written with IS NULL because NULL = 0 is not true
     * either, so a bare = 0 would hide every user lacking some flag row. It is the logical
     * negation of the four *_FLAG_SET tests joined by OR.
     */
    public static final String _SQL_QRY_USER_ACTIVE = "(P1." + POLICY_FLAGS_VALUE + " IS NULL OR P1." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P2." + POLICY_FLAGS_VALUE + " IS NULL OR P2." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P3." + POLICY_FLAGS_VALUE + " IS NULL OR P3." + POLICY_FLAGS_VALUE + " = 0)"
                                      + " AND (P4." + POLICY_FLAGS_VALUE + " IS NULL OR P4." + POLICY_FLAGS_VALUE + " = 0)";
    public static final String _SQL_QRY_USER_NAME_LIKE = "U." + USERS_USER_NAME + _SQL_LIKE;
    /**
     * Alias G exists only once _SQL_USER_GROUP_AS_G has added the user group table to the FROM
     * list with a comma; this condition then acts as the join and binds one group name. That table
     * has no key, so a user listed twice under the same name comes back twice.
     */
    public static final String _SQL_QRY_USERS_GROUP = "G." + USER_GROUP_USER_ID + " = U." + USERS_USER_ID +
            " AND " + "G." + USER_GROUP_GROUP_NAME + " = ? ";
    /**
     * Binds a numeric server id and limits the rows to the users of that one repository.
     */
    public static final String _SQL_QRY_USERS_SERVER_ID = "U." + USERS_SERVER_ID + "=?";
    /**
     * Starts the select list with the stored name, labelled NAME, which is also the label the
     * subquery forms read back; the trailing comma expects a rights or transport column list to
     * follow.
     */
    public static final String _SQL_SELECT_NAME = "SELECT U." + USERS_USER_NAME + " NAME, ";
    /**
     * Outer select of the Oracle subquery form. It reads the inner query's labels, starting with
     * NAME, and must be followed by the remaining label names and then
     * _SQL_SELECT_SUBQUERY_COMMON, whose "FROM (" opens the inner query that _SQL_QRY_ROWNUM later
     * closes.
     */
    public static final String _SQL_SELECT_NAME_SUBQUERY = "SELECT NAME, ";
    /**
     * Ends the outer label list with the four flag labels and LOCKCOUNT, the same labels
     * _SQL_FIELD_LIST_COMMON gives its columns, and then opens the parenthesised inner query.
     */
    public static final String _SQL_SELECT_SUBQUERY_COMMON = "ISLOCKED, ISDISABLED, ISDELETED, ISINACTIVE, LOCKCOUNT FROM (";
    /**
     * Puts the row limit in the select head. The count is the first ? in the text, ahead of any ?
     * in the WHERE part, so it is bound first. The parentheses around the ? are what allow TOP to
     * take a parameter.
     */
    public static final String _SQL_SELECT_TOP_NAME = "SELECT TOP (?) U." + USERS_USER_NAME + " NAME, ";
    /**
     * Same head with a %d format slot instead of a parameter: String.format fills the count before
     * the statement is prepared, so 50 gives "SELECT TOP 50 U.<name> NAME, ". Any literal % in a
     * statement built on this head has to be doubled first, or String.format reads it as a
     * conversion.
     */
    public static final String _SQL_SELECT_TOP_NAME_2000 = "SELECT TOP %d U." + USERS_USER_NAME + " NAME, ";
    /**
     * Correlated count subquery: it refers to U of the outer query and ends with " IN ", so a
     * parenthesised list of group names is appended after it. The count is of matching rows, not
     * distinct names, so duplicate user-group rows for one name each add to it.
     */
    public static final String _SQL_SELECT_USER_GROUP_COUNT = "SELECT COUNT(*) FROM " + USER_GROUP + " UG" +
            " WHERE " + "UG." + USER_GROUP_USER_ID + " = U." + USERS_USER_ID +
            " AND " + "UG." + USER_GROUP_GROUP_NAME + " IN ";
    /**
     * The leading comma adds the user group table to an existing FROM list as G. Without the
     * matching condition in _SQL_QRY_USERS_GROUP this forms a cross product, repeating each user
     * once per user-group row in the table.
     */
    public static final String _SQL_USER_GROUP_AS_G = ", " + USER_GROUP + " G";
    /**
     * Select-list part for the eight membership aliases. Each column holds the group id itself
     * when the join matched, so readers only need to tell NULL from non-NULL. Its labels SC
     * through OATH are the names _SQL_SELECT_RIGHTS_SUBQUERY uses in the outer query, so the two
     * must change together.
     */
    private static final String _SQL_USER_RIGHTS_SUBLIST =
            "R1." + MEMBERSHIP_GROUP_ID + " SC, "
            + "R2." + MEMBERSHIP_GROUP_ID + " DC, "
            + "R3." + MEMBERSHIP_GROUP_ID + " PINLESS, "
            + "R4." + MEMBERSHIP_GROUP_ID + " SWIVLET, "
            + "R5." + MEMBERSHIP_GROUP_ID + " ADMIN, "
            + "R6." + MEMBERSHIP_GROUP_ID + " HELPDESK, "
            + "R7." + MEMBERSHIP_GROUP_ID + " TELEPHONY, "
            + "R8." + MEMBERSHIP_GROUP_ID + " OATH, ";
    /**
     * Rights columns followed by the flag columns; it needs both the R1 to R8 joins and the P1 to
     * P4 joins that _SQL_JOIN_USER_NAMES_AND_RIGHTS supplies.
     */
    private static final String _SQL_USER_RIGHTS_LIST = _SQL_USER_RIGHTS_SUBLIST
            + _SQL_FIELD_LIST_COMMON;
    /**
     * Rights columns, then the transport and alert columns from aliases T and A, then the flag
     * columns. It only works with _SQL_JOIN_USER_NAMES_AND_TRANSPORT, the one fragment that joins
     * T and A.
     */
    private static final String _SQL_USER_TRANSPORT_LIST = _SQL_USER_RIGHTS_SUBLIST
            + "T." + TRANSPORT_TRANSPORT_ID + " TRANSPORT, "
            + "T." + TRANSPORT_DESTINATION + " TRANSDEST, "
            + "A." + ALERT_TRANSPORT_ID + " ALERTTRANSPORT, "
            + "A." + ALERT_DESTINATION + " ALERTTRANSDEST, "
            + _SQL_FIELD_LIST_COMMON;
    /**
     * Padded with spaces so it can follow a FROM clause or join chain directly, with the caller's
     * conditions appended after it.
     */
    public static final String _SQL_WHERE = " WHERE ";
    /**
     * The pieces are joined in a fixed order: the TOP (?) head, then the column list, then FROM
     * and the joins. The WHERE clause and ORDER BY are left for the caller to append.
     */
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST = _SQL_SELECT_TOP_NAME
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS = _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    /**
     * Same statement built on the %d head, so it must pass through String.format before it is
     * prepared.
     */
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST = _SQL_SELECT_TOP_NAME_2000
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000 = _SQL_SELECT_TOP_USER_NAMES_AND_RIGHTS_2000_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    /**
     * Uses the TOP (?) head, so the row count is bound before any WHERE parameter, together with
     * the transport joins, so that the T and A columns resolve.
     */
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_TRANSPORT = _SQL_SELECT_TOP_NAME
            + _SQL_USER_RIGHTS_SUBLIST + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    /**
     * The %d counterpart of the statement above; formatting fills in the count before the string
     * is prepared.
     */
    public static final String _SQL_SELECT_TOP_USER_NAMES_AND_TRANSPORT_2000 = _SQL_SELECT_TOP_NAME_2000
            + _SQL_USER_RIGHTS_SUBLIST + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    /**
     * Unlimited form with no row-limiting head. The caller appends any WHERE, ORDER BY and, where
     * the dialect supports it, _SQL_QRY_LIMIT.
     */
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST = _SQL_SELECT_NAME
            + _SQL_USER_RIGHTS_LIST;
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS = _SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS;
    public static final String _SQL_SELECT_USER_NAMES_AND_RIGHTS_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY;
    /**
     * Rights, transport, alert and flag columns over the full join chain, with no row limit.
     */
    public static final String _SQL_SELECT_USER_NAMES_AND_TRANSPORT = _SQL_SELECT_NAME
            + _SQL_USER_TRANSPORT_LIST
            + _SQL_JOIN_USER_NAMES_AND_TRANSPORT;
    /**
     * Outer label list for the Oracle subquery form of the transport listing. TRANSPORT,
     * TRANSDEST, ALERTTRANSPORT and ALERTTRANSDEST must match the labels in
     * _SQL_USER_TRANSPORT_LIST, and the trailing "FROM (" waits for the inner query and then
     * _SQL_QRY_ROWNUM.
     */
    public static final String _SQL_SELECT_USER_NAMES_AND_TRANSPORT_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY + "TRANSPORT, TRANSDEST,"
            + " ALERTTRANSPORT, ALERTTRANSDEST, " + _SQL_SELECT_SUBQUERY_COMMON;
    /**
     * Adds the repository name through an inner JOIN to the servers table as R, placed after all
     * the outer joins. The inner join drops any user whose server id has no servers row. Every
     * users DDL here makes that id reference servers, so while the constraint holds, each user has
     * one.
     */
    public static final String _SQL_SELECT_USER_REPOSITORY_DETAILS = _SQL_SELECT_NAME
            + _SQL_USER_RIGHTS_SUBLIST
            + "R." + SERVERS_SERVER_NAME + " REPOS, "
            + "U." + USERS_REPOS_NAME + " REPOSNAME, "
            + _SQL_FIELD_LIST_COMMON
            + _SQL_JOIN_USER_NAMES_AND_RIGHTS +
            " JOIN " + SERVERS + " R ON U." + USERS_SERVER_ID + " = R." + SERVERS_SERVER_ID;
    public static final String _SQL_SELECT_USER_REPOSITORY_DETAILS_FROM_SUBQUERY = _SQL_SELECT_NAME_SUBQUERY
            + _SQL_SELECT_RIGHTS_SUBQUERY + "R." + SERVERS_SERVER_NAME + " REPOS, "
            + "U." + USERS_REPOS_NAME + " REPOSNAME, "
            + _SQL_SELECT_SUBQUERY_COMMON;
    /**
     * None of these widths is read by the CREATE TABLE statements, which write sizes such as 128
     * and 32 as literals. Only LEN_AUDIT_ADDRESS and LEN_OATH_TYPE feed SQL in this class, through
     * the ALTER statements, so changing any other value leaves the table definitions as they are;
     * keeping the two equal means editing both places.
     */
    public static final int LEN_ALERT_DESTINATION = 128;
    public static final int LEN_ATTRIBUTE_VALUE = 256;
    public static final int LEN_ALERT_TRANSPORT_ID = 32;
    public static final int LEN_AUDIT_ADDRESS = 128;
    public static final int LEN_AUDIT_DETAIL = 128;
    public static final int LEN_IDENTITY_DIGEST = 32;
    public static final int LEN_IDENTITY_IDENTITY = 32;
    public static final int LEN_OATH_SERIAL = 64;
    public static final int LEN_OATH_TYPE = 16;
    public static final int LEN_OATH_SEED = 255;
    public static final int LEN_PASSWORD_CACHE_IP_ADDR = 128;
    public static final int LEN_PASSWORD_CACHE_PASSWORD = 128;
    public static final int LEN_SERVERS_SERVER_NAME = 32;
    /**
     * Ten characters, the CHAR(10) width of the token string and transport string columns. CHAR
     * columns have a fixed width, and standard SQL pads shorter values with blanks, so a string
     * read back can be longer than the one written.
     */
    public static final int LEN_TOKEN_STRINGS_STRING = 10;
    public static final int LEN_TRANS_STRINGS_STRING = 10;
    public static final int LEN_TRANSPORT_DESTINATION = 128;
    public static final int LEN_TRANSPORT_TRANSPORT_ID = 32;
    /**
     * Matches the VARCHAR(512) of the group name column, the same width the users table gives the
     * repository name.
     */
    public static final int LEN_USER_GROUP_GROUP_NAME = 512;
    public static final int LEN_USERS_CREDENTIALS = 256;
    public static final int LEN_USERS_LOW_USER_NAME = 128;
    public static final int LEN_USERS_REPOS_NAME = 512;
    public static final int LEN_USERS_USER_NAME = 128;

    // Add FK constraint for activity table.
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_ACTIVITY_ADD_USER_REFERENCE = "ALTER TABLE " + ACTIVITY +
            " ADD FOREIGN KEY (" + ACTIVITY_USER_ID + ") REFERENCES " + USERS + " (" +
            USERS_USER_ID + ") ON DELETE CASCADE";

    // Add FK constraint for activity table. MSSQL version
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_ACTIVITY_ADD_USER_REFERENCE_MSSQL = "ALTER TABLE " + ACTIVITY +
            " ADD FOREIGN KEY (" + ACTIVITY_USER_ID + ") REFERENCES " + USERS + " (" +
            USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE NO ACTION";

    /* SQL for altering audit table and expanding address column */

    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH = "ALTER TABLE " + AUDIT + " " +
            "MODIFY " + AUDIT_ADDRESS + " VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * Same widening as the MODIFY form above, written in the ALTER COLUMN ... SET DATA TYPE
     * syntax; each dialect accepts only one of the three forms.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_INTERNAL = "ALTER TABLE " + AUDIT + " " +
            "ALTER COLUMN " + AUDIT_ADDRESS + " SET DATA TYPE VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * ALTER COLUMN followed directly by the new type, the SQL Server syntax, which has neither
     * MODIFY nor SET DATA TYPE. None of the three forms restates NOT NULL or the '?' default, so
     * whether those survive is left to each database's ALTER rules.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_MSSQL = "ALTER TABLE " + AUDIT + " " +
            "ALTER COLUMN " + AUDIT_ADDRESS + " VARCHAR(" + LEN_AUDIT_ADDRESS + ")";

    /**
     * Ends with DEFAULT and a space, so the default value is concatenated on before the statement
     * runs. Adding a NOT NULL column to a table that already has rows generally needs such a
     * default to fill those rows.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_TABLE_USERS_ADD_SERVER_ID = "ALTER TABLE " + USERS + " " +
            "ADD " + USERS_SERVER_ID + " SMALLINT NOT NULL " +
            "DEFAULT ";

    /**
     * Unlike the generic form, it gives no default and attaches the servers reference, with
     * cascading delete and restricted update, directly on the new column.
     */
    @SuppressWarnings("javadoc")
    public static final String SQL_ALTER_TABLE_USERS_ADD_SERVER_ID_MYSQL = "ALTER TABLE " + USERS + " " +
            "ADD COLUMN " + USERS_SERVER_ID +
            " INTEGER NOT NULL REFERENCES " + SERVERS +
            " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT";

    /** SQL for adding the token type column to the OATH tokens table. */
    public static final String SQL_ALTER_TABLE_OATH_ADD_TYPE = "ALTER TABLE " + OATH_TOKENS + " " +
            "ADD " + OATH_TOKEN_TYPE + " VARCHAR(" + LEN_OATH_TYPE + ")";
    /**
     * The size is the literal 16, equal to LEN_OATH_TYPE but not read from it as the statement
     * above does. MySQL takes ADD COLUMN where the generic form uses a plain ADD.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_TYPE_MYSQL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_TYPE + " " +
        "VARCHAR(" + 16 + ")";

    /* Alterations adding the import and allocation date columns. */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD " + OATH_TOKEN_IMPORT_DATE + " DATETIME, " +
        OATH_TOKEN_ALLOC_DATE + " DATETIME NULL";
    /**
     * The internal-database variant uses two statements, one per column. This one is NOT NULL with
     * a CURRENT_TIMESTAMP default, so rows that already exist get the time of the alteration
     * instead of being left empty.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_IMPORT_DATE_INTERNAL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP " +
        "NOT NULL DEFAULT CURRENT_TIMESTAMP";
    /**
     * The allocation date is nullable and has no default, so existing rows hold NULL until a token
     * is assigned or SQL_UPDATE_OATH_SET_MISSING_ALLOC_DATE fills it.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_ALLOC_DATE_INTERNAL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP";
    /**
     * MySQL adds both date columns in one statement with two ADD COLUMN clauses. The explicit NULL
     * on the allocation column matters there, because MySQL can give a TIMESTAMP column NOT NULL
     * and automatic defaults when NULL is not stated.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES_MYSQL =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD COLUMN " + OATH_TOKEN_IMPORT_DATE + " " +
        "TIMESTAMP, " +
        "ADD COLUMN " + OATH_TOKEN_ALLOC_DATE + " " +
        "TIMESTAMP NULL";
    /**
     * Oracle groups several new columns in one parenthesised ADD list, without the COLUMN keyword.
     */
    public static final String SQL_ALTER_TABLE_OATH_ADD_DATES_ORACLE =
        "ALTER TABLE " + OATH_TOKENS + " " +
        "ADD (" + OATH_TOKEN_IMPORT_DATE + " " +
        "TIMESTAMP, " +
        OATH_TOKEN_ALLOC_DATE + " " +
        "TIMESTAMP NULL)";

    /* SQL to extend the size of the ATTRIBUTE_VALUE column. This is
       implemented either through the alteration below, the alteration at
       #SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_INTERNAL (in the case
       of the internal database), or the alteration at
       #SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_MSSQL (in the case of
       MS-SQL). */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "MODIFY " + ATTRIBUTE_VALUE + " " +
        "VARCHAR(" + 256 + ")";

    /**
     * SET DATA TYPE form of the widening to 256; the literal 256 equals LEN_ATTRIBUTE_VALUE but is
     * not read from it.
     */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_INTERNAL =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "ALTER COLUMN " + ATTRIBUTE_VALUE + " " +
        "SET DATA TYPE VARCHAR(" + 256 + ")";

    /**
     * SQL Server form, ALTER COLUMN followed by the new type. As written it does not restate NOT
     * NULL.
     */
    public static final String SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_MSSQL =
        "ALTER TABLE " + ATTRIBUTE + " " +
        "ALTER COLUMN " + ATTRIBUTE_VALUE + " " +
        "VARCHAR(" + 256 + ")";

    /**
     * SQL used to count disabled users.
     */
    public static final String SQL_COUNT_DISABLED_USERS = "SELECT COUNT(*) FROM " +
        USERS + ", " + POLICY_FLAGS + " " +
        "WHERE " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? " +
        "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?";

    /**
     * SQL used to count total locked users if MAX_LOGINS are honoured.
     */
    public static final String SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS =
        "SELECT DISTINCT " + USERS + "." + USERS_USER_ID + " " +
        "FROM " + USERS + " " +
        "LEFT OUTER JOIN " + POLICY_FLAGS + " " +
        "ON " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "WHERE (" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?) " +
        "OR (" + USERS + "." + USERS_LOCK_COUNT + " >= ?)";

    /**
     * SQL used to count total locked users if MAX_LOGINS are ignored.
     */
    public static final String SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS =
        "SELECT DISTINCT " + USERS + "." + USERS_USER_ID + " " +
        "FROM " + USERS + " " +
        "LEFT OUTER JOIN " + POLICY_FLAGS + " " +
        "ON " + USERS + "." + USERS_USER_ID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + " " +
        "WHERE (" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?)";

    /**
     * SQL used to count unused security strings given a user.
     */
    public static final String SQL_COUNT_UNUSED_TOKEN_STRINGS_GIVEN_USER_ID =
        "SELECT COUNT(*) FROM " + TOKEN_STRINGS + " " +
        "WHERE " + TOKEN_STRINGS_USER_ID + " = ?";

    /**
     * SQL used to count unused transport strings given a user.
     */
    public static final String SQL_COUNT_UNUSED_TRANSPORT_STRINGS_GIVEN_USER_ID =
        "SELECT COUNT(*) FROM " + TRANS_STRINGS + " " +
        "WHERE " + TRANS_STRINGS_USER_ID + " = ?";

    /**
     * Counts users across all servers; the statement after it narrows the same count to one bound
     * server id.
     */
    public static final String SQL_COUNT_USERS =
        "SELECT COUNT(*) FROM " + USERS;

    /**
     * SQL used to count users according to their server
     */
    public static final String SQL_COUNT_USERS_GIVEN_SERVER_ID =
        "SELECT COUNT(*) FROM " + USERS + " " +
        "WHERE " + USERS_SERVER_ID + " = ?";

    /**
     * Index used to access attributes in an N-to-1 relationship to users,
     * indexing also on the attribute ID.
     */
    public static final String SQL_CREATE_INDEX_ATTR_ID_NAME =
        "CREATE INDEX " + ATTRIBUTE_ID_NAME_IDX + " " +
        "ON " + ATTRIBUTE + " (" + ATTRIBUTE_USER_ID + ", " + ATTRIBUTE_ID + ")";

    /**
     * Index on attribute values.
     */
    public static final String SQL_CREATE_INDEX_ATTR_VALUE =
        "CREATE INDEX " + ATTRIBUTE_VALUE_IDX + " " +
        "ON " + ATTRIBUTE + " (" + ATTRIBUTE_VALUE + ")";

    /**
     * Ordering index on the audit time.
     */
    public static final String SQL_CREATE_INDEX_AUDIT_TIME =
        "CREATE INDEX " + AUDIT_TIME_IDX + " " +
        "ON " + AUDIT + " (" + AUDIT_TIME + ")";

    /**
     * Index on the audit user ID.
     */
    public static final String SQL_CREATE_INDEX_AUDIT_USER_ID =
        "CREATE INDEX " + AUDIT_USER_ID_IDX + " " +
        "ON " + AUDIT + " (" + AUDIT_USER_ID + ")";

    /**
     * Index that is useful in performing, with some efficiency, a mapping
     * from token numbers to users.
     */
     public static final String SQL_CREATE_INDEX_OATH_SERIAL =
         "CREATE INDEX " + OATH_SERIAL_IDX + " " +
         "ON " + OATH_TOKENS + " (" + OATH_TOKEN_SERIAL + ")";

    /**
     * Index that is used to match users to their tokens.
     */
    public static final String SQL_CREATE_INDEX_OATH_USER_ID =
        "CREATE INDEX " + OATH_USER_IDX + " " +
        "ON " + OATH_TOKENS + " (" + OATH_USER_ID + ")";

    /**
     * Index that is used to retrieve user group membership.
     */
    public static final String SQL_CREATE_INDEX_USER_GROUP_USER_ID = "CREATE INDEX " +
                                                                   USER_GROUP_USER_IDX
                                                                   + " " +
                                                                   "ON "
                                                                   + USER_GROUP
                                                                   + " (" +
                                                                   USER_GROUP_USER_ID
                                                                   +
                                                                   ")";

    /**
     * SQL that starts a sequence at 1, and increases by 1 in order to
     * generate keys across the active entities.
     */
    public static final String SQL_CREATE_SEQUENCE =
        "CREATE SEQUENCE " + SEQUENCE + " " +
        "INCREMENT BY 1 START WITH 1";

    /**
     * Activity rows are keyed on (user, activity), so each user holds at most one row per activity
     * type. Recording a newer time means updating that row, as
     * SQL_UPDATE_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME and
     * SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY do; a second insert for the same pair violates
     * the key. ON DELETE CASCADE removes a user's activity rows along with the user.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * SQL Server variant. It uses DATETIME because TIMESTAMP in SQL Server is a row-version type,
     * not a date, and it omits ON UPDATE RESTRICT, a keyword SQL Server does not accept.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_MSSQL =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " DATETIME NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * The MySQL variant declares the foreign key as a separate table-level clause and puts a plain
     * INDEX on (user, activity) where the other variants have a primary key, so this table does
     * not reject duplicate pairs.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_MYSQL =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "INDEX (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + "), " +
        "FOREIGN KEY ("+ ACTIVITY_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * Oracle variant without any ON UPDATE clause, which Oracle's foreign-key syntax does not
     * accept.
     */
    public static final String SQL_CREATE_TABLE_ACTIVITY_ORACLE10G =
        "CREATE TABLE " + ACTIVITY + " (" +
        ACTIVITY_USER_ID + " INT " +
        "NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ACTIVITY_ACTIVITY + " SMALLINT NOT NULL, " +
        ACTIVITY_TIME + " TIMESTAMP NOT NULL, " +
        "CONSTRAINT " + ACTIVITY_ACTIVITY_PK + " " +
        "PRIMARY KEY (" + ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ")" +
        ")";

    /**
     * Attributes are name-value pairs per user with no key. Nothing here stops two rows with the
     * same user and attribute id, and updates or deletes by (user, id) act on all of them.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL" +
        ")";

    /**
     * MySQL form with an index on the user id alone and the foreign key as a table-level clause.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE_MYSQL =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT " +
        "NOT NULL, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL, " +
        "INDEX (" + ATTRIBUTE_USER_ID + "), " +
        "FOREIGN KEY ("+ ATTRIBUTE_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public static final String SQL_CREATE_TABLE_ATTRIBUTE_MSSQL =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ") NOT NULL" +
        ")";

    /**
     * The Oracle variant leaves the value column nullable. Oracle stores an empty string as NULL,
     * so an empty value written here reads back as NULL.
     */
    public static final String SQL_CREATE_TABLE_ATTRIBUTE_ORACLE =
        "CREATE TABLE " + ATTRIBUTE + " (" +
        ATTRIBUTE_USER_ID + " INT NOT NULL " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ATTRIBUTE_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ATTRIBUTE_VALUE + " VARCHAR(" + 256 + ")" +
        ")";

    /**
     * The user id is the primary key, so each user has at most one alert route. A second insert
     * for the same user violates the key, and changes go through
     * SQL_UPDATE_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID.
     */
    public static final String SQL_CREATE_TABLE_ALERT =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL PRIMARY KEY " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE " +
        "ON UPDATE RESTRICT, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * The MySQL variant has an index rather than a primary key on user id, so the table does not
     * reject a second row for one user, and the outer join to alias A would then return that user
     * once per row.
     */
    public static final String SQL_CREATE_TABLE_ALERT_MYSQL =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL, " +
        "INDEX (" + ALERT_USER_ID + "), " +
        "FOREIGN KEY ("+ ALERT_USER_ID +") REFERENCES " + USERS +
        " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * Same as the first alert table, minus ON UPDATE RESTRICT, for dialects that reject that
     * clause.
     */
    public static final String SQL_CREATE_TABLE_ALERT_NO_RESTRICT =
        "CREATE TABLE " + ALERT + " (" +
        ALERT_USER_ID + " INT " +
        "NOT NULL PRIMARY KEY " +
        "REFERENCES " + USERS + " (" + USERS_USER_ID + ") " +
        "ON DELETE CASCADE, " +
        ALERT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
        ALERT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * Audit rows hold the user id and name as plain columns with no foreign key, so they outlive
     * the user's deletion. Address, detail and repository default to '?' when an insert leaves
     * them out; both audit inserts in this class leave out the detail column.
     */
    public static final String SQL_CREATE_TABLE_AUDIT =
        "CREATE TABLE " + AUDIT + " (" +
        AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
        AUDIT_ADDRESS + " VARCHAR(" + 128 + ") NOT NULL DEFAULT '?', " +
        AUDIT_DETAIL + " VARCHAR(" + 128 + ") NOT NULL DEFAULT '?', " +
        AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32
            + ") NOT NULL DEFAULT '?', " +
        AUDIT_TIME + " TIMESTAMP NOT NULL, " +
        AUDIT_USER_ID + " INT NOT NULL, " +
        AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

	// Audit table
	public static final String SQL_CREATE_TABLE_AUDIT_MSSQL = "CREATE TABLE " + AUDIT + " (" + 
	                                                          AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
	                                                          AUDIT_ADDRESS + " VARCHAR(" + 128 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_DETAIL + " VARCHAR(" + 128 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'?\', " +
	                                                          AUDIT_TIME + " DATETIME NOT NULL, " + 
	                                                          AUDIT_USER_ID + " INT NOT NULL, " + 
	                                                          AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" + 
	                                                          ")";
	/**
	 * Oracle requires DEFAULT before NOT NULL in a column definition, hence the reversed order
	 * compared with the other audit tables.
	 */
	public static final String SQL_CREATE_TABLE_AUDIT_ORACLE10G = "CREATE TABLE " + AUDIT + " (" + 
	                                                              AUDIT_ACTIVITY + " SMALLINT NOT NULL, " +
	                                                              AUDIT_ADDRESS + " VARCHAR(" + 128 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_DETAIL + " VARCHAR(" + 128 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_REPOSITORY_NAME + " VARCHAR(" + 32 + ") DEFAULT \'?\' NOT NULL, " +
	                                                              AUDIT_TIME + " TIMESTAMP NOT NULL, " + 
	                                                              AUDIT_USER_ID + " INT NOT NULL, " + 
	                                                              AUDIT_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL" + 
	                                                              ")";

	// Identity table
	public static final String SQL_CREATE_TABLE_IDENTITY = "CREATE TABLE " + IDENTITY + " (" +
	                                                       IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'\', " +
	                                                       IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") NOT NULL UNIQUE, " +
	                                                       IDENTITY_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE" + 
	                                                       ")";
	/**
	 * The MySQL form adds the foreign key as a separate clause. UNIQUE on the identity column
	 * means each identity value belongs to at most one user, which is what lets
	 * SQL_SELECT_USER_NAME_AND_FINGERPRINT_GIVEN_UNIQUE return at most one row.
	 */
	public static final String SQL_CREATE_TABLE_IDENTITY_MYSQL = "CREATE TABLE " + IDENTITY + " (" +
	                                                             IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + ") NOT NULL DEFAULT \'\', " +
	                                                             IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") NOT NULL UNIQUE, " +
	                                                             IDENTITY_USER_ID + " INT NOT NULL, " +
	                                                             "FOREIGN KEY (" + IDENTITY_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                             ")";
	/**
	 * The Oracle form drops the fingerprint default and NOT NULL, consistent with Oracle storing
	 * empty strings as NULL.
	 */
	public static final String SQL_CREATE_TABLE_IDENTITY_ORACLE10G = "CREATE TABLE " + IDENTITY + " (" +
	                                                                 IDENTITY_FINGERPRINT + " VARCHAR(" + 32 + "), " +
	                                                                 IDENTITY_IDENTITY + " VARCHAR(" + 32 + ") UNIQUE NOT NULL, " +
	                                                                 IDENTITY_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE" +
	                                                                 ")";
	
	// Membership table
	public static final String SQL_CREATE_TABLE_MEMBERSHIP = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                         MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                         MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                         "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + ")" + 
	                                                         ")";

	/**
	 * MySQL membership has a plain index instead of the (user, group) primary key of the other
	 * forms, so a repeated membership insert is accepted, and the R1 to R8 joins could then return
	 * that user more than once.
	 */
	public static final String SQL_CREATE_TABLE_MEMBERSHIP_MYSQL = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                               MEMBERSHIP_USER_ID + " INT NOT NULL, " +
	                                                               MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                               "INDEX (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + "), " +
	                                                               "FOREIGN KEY (" + MEMBERSHIP_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                               ")";

	/**
	 * Membership table without ON UPDATE RESTRICT, for dialects that reject that clause.
	 */
	public static final String SQL_CREATE_TABLE_MEMBERSHIP_NO_RESTRICT = "CREATE TABLE " + MEMBERSHIP + " (" +
	                                                                     MEMBERSHIP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
	                                                                     MEMBERSHIP_GROUP_ID + " INT NOT NULL, " +
	                                                                     "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + ")" + 
	                                                                     ")";
	
	// Oath Tokens Table
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_MYSQL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                + OATH_TOKEN_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
	                                                                + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP, "
	                                                                + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP NULL"
	                                                                + ")";
	/**
	 * The internal form generates token ids itself (GENERATED ALWAYS), so inserts must leave out
	 * the id column, as SQL_INSERT_OATH_TOKEN does. Serial and seed are each UNIQUE, so importing
	 * the same token twice fails. The user reference has no ON DELETE action, so wherever it is
	 * enforced, a user still holding a token cannot be deleted until the token is unassigned.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_INTERNAL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                   + OATH_TOKEN_ID + " INT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, "
	                                                                   + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                   + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                   + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                   + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                   + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                   + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, "
	                                                                   + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP"
	                                                                   + ")";
	/**
	 * SQL Server form: IDENTITY(1,1) starts at 1 and steps by 1, and DATETIME stands in for
	 * TIMESTAMP in both date columns.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_MSSQL = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                + OATH_TOKEN_ID + " INT NOT NULL IDENTITY(1,1) PRIMARY KEY CLUSTERED, "
	                                                                + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "
	                                                                + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                + OATH_EVENT_COUNT + " INT NOT NULL, "
	                                                                + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                + OATH_TOKEN_IMPORT_DATE + " DATETIME, "
	                                                                + OATH_TOKEN_ALLOC_DATE + " DATETIME NULL"
	                                                                + ")";

	/**
	 * The Oracle form has no generated id, so SQL_INSERT_OATH_TOKEN_ORACLE takes it from the
	 * shared sequence. The event count is nullable here, unlike in the other forms.
	 */
	public static final String SQL_CREATE_TABLE_OATH_TOKENS_ORACLE = "CREATE TABLE " + OATH_TOKENS + "("
	                                                                 + OATH_TOKEN_ID + " INT NOT NULL PRIMARY KEY, "
	                                                                 + OATH_TOKEN_SERIAL + " VARCHAR(" + 64 + ") NOT NULL UNIQUE, "
	                                                                 + OATH_USER_ID + " INT REFERENCES " + USERS + " (" + USERS_USER_ID + "), "                        
	                                                                 + OATH_TOKEN_SEED + " VARCHAR(" + 255 + ") NOT NULL UNIQUE, "
	                                                                 + OATH_EVENT_COUNT + " INT, "
	                                                                 + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + "), "
	                                                                 + OATH_TOKEN_IMPORT_DATE + " TIMESTAMP, "
	                                                                 + OATH_TOKEN_ALLOC_DATE + " TIMESTAMP NULL"
	                                                                 + ")";
	
	/**
	 * The AFTER clause, which places the new column directly after the event count, is MySQL
	 * syntax.
	 */
	public static final String SQL_ADD_TOKEN_TYPE_COLUMN = "ALTER TABLE " + OATH_TOKENS
	                                                       + " ADD "
	                                                       + OATH_TOKEN_TYPE + " VARCHAR(" + 16 + ") "
	                                                       +"AFTER " + OATH_EVENT_COUNT 
	                                                       + ";";
	
	// Password Cache table
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE = "CREATE TABLE " + PASSWORD_CACHE + "(" +
	                                                             PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                             PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
	                                                             PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
	                                                             ")";
	/**
	 * Oracle password cache without ON UPDATE RESTRICT. The cache has no key, so the select,
	 * update and delete by (user, agent) act on every matching row.
	 */
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE_ORACLE = "CREATE TABLE " + PASSWORD_CACHE + "(" +
	                                                                     PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
	                                                                     PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
	                                                                     PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
	                                                                     ")";
	
	public static final String SQL_CREATE_TABLE_PASSWORD_CACHE_NO_RESTRICT = "CREATE TABLE " + PASSWORD_CACHE + "(" +
                                                                             PASSWORD_CACHE_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
                                                                             PASSWORD_CACHE_AGENT_ID + " VARCHAR(" + 128 + "), " +
                                                                             PASSWORD_CACHE_PASSWORD + " VARCHAR(" + 128 + ")" +
                                                                             ")";
	
	// Policy Flags table
	public static final String SQL_CREATE_TABLE_POLICY_FLAGS = "CREATE TABLE " + POLICY_FLAGS + " (" +
	                                                           POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                           POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
	                                                           POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
	                                                           "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ")" + 
	                                                           ")";

	/**
	 * MySQL policy flags use an index instead of the (user, type) key, so duplicate flag rows are
	 * accepted, and each P1 to P4 join would then return extra rows for that user.
	 */
	public static final String SQL_CREATE_TABLE_POLICY_FLAGS_MYSQL = "CREATE TABLE " + POLICY_FLAGS + " (" +
	                                                                 POLICY_FLAGS_USER_ID + " INT NOT NULL, " +
	                                                                 POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
	                                                                 POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
	                                                                 "INDEX (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + "), " +
	                                                                 "FOREIGN KEY (" + POLICY_FLAGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
	                                                                 ")";

	public static final String SQL_CREATE_TABLE_POLICY_FLAGS_NO_RESTRICT = "CREATE TABLE " + POLICY_FLAGS + " (" +
                                                                           POLICY_FLAGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
                                                                           POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " +
                                                                           POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " +
                                                                           "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ")" + 
                                                                           ")";
	
	// Servers table
	public static final String SQL_CREATE_TABLE_SERVERS = "CREATE TABLE " + SERVERS + " (" +
	                                                      SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
	                                                      SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                      ")";
	/**
	 * The internal servers table generates its own SMALLINT id, so the number of ids it can hand
	 * out is bounded by that type's range.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_INTERNAL = "CREATE TABLE " + SERVERS + " (" +
	                                                               SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
	                                                               SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                               ")";
	public static final String SQL_CREATE_TABLE_SERVERS_MSSQL = "CREATE TABLE " + SERVERS + " (" +
                                                                SERVERS_SERVER_ID + " SMALLINT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
                                                                SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
                                                                ")";
	/**
	 * MySQL generates the server id with AUTO_INCREMENT, so inserts name only the server.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_MYSQL = "CREATE TABLE " + SERVERS + " (" +
	                                                             SERVERS_SERVER_ID + " SMALLINT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
	                                                             SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                             ")";

	/**
	 * No id generation here: SQL_INSERT_SERVER_GIVEN_NAME_ORACLE10G draws the id from the one
	 * sequence that the Oracle user and token inserts also use, so ids in each table are not
	 * consecutive.
	 */
	public static final String SQL_CREATE_TABLE_SERVERS_ORACLE10G = "CREATE TABLE " + SERVERS + " (" +
	                                                                SERVERS_SERVER_ID + " SMALLINT NOT NULL PRIMARY KEY, " +
	                                                                SERVERS_SERVER_NAME + " VARCHAR(" + 32 + ") NOT NULL UNIQUE" +
	                                                                ")";
	
	// Token Strings table
	public static final String SQL_CREATE_TABLE_TOKEN_STRINGS = "CREATE TABLE " + TOKEN_STRINGS + " (" +
	                                                            TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
	                                                            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
	                                                            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
	                                                            "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + ")" + 
	                                                            ")";

    /**
     * Numbered per-user strings: each holds one CHAR(10) value under an index. The MySQL form
     * indexes (user, index) instead of making it the key, so the table does not reject a repeated
     * index for one user.
     */
    public final static String SQL_CREATE_TABLE_TOKEN_STRINGS_MYSQL =
        "CREATE TABLE " + TOKEN_STRINGS + " (" +
            TOKEN_STRINGS_USER_ID + " INT NOT NULL, " +
            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" + TOKEN_STRINGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_TOKEN_STRINGS_NO_RESTRICT =
        "CREATE TABLE " + TOKEN_STRINGS + " (" +
            TOKEN_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TOKEN_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_NDEX + ")" +
        ")";


    /**
     * Transport strings are keyed on (user, index), and the index gives their order: deleting by
     * index <= ? removes a leading run, and SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID lists
     * what remains in ascending order.
     */
    public final static String SQL_CREATE_TABLE_TRANS_STRINGS =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + ")" +
        ")";


    /**
     * MySQL form of the transport strings table, with an index where the other forms have the
     * (user, index) key and the foreign key as a table-level clause.
     */
    public final static String SQL_CREATE_TABLE_TRANS_STRINGS_MYSQL =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "INDEX (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + "), " +
            "FOREIGN KEY (" + TRANS_STRINGS_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_TRANS_STRINGS_NO_RESTRICT =
        "CREATE TABLE " + TRANS_STRINGS + " (" +
            TRANS_STRINGS_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TRANS_STRINGS_STRING + " CHAR(" + 10 + ") NOT NULL, " +
            TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " +
            "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_NDEX + ")" +
        ")";

    /**
     * One transport row per user, keyed on user id; the MySQL form below has only an index.
     */
    public final static String SQL_CREATE_TABLE_TRANSPORT =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    public final static String SQL_CREATE_TABLE_TRANSPORT_MYSQL =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL, " +
            "INDEX (" + TRANSPORT_USER_ID +  "), " +
            "FOREIGN KEY (" + TRANSPORT_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_TRANSPORT_NO_RESTRICT =
        "CREATE TABLE " + TRANSPORT + " (" +
            TRANSPORT_USER_ID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            TRANSPORT_TRANSPORT_ID + " VARCHAR(" + 32 + ") NOT NULL, " +
            TRANSPORT_DESTINATION + " VARCHAR(" + 128 + ") NOT NULL" +
        ")";

    /**
     * Group names per user with no key, so a user can be listed in the same group twice. Groups
     * are stored as free text up to 512 characters rather than as ids, which is why renaming one
     * means SQL_RENAME_REPOSITORY_GROUP rewriting every matching row.
     */
    public final static String SQL_CREATE_TABLE_USER_GROUP =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL" +
        ")";

    public final static String SQL_CREATE_TABLE_USER_GROUP_MYSQL =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            "INDEX (" + USER_GROUP_USER_ID + "), " +
            "FOREIGN KEY (" + USER_GROUP_USER_ID + ") REFERENCES " + USERS + " (" + USERS_USER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_USER_GROUP_NO_RESTRICT =
        "CREATE TABLE " + USER_GROUP + " (" +
            USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USER_ID + ") ON DELETE CASCADE, " +
            USER_GROUP_GROUP_NAME + " VARCHAR(" + 512 + ") NOT NULL" +
        ")";

    /**
     * Each user has a generated id, a repository name, a name and a low-name copy, both of them
     * UNIQUE across the whole table, so one name cannot exist under two servers. The counters
     * default to 0 and the credentials to an empty string, so a row from SQL_INSERT_USER, which
     * sets only four columns, starts with zeroed counters. Deleting a server cascades to its
     * users, and from them to every table declared with ON DELETE CASCADE.
     */
    public final static String SQL_CREATE_TABLE_USERS =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * GENERATED ALWAYS makes the database the only source of user ids, so inserts must leave the
     * id column out.
     */
    public final static String SQL_CREATE_TABLE_USERS_INTERNAL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    public final static String SQL_CREATE_TABLE_USERS_MYSQL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL, " +
            "FOREIGN KEY (" + USERS_SERVER_ID + ") REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ")" +
            " ON DELETE CASCADE ON UPDATE RESTRICT" +
        ")";

    /**
     * SQL Server form: IDENTITY(1,1) generates the id, and SQL_INSERT_USER_MSSQL reads it back
     * with SCOPE_IDENTITY.
     */
    public final static String SQL_CREATE_TABLE_USERS_MSSQL =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT IDENTITY(1,1) NOT NULL PRIMARY KEY CLUSTERED, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") NOT NULL DEFAULT '', " +
            USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " +
            USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
        ")";

    /**
     * The Oracle form generates no id: SQL_INSERT_USER_ORACLE10G supplies one from the sequence's
     * NextVal. The credentials column lacks NOT NULL here, since Oracle stores its empty-string
     * default as NULL.
     */
    public final static String SQL_CREATE_TABLE_USERS_ORACLE10G =
        "CREATE TABLE " + USERS + " (" +
            USERS_USER_ID + " INT NOT NULL PRIMARY KEY, " +
            USERS_REPOS_NAME + " VARCHAR(" + 512 + ") NOT NULL, " +
            USERS_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_LOW_USER_NAME + " VARCHAR(" + 128 + ") NOT NULL UNIQUE, " +
            USERS_CREDENTIALS + " VARCHAR(" + 256 + ") DEFAULT '', " +
            USERS_MSG_COUNT + " INT DEFAULT 0 NOT NULL, " +
            USERS_LOCK_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            USERS_RESET_COUNT + " SMALLINT DEFAULT 0 NOT NULL, " +
            USERS_SERVER_ID + " SMALLINT NOT NULL REFERENCES " + SERVERS + " (" + SERVERS_SERVER_ID + ") ON DELETE CASCADE" +
        ")";

    /**
     * Single-column table meant to hold one row. SQL_SET_VERSION inserts that row and
     * SQL_UPDATE_VERSION overwrites it; an UPDATE on an empty table changes nothing, so the insert
     * has to come first.
     */
    public final static String SQL_CREATE_TABLE_VERSION =
        "CREATE TABLE " + VERSION + " (" +
            VERSION_VERSION + " SMALLINT" +
        ")";

    /**
     * Each per-user delete binds the numeric user id, never a name.
     */
    public final static String SQL_DELETE_ALERT_GIVEN_USER_ID =
        "DELETE FROM " + ALERT + " " +
        "WHERE " + ALERT_USER_ID + " = ?";

    public final static String SQL_DELETE_ATTRIBUTES_GIVEN_USER_ID =
        "DELETE FROM " + ATTRIBUTE + " " +
        "WHERE " + ATTRIBUTE_USER_ID + " = ?";

    /**
     * Binds the user id first, then the attribute id.
     */
    public final static String SQL_DELETE_ATTRIBUTE_GIVEN_USER_ID_AND_ATT_ID =
        "DELETE FROM " + ATTRIBUTE + " " +
        "WHERE " + ATTRIBUTE_USER_ID + " = ? AND " + ATTRIBUTE_ID + " = ?";

    public final static String SQL_DELETE_ALL_AUDIT_RECORDS =
        "DELETE FROM " + AUDIT;

    /**
     * Deletes rows strictly older than the bound time; a row stamped exactly at the cutoff is
     * kept.
     */
    public final static String SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME =
        "DELETE FROM " + AUDIT + " WHERE " + AUDIT_TIME + " < ?";

    /**
     * Deletes users of the bound server whose DELETED flag row has value 1. The correlated
     * subquery yields NULL when no such row exists, and NULL = 1 is not true, so unflagged users
     * stay. A scalar subquery that returns more than one row is an error in standard SQL, so this
     * relies on each user having at most one DELETED row.
     */
    public final static String SQL_DELETE_MARKED_USERS =
        "DELETE FROM " + USERS + " WHERE " + USERS_SERVER_ID + " = ?" +
        " AND (SELECT FLAGS." + POLICY_FLAGS_VALUE + " FROM " + POLICY_FLAGS + " FLAGS" +
        " WHERE FLAGS." + POLICY_FLAGS_USER_ID + "=" + USERS + "." + USERS_USER_ID +
        " AND FLAGS." + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode() + ")=1";

    /**
     * Removes all of a user's rights at once, so rights are rewritten by deleting them and
     * inserting again rather than one at a time.
     */
    public final static String SQL_DELETE_MEMBERSHIP_GIVEN_USER_ID =
        "DELETE FROM " + MEMBERSHIP + " WHERE " + MEMBERSHIP_USER_ID + " = ?";

    public final static String SQL_DELETE_OATH_TOKEN_FOR_SERIAL =
        "DELETE FROM " + OATH_TOKENS + " WHERE " + OATH_TOKEN_SERIAL + " = ?";

    /**
     * Binds the user id, then the agent id.
     */
    public final static String SQL_DELETE_CACHED_PASSWORD =
        "DELETE FROM " + PASSWORD_CACHE + " WHERE " + PASSWORD_CACHE_USER_ID + " = ? " +
        "AND " + PASSWORD_CACHE_AGENT_ID + " = ?";

    /**
     * Removes activity rows whose user id is no longer in the users table. NOT IN behaves as
     * expected here because the subquery's id column is NOT NULL; a single NULL in it would make
     * NOT IN match no rows.
     */
    public final static String SQL_DELETE_ORPHANED_ACTIVITIES =
        "DELETE FROM " + ACTIVITY + " WHERE " + ACTIVITY_USER_ID + " NOT IN" +
        " (SELECT " + USERS_USER_ID + " FROM " + USERS + ")";


  // Field delete statements.
  public static final String SQL_DELETE_IDENTITY_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.IDENTITY +
          " " + "WHERE " + AbstractStorage.IDENTITY_USER_ID + " = ?";

  // Server delete statements.
  public static final String SQL_DELETE_SERVERS = "DELETE FROM " +
          AbstractStorage.SERVERS;
  /**
   * Under the cascading references in the users DDL, deleting a server also deletes its users and,
   * through them, every row that cascades from a user.
   */
  public static final String SQL_DELETE_SERVERS_GIVEN_SERVER_ID =
          "DELETE FROM " + AbstractStorage.SERVERS + " " + "WHERE " +
          AbstractStorage.SERVERS_SERVER_ID + " = ?";

  // OATH token delete statements.
  public static final String SQL_DELETE_ALL_OATH_TOKENS = "DELETE FROM " +
          AbstractStorage.OATH_TOKENS;

  // Strings delete statements.
  public static final String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " + "WHERE " +
          AbstractStorage.TOKEN_STRINGS_USER_ID + " = ?";
  /**
   * Deletes every string at or below the bound index for that user: with indices 3 to 8 left and 5
   * bound, it removes 3, 4 and 5 and keeps 6 to 8.
   */
  public static final String SQL_DELETE_TOKEN_STRINGS_GIVEN_USER_ID_AND_INDEX =
          "DELETE FROM " + AbstractStorage.TOKEN_STRINGS + " " + "WHERE " +
          AbstractStorage.TOKEN_STRINGS_USER_ID + " = ? " + "AND " +
          AbstractStorage.TOKEN_STRINGS_NDEX + " <= ?";

  // User activity/audit delete statements.
  public static final String SQL_DELETE_ACTIVITY_GIVEN_USER_ID_AND_TYPE =
          "DELETE FROM " + AbstractStorage.ACTIVITY + " " + "WHERE " +
          AbstractStorage.ACTIVITY_USER_ID + " = ? " + "AND " +
          AbstractStorage.ACTIVITY_ACTIVITY + " = ?";
  /**
   * Removes all of one user's transport strings, whatever their index.
   */
  public static final String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " + "WHERE " +
          AbstractStorage.TRANS_STRINGS_USER_ID + " = ?";
  /**
   * Same prefix deletion as for token strings, applied to transport strings.
   */
  public static final String SQL_DELETE_TRANS_STRINGS_GIVEN_USER_ID_AND_INDEX =
          "DELETE FROM " + AbstractStorage.TRANS_STRINGS + " " + "WHERE " +
          AbstractStorage.TRANS_STRINGS_USER_ID + " = ? " + "AND " +
          AbstractStorage.TRANS_STRINGS_NDEX + " <= ?";

  // Transport delete statements.
  public static final String SQL_DELETE_TRANSPORT_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.TRANSPORT + " WHERE " +
          AbstractStorage.TRANSPORT_USER_ID + " = ?";

  // Group membership delete statements.
  public static final String SQL_DELETE_USER_GROUP_GIVEN_USER_ID =
          "DELETE FROM " + AbstractStorage.USER_GROUP + " WHERE " +
          AbstractStorage.USER_GROUP_USER_ID + " = ?";

  // User delete statements.
  public static final String SQL_DELETE_USERS = "DELETE FROM " +
          AbstractStorage.USERS;
  /**
   * Removes every user of one server; their dependent rows follow by cascade.
   */
  public static final String SQL_DELETE_USERS_GIVEN_SERVER_ID =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_SERVER_ID + " = ?";
  /**
   * The case-sensitive deletes match the stored name column.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_CASE_SENSITIVE =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_USER_NAME + " = ?";
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID_CASE_SENSITIVE =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_USER_NAME + " = ?" + " AND " +
          AbstractStorage.USERS_SERVER_ID + " = ?";
  /**
   * These forms match the low-name column instead of the stored name, so the bound value is
   * compared against that copy.
   */
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_LOW_USER_NAME + " = ?";
  public static final String SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID =
          "DELETE FROM " + AbstractStorage.USERS + " WHERE " +
          AbstractStorage.USERS_LOW_USER_NAME + " = ?" + " AND " +
          AbstractStorage.USERS_SERVER_ID + " = ?";

  // Time stamps drop statements.
  public static final String SQL_DROP_TABLE_TIMESTAMPS =
          "DROP TABLE " + AbstractStorage.TIMESTAMPS;

  // Activity insert statements.
  public static final String SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME =
          "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
          AbstractStorage.ACTIVITY_USER_ID + ", " +
          AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + ") " +
          "VALUES (?, ?, ?)";
  
  // Alert insert statements.
  public static final String SQL_INSERT_ALERT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
          "INSERT INTO " + AbstractStorage.ALERT + " (" +
          AbstractStorage.ALERT_USER_ID + ", " +
          AbstractStorage.ALERT_TRANSPORT_ID + ", " +
          AbstractStorage.ALERT_DESTINATION + ") " +
          "VALUES (?, ?, ?)";

  // Attribute insert statements.
  public static final String SQL_INSERT_ATTRIBUTE_USER_ID_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE =
          "INSERT INTO " + AbstractStorage.ATTRIBUTE + " (" +
          AbstractStorage.ATTRIBUTE_USER_ID + ", " +
          AbstractStorage.ATTRIBUTE_ID + "," +
          AbstractStorage.ATTRIBUTE_VALUE + ") " +
          "VALUES (?, ?, ?)";

  // Audit insert statements.
  public static final String SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_ACTIVITY_AND_TIME =
          "INSERT INTO " + AbstractStorage.AUDIT + " (" +
          AbstractStorage.AUDIT_USER_ID + ", " +
          AbstractStorage.AUDIT_USER_NAME + ", " +
          AbstractStorage.AUDIT_ADDRESS + ", " +
          AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
          AbstractStorage.AUDIT_ACTIVITY + ", " +
          AbstractStorage.AUDIT_TIME + ") " +
          "VALUES (?, ?, ?, ?, ?, ?)";

  /**
   * Same audit insert, with the time taken from the database clock by CURRENT_TIMESTAMP, so only
   * five parameters are bound.
   */
  public static final String SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_AND_ACTIVITY =
          "INSERT INTO " + AbstractStorage.AUDIT + " (" +
          AbstractStorage.AUDIT_USER_ID + ", " +
          AbstractStorage.AUDIT_USER_NAME + ", " +
          AbstractStorage.AUDIT_ADDRESS + ", " +
          AbstractStorage.AUDIT_REPOSITORY_NAME + ", " +
          AbstractStorage.AUDIT_ACTIVITY + ", " +
          AbstractStorage.AUDIT_TIME + ") " +
          "VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

  // Group membership insert statements.
  public static final String SQL_INSERT_MEMBERSHIP_USER_ID_AND_GROUP_ID =
          "INSERT INTO " + AbstractStorage.MEMBERSHIP + " (" +
          AbstractStorage.MEMBERSHIP_USER_ID + ", " +
          AbstractStorage.MEMBERSHIP_GROUP_ID + ") " +
          "VALUES (?, ?)";

  // OATH token insert statements.
  public static final String SQL_INSERT_OATH_TOKEN = "INSERT INTO " +
          AbstractStorage.OATH_TOKENS + " (" + AbstractStorage.OATH_TOKEN_SERIAL + ", " +
          AbstractStorage.OATH_TOKEN_SEED + ", " +
          AbstractStorage.OATH_EVENT_COUNT + ", " +
          AbstractStorage.OATH_TOKEN_TYPE + ", " +
          AbstractStorage.OATH_TOKEN_IMPORT_DATE +
          ") VALUES (?, ?, ?, ?, ?)";

  /**
   * Oracle has no generated token id, so the id comes from the shared sequence's NextVal, and the
   * five bound values follow it.
   */
  public static final String SQL_INSERT_OATH_TOKEN_ORACLE =
          "INSERT INTO " + AbstractStorage.OATH_TOKENS +
          " (" + AbstractStorage.OATH_TOKEN_ID + ", " +
          AbstractStorage.OATH_TOKEN_SERIAL + ", " +
          AbstractStorage.OATH_TOKEN_SEED + ", " +
          AbstractStorage.OATH_EVENT_COUNT + ", " +
          AbstractStorage.OATH_TOKEN_TYPE + ", " +
          AbstractStorage.OATH_TOKEN_IMPORT_DATE + ") VALUES (" +
          AbstractStorage.SEQUENCE + ".NextVal, ?, ?, ?, ?, ?)";

  // Cached password insert statements.
	public static final String SQL_INSERT_CACHED_PASSWORD = "INSERT INTO " + AbstractStorage.PASSWORD_CACHE +
			" (" + AbstractStorage.PASSWORD_CACHE_USER_ID + ", " 
				 + AbstractStorage.PASSWORD_CACHE_AGENT_ID + ", " 
				 + AbstractStorage.PASSWORD_CACHE_PASSWORD +
			") VALUES (?, ?, ?)";
	
  // Policy flag insert statements.
  public static final String SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE =
          "INSERT INTO " + AbstractStorage.POLICY_FLAGS + " (" +
          AbstractStorage.POLICY_FLAGS_USER_ID + ", " +
          AbstractStorage.POLICY_FLAGS_TYPE + ", " +
          AbstractStorage.POLICY_FLAGS_VALUE + ") " +
          "VALUES (?, ?, ?)";

  // Server insert statements.
  public static final String SQL_INSERT_SERVER_GIVEN_NAME =
          "INSERT INTO " + AbstractStorage.SERVERS + " (" +
          AbstractStorage.SERVERS_SERVER_NAME + ") " +
          "VALUES (?)";

  /**
   * Oracle server insert: the id comes from the sequence, and only the name is bound.
   */
  public static final String SQL_INSERT_SERVER_GIVEN_NAME_ORACLE10G =
          "INSERT INTO " + AbstractStorage.SERVERS + " (" +
          AbstractStorage.SERVERS_SERVER_ID + ", " +
          AbstractStorage.SERVERS_SERVER_NAME + ") " +
          "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?)";

  // Strings insert statements.
  public static final String SQL_INSERT_TOKEN_STRINGS_USER_ID_STRING_AND_INDEX =
          "INSERT INTO " + AbstractStorage.TOKEN_STRINGS + " (" +
          AbstractStorage.TOKEN_STRINGS_USER_ID + ", " +
          AbstractStorage.TOKEN_STRINGS_STRING + ", " +
          AbstractStorage.TOKEN_STRINGS_NDEX + ") " +
          "VALUES (?, ?, ?)";

  // User activity/audit insert statements.
  public static final String SQL_INSERT_TRANS_STRINGS_USER_ID_STRING_AND_INDEX =
          "INSERT INTO " + AbstractStorage.TRANS_STRINGS + " (" +
          AbstractStorage.TRANS_STRINGS_USER_ID + ", " +
          AbstractStorage.TRANS_STRINGS_STRING + ", " +
          AbstractStorage.TRANS_STRINGS_NDEX + ") " +
          "VALUES (?, ?, ?)";

  // Transport insert statements.
  public static final String SQL_INSERT_TRANSPORT_USER_ID_TRANSPORT_ID_AND_DESTINATION =
          "INSERT INTO " + AbstractStorage.TRANSPORT + " (" +
          AbstractStorage.TRANSPORT_USER_ID + ", " +
          AbstractStorage.TRANSPORT_TRANSPORT_ID + ", " +
          AbstractStorage.TRANSPORT_DESTINATION + ") " +
          "VALUES (?, ?, ?)";

  // User insert statements.
  public static final String SQL_INSERT_USER =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (?, ?, ?, ?)";

  // Group membership insert statements.
  public static final String SQL_INSERT_USER_GROUP_GIVEN_USER_ID_AND_GROUP_NAME =
          "INSERT INTO " + AbstractStorage.USER_GROUP + " (" +
          AbstractStorage.USER_GROUP_USER_ID + ", " +
          AbstractStorage.USER_GROUP_GROUP_NAME + ") " +
          "VALUES (?, ?)";

  // User activity/audit insert statements.
  public static final String SQL_INSERT_USER_ID_AND_ACTIVITY =
          "INSERT INTO " + AbstractStorage.ACTIVITY + " (" +
          AbstractStorage.ACTIVITY_USER_ID + ", " +
          AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + ") " + "VALUES (?, ?, CURRENT_TIMESTAMP)";

  // Field insert statements.
  public static final String SQL_INSERT_USER_ID_IDENTITY_AND_FINGERPRINT =
          "INSERT INTO " + AbstractStorage.IDENTITY + " (" +
          AbstractStorage.IDENTITY_USER_ID + ", " +
          AbstractStorage.IDENTITY_IDENTITY + ", " +
          AbstractStorage.IDENTITY_FINGERPRINT + ") " +
          "VALUES (?, ?, ?)";

  // Field update statemens
  public static final String SQL_UPDATE_FINGERPRINT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.IDENTITY + " " +
          "SET " + AbstractStorage.IDENTITY_FINGERPRINT + " = ? " +
          "WHERE " + AbstractStorage.IDENTITY_USER_ID + " = ?";

  /**
   * Two statements in one string: the insert, then SELECT SCOPE_IDENTITY(), which returns the id
   * generated within the same scope, so running it yields the new user id as a result.
   */
  public static final String SQL_INSERT_USER_MSSQL =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (?, ?, ?, ?); " + "SELECT SCOPE_IDENTITY()";

  /**
   * The id comes from the sequence; SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G can map a row's ROWID
   * back to that id.
   */
  public static final String SQL_INSERT_USER_ORACLE10G =
          "INSERT INTO " + AbstractStorage.USERS + " (" +
          AbstractStorage.USERS_USER_ID + ", " +
          AbstractStorage.USERS_REPOS_NAME + ", " +
          AbstractStorage.USERS_USER_NAME + ", " +
          AbstractStorage.USERS_LOW_USER_NAME + ", " +
          AbstractStorage.USERS_SERVER_ID + ") " +
          "VALUES (" + AbstractStorage.SEQUENCE + ".NextVal, ?, ?, ?, ?)";

  // Fingerprint statements.
  public static final String SQL_INVALIDATE_FINGERPRINTS =
          "UPDATE " + AbstractStorage.IDENTITY + " " +
          "SET " + AbstractStorage.IDENTITY_FINGERPRINT + " = ''";

  // Rename repository statements.
  public static final String SQL_RENAME_REPOSITORY =
          "UPDATE " + AbstractStorage.SERVERS + " " +
          "SET " + AbstractStorage.SERVERS_SERVER_NAME +
          " = ? " + "WHERE " + AbstractStorage.SERVERS_SERVER_NAME + " = ?";

  // Rename group statements.
  public static final String SQL_RENAME_REPOSITORY_GROUP =
          "UPDATE " + AbstractStorage.USER_GROUP + " " +
          "SET " + AbstractStorage.USER_GROUP_GROUP_NAME + " = ? " +
          "WHERE " + AbstractStorage.USER_GROUP_GROUP_NAME + " = ?";

  // Reset lock count.
  public static final String SQL_RESET_USERS_LOCK_COUNT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.USERS + " " +
          "SET " + AbstractStorage.USERS_LOCK_COUNT + " = 0 " +
          "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

  // Reset reset count.
  public static final String SQL_RESET_USERS_RESET_COUNT_GIVEN_USER_ID =
          "UPDATE " + AbstractStorage.USERS + " " +
          "SET " + AbstractStorage.USERS_RESET_COUNT + " = 0 " +
          "WHERE " + AbstractStorage.USERS_USER_ID + " = ?";

  // User select statements.
  public static final String SQL_SELECT_ACTIVE_USERS =
          "SELECT " + AbstractStorage.USERS_USER_NAME + " " +
          "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS +
          " " + "WHERE " + AbstractStorage.USERS + "." +
          AbstractStorage.USERS_USER_ID + " = " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_USER_ID + " " +
          "AND " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_TYPE + " = ? " +
          "AND " + AbstractStorage.POLICY_FLAGS + "." +
          AbstractStorage.POLICY_FLAGS_VALUE + " = ? " +
          "ORDER BY " + AbstractStorage.USERS + "." +
          AbstractStorage.USERS_LOW_USER_NAME;

  public static final String SQL_SELECT_ACTIVE_USERS_GIVEN_SERVER_ID = "";

  // User activity/audit select statements.
  public static final String SQL_SELECT_ACTIVITY_AND_TIME_GIVEN_USER_ID =
          "SELECT " + AbstractStorage.ACTIVITY_ACTIVITY + ", " +
          AbstractStorage.ACTIVITY_TIME + " " +
          "FROM " + AbstractStorage.ACTIVITY +
          " " + "WHERE " + AbstractStorage.ACTIVITY_USER_ID + " = ?";

  /**
   * Reads activity in the same seven-column shape as the audit selects, filling the address and
   * detail positions with the constants '?' and '-', so rows of both kinds can be read by position
   * alike. Joins users and servers to supply the name and repository. Binds the user id, then the
   * activity code.
   */
  public static final String SQL_SELECT_ACTIVITY_BY_USER_AND_TYPE =
          "SELECT " + AbstractStorage.F_ACTIVITY_ACTIVITY +
          ", " + "'?', " + "'-', " + AbstractStorage.F_SERVERS_SERVER_NAME + ", " +
          AbstractStorage.F_ACTIVITY_TIME +
          ", " + AbstractStorage.F_ACTIVITY_USER_ID + ", " +
          AbstractStorage.F_USERS_USER_NAME + " " +
          "FROM " + AbstractStorage.ACTIVITY + " " +
          "JOIN " + AbstractStorage.USERS + " " +
          "ON " + AbstractStorage.F_USERS_USER_ID +
          " = " + AbstractStorage.F_ACTIVITY_USER_ID +
          " " + "JOIN " + AbstractStorage.SERVERS + " " +
          "ON " + AbstractStorage.F_SERVERS_SERVER_ID + " = " + AbstractStorage.F_USERS_SERVER_ID +
          " " + "WHERE " + AbstractStorage.F_ACTIVITY_USER_ID + " =? " +
          " " + "AND " + AbstractStorage.F_ACTIVITY_ACTIVITY + " =?";

  /**
   * Returns at most one row wherever the alert table keys on user id.
   */
  public static final String SQL_SELECT_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
          "SELECT " + AbstractStorage.ALERT_TRANSPORT_ID +
          ", " + AbstractStorage.ALERT_DESTINATION + " " +
          "FROM " + AbstractStorage.ALERT + " " +
          "WHERE " + AbstractStorage.ALERT_USER_ID + " = ?";

	/**
	 * Lists every token with its holder's name; the outer join keeps unassigned tokens, whose user
	 * name column is then NULL.
	 */
	public static final String SQL_SELECT_ALL_OATH_TOKENS = "SELECT "
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + ", "
			+ AbstractStorage.F_USERS_USER_NAME + ", "
			+ AbstractStorage.F_OATH_TOKEN_SEED + ", "
			+ AbstractStorage.F_OATH_EVENT_COUNT + ","
			+ AbstractStorage.F_OATH_TOKEN_TYPE + ", "
			+ AbstractStorage.F_OATH_TOKEN_IMPORT_DATE + ", "
			+ AbstractStorage.F_OATH_TOKEN_ALLOC_DATE + " " + "FROM "
			+ AbstractStorage.OATH_TOKENS + " " + "LEFT OUTER JOIN "
			+ AbstractStorage.USERS + " " + "ON "
			+ AbstractStorage.F_OATH_USER_ID + " = "
			+ AbstractStorage.F_USERS_USER_ID;

	/**
	 * Users holding the OATH right, through an inner join on membership with the OATH code, that
	 * no token row points to. NOT EXISTS ignores tokens whose user id is NULL; NOT IN over that
	 * column would match nothing once any token is unassigned.
	 */
	public static final String SQL_SELECT_ALL_NOT_ASSIGNED_OATH_USERS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " FROM "
			+ AbstractStorage.USERS + " U INNER JOIN "
			+ AbstractStorage.MEMBERSHIP + " R8 ON U."
			+ AbstractStorage.USERS_USER_ID + "=R8."
			+ AbstractStorage.MEMBERSHIP_USER_ID + " AND R8."
			+ AbstractStorage.MEMBERSHIP_GROUP_ID + "="
			+ UserRight.OATH.getCode() + " WHERE NOT EXISTS (SELECT "
			+ AbstractStorage.OATH_USER_ID + " FROM "
			+ AbstractStorage.OATH_TOKENS + " O WHERE O."
			+ AbstractStorage.OATH_USER_ID + "= U."
			+ AbstractStorage.USERS_USER_ID + " )";

	/**
	 * A token is unassigned exactly when its user id is NULL, which is the state the UNSET
	 * statements below leave it in.
	 */
	public static final String SQL_SELECT_ALL_NOT_ASSIGNED_OATH_TOKENS = "SELECT "
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + " FROM "
			+ AbstractStorage.OATH_TOKENS + " WHERE "
			+ AbstractStorage.F_OATH_USER_ID + " IS NULL";

	/**
	 * Every user with the OATH right alongside their tokens. The outer join gives one row per
	 * token, or a single row with NULL serial and count for a user who holds none.
	 */
	public static final String SQL_SELECT_ALL_OATH_USERS = "SELECT "
			+ AbstractStorage.F_USERS_USER_NAME + " ,"
			+ AbstractStorage.F_OATH_TOKEN_SERIAL + " ,"
			+ AbstractStorage.F_OATH_EVENT_COUNT + " FROM "
			+ AbstractStorage.USERS + " INNER JOIN "
			+ AbstractStorage.MEMBERSHIP + " R8 ON ("
			+ AbstractStorage.F_USERS_USER_ID + "=R8."
			+ AbstractStorage.MEMBERSHIP_USER_ID + " AND R8."
			+ AbstractStorage.MEMBERSHIP_GROUP_ID + "="
			+ UserRight.OATH.getCode() + ")" + " LEFT OUTER JOIN "
			+ AbstractStorage.OATH_TOKENS + " ON "
			+ AbstractStorage.F_USERS_USER_ID + "="
			+ AbstractStorage.F_OATH_USER_ID;

	/**
	 * Users of the bound server with no identity, or an empty one, who have at least one group row
	 * and one attribute with a non-empty value. The inner joins to user group and attribute repeat
	 * a user once per combination of those rows, so a name can appear several times.
	 */
	public static final String SQL_SELECT_UNPROVISIONED_USERS = "SELECT "
			+ AbstractStorage.F_USERS_USER_NAME + " FROM "
			+ AbstractStorage.USERS + " " + "LEFT OUTER JOIN "
			+ AbstractStorage.IDENTITY + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_IDENTITY_USER_ID + " " + "JOIN "
			+ AbstractStorage.MEMBERSHIP + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_MEMBERSHIP_USER_ID + " AND "
			+ AbstractStorage.F_MEMBERSHIP_GROUP_ID + " = "
			+ Integer.toString(UserRight.SWIVLET.ordinal()) + " " + "JOIN "
			+ AbstractStorage.USER_GROUP + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_USER_GROUP_USER_ID + " " + "JOIN "
			+ AbstractStorage.ATTRIBUTE + " ON "
			+ AbstractStorage.F_USERS_USER_ID + " = "
			+ AbstractStorage.F_ATTRIBUTE_USER_ID + " " + "WHERE "
			+ AbstractStorage.USERS_SERVER_ID + " = ?" + " AND ("
			+ AbstractStorage.F_IDENTITY_IDENTITY + " IS NULL OR "
			+ AbstractStorage.F_IDENTITY_IDENTITY + " = '')"
			+ " AND "
			+ AbstractStorage.F_ATTRIBUTE_VALUE
			+ " IS NOT NULL AND "
			+ AbstractStorage.F_ATTRIBUTE_VALUE + " <> ''";

	/**
	 * Binds the user id, then the agent id.
	 */
	public static final String SQL_SELECT_CACHED_PASSWORD = "SELECT "
			+ AbstractStorage.PASSWORD_CACHE_PASSWORD + " FROM "
			+ AbstractStorage.PASSWORD_CACHE + " "
			+ "WHERE "
			+ AbstractStorage.PASSWORD_CACHE_USER_ID
			+ " = ? AND "
			+ AbstractStorage.PASSWORD_CACHE_AGENT_ID + " = ?";

	/**
	 * Returns every attribute row of one user, as id and value pairs.
	 */
	public static final String SQL_SELECT_ATTRIBUTES_FOR_USER = "SELECT "
			+ AbstractStorage.ATTRIBUTE_ID + ", "
			+ AbstractStorage.ATTRIBUTE_VALUE + " " + "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE " + AbstractStorage.ATTRIBUTE_USER_ID + " = ?";

	/**
	 * Looks up one attribute by the user's low name and the attribute id, bound in that order.
	 */
	public static final String SQL_SELECT_ATTRIBUTE_VALUE_GIVEN_USER_NAME_AND_ATTRIBUTE_ID = "SELECT A." + AbstractStorage.ATTRIBUTE_VALUE +
			" FROM "+AbstractStorage.ATTRIBUTE+" A" +
			" INNER JOIN "+AbstractStorage.USERS+" U" +
			" ON A."+AbstractStorage.ATTRIBUTE_USER_ID+" = U."+AbstractStorage.USERS_USER_ID+
			" WHERE U."+AbstractStorage.USERS_LOW_USER_NAME+" = ? AND A."+AbstractStorage.ATTRIBUTE_ID+" = ?";

	/**
	 * Lower-cases the stored value before comparing, so the bound value must already be lower
	 * case: "alice" matches a stored "Alice", while "Alice" matches nothing.
	 */
	public static final String SQL_SELECT_USERID_AND_ATTRIBUTE_ID_GIVEN_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ ", "
			+ AbstractStorage.ATTRIBUTE_ID
			+ " "
			+ "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE LOWER("
			+ AbstractStorage.ATTRIBUTE_VALUE
			+ ") = ?";

	/**
	 * Compares both columns without LOWER, so matching follows the columns' collation. Binds the
	 * attribute id, then the value.
	 */
	public static final String SQL_SELECT_USERID_GIVEN_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ " "
			+ "FROM "
			+ AbstractStorage.ATTRIBUTE
			+ " "
			+ "WHERE "
			+ AbstractStorage.ATTRIBUTE_ID
			+ " =? "
			+ "AND "
			+ AbstractStorage.ATTRIBUTE_VALUE + " = ?";

	/**
	 * Both the attribute id and the value are lower-cased in the database, so both bound values
	 * must be lower case to match.
	 */
	public static final String SQL_SELECT_USERNAME_GIVEN_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE = "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " JOIN "
			+ AbstractStorage.ATTRIBUTE
			+ " ON  "
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_USER_ID
			+ " = "
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_USER_ID
			+ " "
			+ "WHERE LOWER("
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_ID
			+ ") = ? "
			+ "AND LOWER("
			+ AbstractStorage.ATTRIBUTE
			+ "."
			+ AbstractStorage.ATTRIBUTE_VALUE + ") = ?";

	/**
	 * Select audit records given a userId and Audit type.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_AND_TYPE = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY + ", "
			+ AbstractStorage.AUDIT_ADDRESS + ", "
			+ AbstractStorage.AUDIT_DETAIL + ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME + ", "
			+ AbstractStorage.AUDIT_TIME + ", "
			+ AbstractStorage.AUDIT_USER_ID + ", "
			+ AbstractStorage.AUDIT_USER_NAME + " " + "FROM "
			+ AbstractStorage.AUDIT + " " + "WHERE "
			+ AbstractStorage.AUDIT_USER_ID + " =? " + " AND "
			+ AbstractStorage.AUDIT_ACTIVITY + " =? " + "ORDER BY "
			+ AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * LIMIT after the DESC ordering keeps the newest rows. Binds the user id, the activity code,
	 * then the row count.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY + ", "
			+ AbstractStorage.AUDIT_ADDRESS + ", "
			+ AbstractStorage.AUDIT_DETAIL + ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME + ", "
			+ AbstractStorage.AUDIT_TIME + ", "
			+ AbstractStorage.AUDIT_USER_ID + ", "
			+ AbstractStorage.AUDIT_USER_NAME + " " + "FROM "
			+ AbstractStorage.AUDIT + " " + "WHERE "
			+ AbstractStorage.AUDIT_USER_ID + " =? " + " AND "
			+ AbstractStorage.AUDIT_ACTIVITY + " =? " + "ORDER BY "
			+ AbstractStorage.AUDIT_TIME + " DESC LIMIT ?";

	/**
	 * TOP (?) comes first in the text, so the row count is the first parameter, before the user id
	 * and the activity code, the reverse of the LIMIT form's order.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL = "SELECT TOP (?) "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY " + AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * The %d slot takes the row count through String.format, leaving only the user id and activity
	 * code as parameters.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_MSSQL2000 = "SELECT TOP %d "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY " + AbstractStorage.AUDIT_TIME + " DESC";

	/**
	 * Oracle numbers rows with ROWNUM before ORDER BY is applied, so a single query cannot take
	 * the newest rows. The inner query sorts by time, newest first, and the outer WHERE ROWNUM <=
	 * ? keeps the leading rows of that order. Binds the user id, the activity code, then the
	 * count.
	 */
	public static final String SQL_SELECT_AUDIT_BY_USER_TYPE_AND_COUNT_ORACLE = "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM (" // Oracle wrapper for getting the most recent x events.
			+ "SELECT "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ ", "
			+ AbstractStorage.AUDIT_ADDRESS
			+ ", "
			+ AbstractStorage.AUDIT_DETAIL
			+ ", "
			+ AbstractStorage.AUDIT_REPOSITORY_NAME
			+ ", "
			+ AbstractStorage.AUDIT_TIME
			+ ", "
			+ AbstractStorage.AUDIT_USER_ID
			+ ", "
			+ AbstractStorage.AUDIT_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.AUDIT
			+ " "
			+ "WHERE "
			+ AbstractStorage.AUDIT_USER_ID
			+ " =? "
			+ " AND "
			+ AbstractStorage.AUDIT_ACTIVITY
			+ " =? "
			+ "ORDER BY "
			+ AbstractStorage.AUDIT_TIME
			+ " DESC" + ") " + "WHERE ROWNUM <= ?";

	/**
	 * Select disabled users, given a policy flag type and value, ordered by
	 * lower-case user name.
	 */
	public static final String SQL_SELECT_DISABLED_USERS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " " + "FROM "
			+ AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS
			+ " " + "WHERE " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_USER_ID + " = "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID + " " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = ? " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_VALUE + " = ? "
			+ "ORDER BY " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_LOW_USER_NAME;

	/**
	 * Select disabled users, given a policy flag type and value, restricted to
	 * one server id.
	 */
	public static final String SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID = "SELECT "
			+ AbstractStorage.USERS_USER_NAME + " " + "FROM "
			+ AbstractStorage.USERS + ", " + AbstractStorage.POLICY_FLAGS
			+ " " + "WHERE " + AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_USER_ID + " = "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID + " " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = ? " + "AND "
			+ AbstractStorage.POLICY_FLAGS + "."
			+ AbstractStorage.POLICY_FLAGS_VALUE + " = ? " + "AND "
			+ AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_SERVER_ID + " = ? " + "ORDER BY "
			+ AbstractStorage.USERS + "."
			+ AbstractStorage.USERS_LOW_USER_NAME;

	/**
	 * A1 and A2 are the user's rows for the two bound activity codes; P is the locked flag and PX
	 * the never-expires flag, and users with either set are left out. A user qualifies when
	 * neither activity is recorded, or when A1 is the later one (or A2 is missing) and A1 is at or
	 * before the bound cutoff. Binds the A1 code, the A2 code, then the cutoff. With A1 on day 3
	 * and A2 on day 10, A2 is later, so that user is never listed.
	 */
	public static final String SQL_SELECT_EXPIRED_USERS = ""
			+ "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " U"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.ACTIVITY
			+ " A1 ON "
			+ "A1."
			+ AbstractStorage.ACTIVITY_USER_ID
			+ " = "
			+ "U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND "
			+ "A1."
			+ AbstractStorage.ACTIVITY_ACTIVITY
			+ " = ?"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.ACTIVITY
			+ " A2 ON "
			+ "A2."
			+ AbstractStorage.ACTIVITY_USER_ID
			+ " = "
			+ "U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND "
			+ "A2."
			+ AbstractStorage.ACTIVITY_ACTIVITY
			+ " = ?"
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " P ON P."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " = U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND P."
			+ AbstractStorage.POLICY_FLAGS_TYPE + " = " + PolicyFlag.LOCKED.getCode()
			+ " LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " PX ON PX."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " = U."
			+ AbstractStorage.USERS_USER_ID
			+ " AND PX."
			+ AbstractStorage.POLICY_FLAGS_TYPE
			+ " = "
			+ PolicyFlag.PIN_NEVER_EXPIRES.getCode()
			+ " WHERE (P."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " IS NULL OR P."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = 0)"
			+ " AND (PX."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " IS NULL OR PX."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = 0)"
			+ " AND "
			+ "((A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL AND A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL) OR "
			+ "((A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ " IS NULL OR A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " > A2."
			+ AbstractStorage.ACTIVITY_TIME
			+ ")"
			+ " AND A1."
			+ AbstractStorage.ACTIVITY_TIME
			+ " <= ?" + "))";

	/**
	 * Return the group name for the group membership a user belongs to.
	 */
	public static final String SQL_SELECT_GROUP_NAME_GIVEN_USER_ID = "SELECT "
			+ AbstractStorage.USER_GROUP_GROUP_NAME + " " + "FROM "
			+ AbstractStorage.USER_GROUP + " " + "WHERE "
			+ AbstractStorage.USER_GROUP_USER_ID + " = ?";

	/**
	 * Return the Identity for a user.
	 */
	public static final String SQL_SELECT_IDENTITY_GIVEN_USER_ID = "SELECT "
			+ AbstractStorage.IDENTITY_IDENTITY + " " + "FROM "
			+ AbstractStorage.IDENTITY + " " + "WHERE "
			+ AbstractStorage.IDENTITY_USER_ID + " = ?";

	/**
	 * Users locked either by the bound flag type and value or by a lock count at or above the
	 * bound threshold; binds type, value, then threshold. A user with no flag rows still gets one
	 * joined row, with NULL flag columns, which is how the lock-count branch reaches users who
	 * have no flags.
	 */
	public static final String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS = "SELECT "
			+ AbstractStorage.USERS_USER_NAME
			+ " "
			+ "FROM "
			+ AbstractStorage.USERS
			+ " "
			+ "LEFT OUTER JOIN "
			+ AbstractStorage.POLICY_FLAGS
			+ " "
			+ "ON "
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_USER_ID
			+ " = "
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_USER_ID
			+ " "
			+ "WHERE ("
			+ "("
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_TYPE
			+ " = ? "
			+ "AND "
			+ AbstractStorage.POLICY_FLAGS
			+ "."
			+ AbstractStorage.POLICY_FLAGS_VALUE
			+ " = ?"
			+ ") "
			+ "OR ("
			+ AbstractStorage.USERS
			+ "."
			+ AbstractStorage.USERS_LOCK_COUNT
			+ " >= ?"
			+ ")"
			+ ") "
			+ "ORDER BY " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME;


    // Ordered set of user names for a given server_id that either hold the
    // given policy flag or whose lock count has reached the given threshold.

    public static final String SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE ((" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "OR (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOCK_COUNT
                    + " >= ?)) " + "AND (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;

    // Ordered set of user names that hold the given policy flag, without
    // looking at the lock count.

    public static final String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE (" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;

    // Ordered set of user names for a given server_id that hold the given
    // policy flag, without looking at the lock count.


    public static final String SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.USERS_USER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.POLICY_FLAGS
                    + " ON " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " = " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " " + "WHERE (" + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_TYPE
                    + " = ? AND " + AbstractStorage.POLICY_FLAGS
                    + "." + AbstractStorage.POLICY_FLAGS_VALUE
                    + " = ?) " + "AND (" + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ?) " + "ORDER BY " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME;


    /**
     * Returns every right the user holds, as the group codes stored in membership.
     */
    public static final String SQL_SELECT_MEMBERSHIP_GROUP_ID_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.MEMBERSHIP_GROUP_ID
                    + " " + "FROM " + AbstractStorage.MEMBERSHIP
                    + " " + "WHERE " + AbstractStorage.MEMBERSHIP_USER_ID
                    + " = ?";

    /**
     * Returns every index for the user in ascending order, so the smallest is the first row.
     */
    public static final String SQL_SELECT_MIN_TOKEN_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TOKEN_STRINGS_NDEX
                    + " " + "FROM " + AbstractStorage.TOKEN_STRINGS
                    + " " + "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID
                    + " = ? ORDER BY " + AbstractStorage.TOKEN_STRINGS_NDEX;

    /**
     * Same ascending index listing for transport strings.
     */
    public static final String SQL_SELECT_MIN_TRANS_STRINGS_INDEX_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TRANS_STRINGS_NDEX
                    + " " + "FROM " + AbstractStorage.TRANS_STRINGS
                    + " " + "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID
                    + " = ? ORDER BY " + AbstractStorage.TRANS_STRINGS_NDEX;

    public static final String SQL_SELECT_OATH_TOKEN_COUNT =
            "SELECT COUNT(*) FROM " + AbstractStorage.OATH_TOKENS;

    /**
     * The outer join keeps a token whose user id is NULL and returns it with a NULL user name.
     */
    public static final String SQL_SELECT_OATH_TOKEN_FROM_SERIAL =
            "SELECT "
                    + AbstractStorage.F_OATH_TOKEN_SERIAL
                    + ", "
                    + AbstractStorage.F_USERS_USER_NAME
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_SEED
                    + ", "
                    + AbstractStorage.F_OATH_EVENT_COUNT
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_TYPE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_IMPORT_DATE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_ALLOC_DATE
                    + " " + "FROM " + AbstractStorage.OATH_TOKENS
                    + " " + "LEFT OUTER JOIN " + AbstractStorage.USERS
                    + " " + "ON " + AbstractStorage.F_OATH_USER_ID
                    + " = " + AbstractStorage.F_USERS_USER_ID
                    + " " + "WHERE " + AbstractStorage.F_OATH_TOKEN_SERIAL + " = ?";

    /**
     * Inner join, so only tokens assigned to a user can match; the comparison is against the
     * stored name, case and all.
     */
    public static final String SQL_SELECT_OATH_TOKEN_FOR_USER_NAME =
            "SELECT "
                    + AbstractStorage.F_OATH_TOKEN_SERIAL
                    + ", "
                    + AbstractStorage.F_USERS_USER_NAME
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_SEED
                    + ", "
                    + AbstractStorage.F_OATH_EVENT_COUNT
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_TYPE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_IMPORT_DATE
                    + ", "
                    + AbstractStorage.F_OATH_TOKEN_ALLOC_DATE
                    + " " + "FROM " + AbstractStorage.OATH_TOKENS
                    + " " + "JOIN " + AbstractStorage.USERS
                    + " ON " + AbstractStorage.F_OATH_USER_ID
                    + " = " + AbstractStorage.F_USERS_USER_ID
                    + " " + "WHERE " + AbstractStorage.F_USERS_USER_NAME + " = ?";

    /**
     * Returns each flag row of the user as a value and type pair; a flag the user has no row for
     * is simply absent.
     */
    public static final String SQL_SELECT_POLICY_FLAGS_VALUE_AND_TYPE_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.POLICY_FLAGS_VALUE
                    + ", " + AbstractStorage.POLICY_FLAGS_TYPE
                    + " " + "FROM " + AbstractStorage.POLICY_FLAGS
                    + " " + "WHERE " + AbstractStorage.POLICY_FLAGS_USER_ID
                    + " = ?";


    public static final String SQL_SELECT_SERVER_ID_AND_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID + ", " + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.SERVERS;

    /**
     * The server name column is UNIQUE, so this returns at most one id.
     */
    public static final String SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME =
            "SELECT " + AbstractStorage.SERVERS_SERVER_ID
                    + " " + "FROM " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.SERVERS_SERVER_NAME
                    + " = ?";

    public static final String SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID =
            "SELECT " + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.SERVERS_SERVER_ID
                    + " = ?";


    /**
     * Reads the timestamps table, which SQL_DROP_TABLE_TIMESTAMPS removes; any read must come
     * before that drop, after which the table no longer exists.
     */
    public static final String SQL_SELECT_TIMESTAMPS =
            "SELECT " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_USER_ID
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TYPE
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TIME
                    + " " + "FROM " + AbstractStorage.TIMESTAMPS;

    /**
     * Binds the user id, then the exact index.
     */
    public static final String SQL_SELECT_TOKEN_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TOKEN_STRINGS_STRING
                    + " " + "FROM " + AbstractStorage.TOKEN_STRINGS
                    + " " + "WHERE " + AbstractStorage.TOKEN_STRINGS_USER_ID
                    + " = ? " + "AND " + AbstractStorage.TOKEN_STRINGS_NDEX
                    + " = ?";

    public static final String SQL_SELECT_TRANS_STRINGS_STRING_GIVEN_USER_ID_AND_INDEX =
            "SELECT " + AbstractStorage.TRANS_STRINGS_STRING
                    + " " + "FROM " + AbstractStorage.TRANS_STRINGS
                    + " " + "WHERE " + AbstractStorage.TRANS_STRINGS_USER_ID
                    + " = ? " + "AND " + AbstractStorage.TRANS_STRINGS_NDEX
                    + " = ?";

    /**
     * Returns at most one row wherever transport keys on user id.
     */
    public static final String SQL_SELECT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID =
            "SELECT " + AbstractStorage.TRANSPORT_TRANSPORT_ID
                    + ", " + AbstractStorage.TRANSPORT_DESTINATION
                    + " " + "FROM " + AbstractStorage.TRANSPORT
                    + " " + "WHERE " + AbstractStorage.TRANSPORT_USER_ID + " = ?";

    /**
     * Comma joins of users, servers and activity, with the join conditions in WHERE. A user with
     * no row for the bound activity type is missing from the result rather than returned with a
     * NULL time. Binds the stored name, the server id, then the activity code.
     */
    public static final String SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_TIME
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.SERVERS
                    + ", " + AbstractStorage.ACTIVITY
                    + " " + "WHERE " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + " = ? " + "AND " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ? " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_ACTIVITY
                    + " = ?";


    /**
     * Same lookup on the low-name column.
     */
    public static final String SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_TIME
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.SERVERS
                    + ", " + AbstractStorage.ACTIVITY
                    + " " + "WHERE " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_LOW_USER_NAME
                    + " = ? " + "AND " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " = ? " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID
                    + " " + "AND " + AbstractStorage.ACTIVITY
                    + "." + AbstractStorage.ACTIVITY_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID + " " + "AND "
                    + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY + " = ?";


    /**
     * No server filter, but names are UNIQUE across the users table, so at most one user matches,
     * and the activity key limits that user to one row where it is enforced.
     */
    public static final String SQL_SELECT_USER_DETAILS_HONOURING_CASE = "SELECT "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + ", "
            + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " "
            + "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", "
            + AbstractStorage.ACTIVITY + " "
            + "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME
            + " = ? " + "AND " + AbstractStorage.SERVERS + "."
            + AbstractStorage.SERVERS_SERVER_ID + " = "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " + "AND "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID
            + " = " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " "
            + "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY
            + " = ?";


    /**
     * Same as above, matching on the low-name column.
     */
    public static final String SQL_SELECT_USER_DETAILS_IGNORING_CASE = "SELECT "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_NAME + ", "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_TIME + ", "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID  + ", "
            + AbstractStorage.SERVERS + "." + AbstractStorage.SERVERS_SERVER_NAME + " "
            + "FROM " + AbstractStorage.USERS + ", " + AbstractStorage.SERVERS + ", "
            + AbstractStorage.ACTIVITY + " "
            + "WHERE " + AbstractStorage.USERS + "." + AbstractStorage.USERS_LOW_USER_NAME
            + " = ? " + "AND " + AbstractStorage.SERVERS + "."
            + AbstractStorage.SERVERS_SERVER_ID + " = "
            + AbstractStorage.USERS + "." + AbstractStorage.USERS_SERVER_ID + " " + "AND "
            + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_USER_ID
            + " = " + AbstractStorage.USERS + "." + AbstractStorage.USERS_USER_ID + " "
            + "AND " + AbstractStorage.ACTIVITY + "." + AbstractStorage.ACTIVITY_ACTIVITY
            + " = ?";


    /**
     * Each user with every timestamp row recorded for them and their server name; users with no
     * timestamp rows are left out.
     */
    public static final String SQL_SELECT_USER_DETAILS_WITH_TIMESTAMPS =
            "SELECT " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + ", " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_NAME
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TYPE
                    + ", " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_TIME
                    + ", " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_NAME
                    + " " + "FROM " + AbstractStorage.USERS
                    + ", " + AbstractStorage.TIMESTAMPS
                    + ", " + AbstractStorage.SERVERS
                    + " " + "WHERE " + AbstractStorage.TIMESTAMPS
                    + "." + AbstractStorage.TIMESTAMPS_USER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_USER_ID
                    + " " + "AND " + AbstractStorage.SERVERS
                    + "." + AbstractStorage.SERVERS_SERVER_ID
                    + " = " + AbstractStorage.USERS
                    + "." + AbstractStorage.USERS_SERVER_ID;

    /**
     * Maps an Oracle ROWID back to the user id.
     */
    public static final String SQL_SELECT_USER_ID_GIVEN_ROWID_ORACLE10G =
            "SELECT " + AbstractStorage.USERS_USER_ID
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "WHERE ROWID = ?";

    /**
     * Existence test for one (user, group) pair: any returned row means membership. Binds the user
     * id, then the group name.
     */
    public static final String SQL_SELECT_USER_ID_GIVEN_USER_ID_AND_GROUP_NAME =
            "SELECT " + AbstractStorage.USER_GROUP_USER_ID
                    + " " + "FROM " + AbstractStorage.USER_GROUP
                    + " " + "WHERE " + AbstractStorage.USER_GROUP_USER_ID
                    + " = ? " + "AND " + AbstractStorage.USER_GROUP_GROUP_NAME
                    + " = ?";

    public static final String SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME =
            "SELECT " + AbstractStorage.USERS_USER_ID
                    + " " + "FROM " + AbstractStorage.USERS
                    + " " + "WHERE " + AbstractStorage.USERS_USER_NAME
                    + " = ?";


    // Select Strings *********************************************************/
    public static final String SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME
        = "SELECT " + USERS_USER_ID + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " = ?";
    public static final String SQL_SELECT_USER_NAME_GIVEN_USER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Finds the user holding an identity, along with that identity's fingerprint. The identity
     * column is UNIQUE, so there is at most one row.
     */
    public static final String SQL_SELECT_USER_NAME_AND_FINGERPRINT_GIVEN_UNIQUE
        = "SELECT " + USERS + "." + USERS_USER_NAME
            + ", "  + IDENTITY + "." + IDENTITY_FINGERPRINT + " "
        + "FROM " + USERS + ", " + IDENTITY + " "
            + "WHERE " + IDENTITY + "." + IDENTITY_IDENTITY  + " = ? "
            + "AND "   + USERS    + "." + USERS_USER_ID       + " = "
                + IDENTITY + "." + IDENTITY_USER_ID;
    /**
     * Several users can share one destination, so more than one name can come back, ordered by low
     * name.
     */
    public static final String SQL_SELECT_USERNAME_BY_DEST
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + TRANSPORT + " "
                + "WHERE " + USERS     + "." + USERS_USER_ID
                    + " = " + TRANSPORT + "." + TRANSPORT_USER_ID + " "
                + "AND "   + TRANSPORT + "." + TRANSPORT_DESTINATION + " = ? "
                + "ORDER BY " + USERS + "." + USERS_LOW_USER_NAME;
    /**
     * Users holding one membership group id, bound as a number, the same codes that the R1 to R8
     * joins test.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID
        = "SELECT " + USERS       + "." + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + MEMBERSHIP + " "
                + "WHERE " + MEMBERSHIP + "." + MEMBERSHIP_USER_ID + " = "
                    + USERS     + "." + USERS_USER_ID + " "
                + "AND " + MEMBERSHIP + "." + MEMBERSHIP_GROUP_ID  + " = ?";
    /**
     * Binds the group id, then the server id.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID
        = "SELECT " + USERS      + "." + USERS_USER_NAME + " "
        + "FROM " + USERS
            + ", " + MEMBERSHIP + " "
                + "WHERE " + MEMBERSHIP + "." + MEMBERSHIP_USER_ID + " = "
                    + USERS     + "." + USERS_USER_ID + " "
                + "AND " + MEMBERSHIP + "." + MEMBERSHIP_GROUP_ID  + " = ? "
                + "AND " + USERS_SERVER_ID + " = ?";
    /**
     * Pattern match on the low-name column; the caller supplies the wildcards.
     */
    public static final String SQL_SELECT_USER_NAME_GIVEN_PATTERN
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " LIKE ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_LOW_USER_NAME + " LIKE ? "
            + "AND "   + USERS_SERVER_ID     + " = ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USER_NAME_GIVEN_SERVER_ID
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_SERVER_ID + " = ? "
            + "ORDER BY " + USERS_LOW_USER_NAME;
    /**
     * Keeps activity rows whose activity code is at most the bound value and returns each with its
     * time, so a user appears once per matching code, ordered by stored name.
     */
    public static final String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS
        = "SELECT " + USERS    + "." + USERS_USER_NAME
            + ", " + ACTIVITY + "." + ACTIVITY_ACTIVITY
            + ", " + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + ACTIVITY + " "
                + "WHERE " + ACTIVITY + "." + ACTIVITY_USER_ID
                    + " = " + USERS    + "." + USERS_USER_ID + " "
                + "AND "   + ACTIVITY + "." + ACTIVITY_ACTIVITY + " <= ? "
                + "ORDER BY " + USERS + "." + USERS_USER_NAME;
    /**
     * Binds the activity code bound first, then the server id.
     */
    public static final String SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID
        = "SELECT " + USERS    + "." + USERS_USER_NAME
            + ", " + ACTIVITY + "." + ACTIVITY_ACTIVITY
            + ", " + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + ACTIVITY + " "
                + "WHERE " + ACTIVITY + "." + ACTIVITY_USER_ID + " = "
                    + USERS    + "." + USERS_USER_ID + " "
                + "AND " + ACTIVITY + "."  + ACTIVITY_ACTIVITY    + " <= ? "
                + "AND " + USERS    + "."  + USERS_SERVER_ID   + " = ? "
                + "ORDER BY " + USERS + "." + USERS_USER_NAME;
    public static final String SQL_SELECT_USERS
        = "SELECT " + USERS_USER_NAME + " "
        + "FROM " + USERS + " "
        + "ORDER BY " + USERS_LOW_USER_NAME;
    public static final String SQL_SELECT_USERS_CREDENTIALS_GIVEN_USER_ID
        = "SELECT " + USERS_CREDENTIALS + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    public static final String SQL_SELECT_USERS_LOCK_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_LOCK_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    public static final String SQL_SELECT_USERS_MSG_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_MSG_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Users whose latest PIN event falls inside a bound window. The CASE takes the later of the
     * CHANGE_PIN time (A1) and the PIN_RESET time (A2), uses whichever exists when one is NULL,
     * and is NULL when both are. BETWEEN includes both ends, and a NULL never satisfies it, so
     * users with neither event are left out, as are users with never-expires set. With a change on
     * day 3, a reset on day 10 and a window from day 5 to day 12, CASE gives day 10, so the user
     * is listed.
     */
    public static final String SQL_SELECT_USERS_PENDING_EXPIRY
        = "SELECT "                     + USERS_USER_NAME
        + " FROM "                      + USERS + " U"
        + " LEFT OUTER JOIN "           + ACTIVITY + " A1"
            + " ON A1." + ACTIVITY_USER_ID     + " = U." + USERS_USER_ID
            + " AND A1." + ACTIVITY_ACTIVITY   + " = " + Activity.CHANGE_PIN.getCode()
        + " LEFT OUTER JOIN "           + ACTIVITY + " A2"
            + " ON A2." + ACTIVITY_USER_ID     + " = U." + USERS_USER_ID
            + " AND A2." + ACTIVITY_ACTIVITY   + " = " + Activity.PIN_RESET.getCode()
        + " LEFT OUTER JOIN "           + POLICY_FLAGS + " PX"
            + " ON PX." + POLICY_FLAGS_USER_ID  + " = U." + USERS_USER_ID
            + " AND PX." + POLICY_FLAGS_TYPE    + " = " + PolicyFlag.PIN_NEVER_EXPIRES.getCode()
        + " WHERE (PX." + POLICY_FLAGS_VALUE + " IS NULL"
            + " OR PX." + POLICY_FLAGS_VALUE + " = 0)"
        + " AND (CASE"
            + " WHEN A1." + ACTIVITY_TIME
                + " IS NULL THEN A2." + ACTIVITY_TIME
            + " WHEN A2." + ACTIVITY_TIME
                + " IS NULL THEN A1." + ACTIVITY_TIME
            + " WHEN A2." + ACTIVITY_TIME
                + " > A1." + ACTIVITY_TIME + " THEN A2." + ACTIVITY_TIME
            + " ELSE A1." + ACTIVITY_TIME
            + " END) BETWEEN ? AND ?";
    public static final String SQL_SELECT_USERS_REPOS_NAME_GIVEN_USER_ID
        = "SELECT " + USERS_REPOS_NAME + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Lists each user with their repository and their ACCOUNT_CREATED time; the inner joins drop
     * any user without that activity row.
     */
    public static final String SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME
        = "SELECT " + USERS + "." + USERS_REPOS_NAME
            + ", "  + USERS + "." + USERS_USER_NAME
            + ", "  + USERS + "." + USERS_SERVER_ID
            + ", "  + SERVERS + "." + SERVERS_SERVER_NAME
            + ", "  + ACTIVITY + "." + ACTIVITY_TIME + " "
        + "FROM " + USERS
            + ", " + SERVERS
            + ", " + ACTIVITY + " "
                + "WHERE " + USERS   + "." + USERS_SERVER_ID
                    + " = " + SERVERS + "." + SERVERS_SERVER_ID + " "
                + "AND "   + USERS    + "." + USERS_USER_ID
                    + " = " + ACTIVITY + "." + ACTIVITY_USER_ID + " "
                + "AND "   + ACTIVITY + "." + ACTIVITY_ACTIVITY
                    + " = " + Activity.ACCOUNT_CREATED.getCode();
    public static final String SQL_SELECT_USERS_RESET_COUNT_GIVEN_USER_ID
        = "SELECT " + USERS_RESET_COUNT + " "
        + "FROM " + USERS + " "
            + "WHERE " + USERS_USER_ID + " = ?";
    /**
     * Reads the version row; an empty version table gives an empty result.
     */
    public static final String SQL_SELECT_VERSION
        = "SELECT " + VERSION_VERSION + " "
        + "FROM " + VERSION;
    // Set Strings ************************************************************/
    public static final String SQL_SET_FINGERPRINT_GIVEN_USER_ID
        = "UPDATE " + IDENTITY + " "
        + "SET " + IDENTITY_FINGERPRINT + " = ? "
            + "WHERE " + IDENTITY_USER_ID + " = ?";
    /**
     * Inserts the fixed version literal as a new row; running it a second time adds a second row,
     * so an existing row is changed with SQL_UPDATE_VERSION instead.
     */
    public static final String SQL_SET_VERSION
        = "INSERT INTO " + VERSION + " "
        + "VALUES (" + 31140 + ")";
    // Update Strings *********************************************************/
    public static final String SQL_UPDATE_USERS_LOCK_COUNT_GIVEN_USER_ID
        = "UPDATE " + USERS + " "
            + "SET " + USERS_LOCK_COUNT + " = "
                + USERS_LOCK_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ? "
            + "AND " + USERS_LOCK_COUNT + " <= "
                + Short.MAX_VALUE;
    /**
     * The SET parameter comes first: binds the time, then the user id, then the activity code.
     */
    public static final String SQL_UPDATE_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME
        = "UPDATE " + ACTIVITY            + " "
        + "SET " + ACTIVITY_TIME          + " = ? "
            + "WHERE " + ACTIVITY_USER_ID + " = ? "
            + "AND "   + ACTIVITY_ACTIVITY + " = ?";
    /**
     * Binds the value, then the user id, then the attribute id.
     */
    public static final String SQL_UPDATE_ATTRIBUTE_VALUE
        = "UPDATE " + ATTRIBUTE                + " "
            + "SET " + ATTRIBUTE_VALUE          + " = ? "
                + "WHERE " + ATTRIBUTE_USER_ID  + " = ? "
                + "AND "   + ATTRIBUTE_ID       + " = ?";
    /**
     * Binds the transport id, the destination, then the user id.
     */
    public static final String SQL_UPDATE_ALERT_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID
        = "UPDATE " + ALERT              + " "
        + "SET " + ALERT_TRANSPORT_ID    + " = ?, "
            + ALERT_DESTINATION          + " = ? "
        + "WHERE " + ALERT_USER_ID       + " = ?";
    /**
     * Binds the new identity, then the user id; the UNIQUE identity column rejects a value another
     * user already holds.
     */
    public static final String SQL_UPDATE_IDENTITY_GIVEN_USER_ID
        = "UPDATE " + IDENTITY + " "
        + "SET " + IDENTITY_IDENTITY + " = ? "
            + "WHERE " + IDENTITY_USER_ID + " = ?";
    /**
     * Binds the new count, then the serial.
     */
    public static final String SQL_UPDATE_OATH_EVENT_COUNT_GIVEN_SERIAL
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_EVENT_COUNT + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Assigns a token. Binds the user id, the allocation time, then the serial. A serial with no
     * row updates nothing and reports zero affected rows rather than failing.
     */
    public static final String SQL_UPDATE_OATH_SET_USER
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = ?, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Unassigns by serial and sets the allocation date to the bound time.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_TOKEN
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = NULL, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * Unassigns every token held by the bound user id, stamping each with the bound time.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_ID
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = NULL, "
            + OATH_TOKEN_ALLOC_DATE + " = ? "
        + "WHERE " + OATH_USER_ID + " = ?";
    /**
     * Sets the user id without touching the allocation date, unlike SQL_UPDATE_OATH_SET_USER.
     */
    public static final String SQL_UPDATE_OATH_USER_ID_GIVEN_SERIAL
        = "UPDATE " + OATH_TOKENS
        + " SET " + OATH_USER_ID + " = ? "
        + "WHERE " + OATH_TOKEN_SERIAL + " = ?";
    /**
     * MySQL accepts a join in UPDATE, so tokens are matched through users by low name; this form
     * leaves the allocation date as it was.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MYSQL
        = "UPDATE " + OATH_TOKENS + " "
        + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
        + "SET " + F_OATH_USER_ID + " = NULL "
        + "WHERE " + F_USERS_LOW_USER_NAME + " = ?";
    /**
     * Same as above, matching the stored name.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MYSQL
        = "UPDATE " + OATH_TOKENS + " "
        + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
        + "SET " + F_OATH_USER_ID + " = NULL "
        + "WHERE " + F_USERS_USER_NAME + " = ?";

    /**
     * Binds the low name, then the server id.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    /**
     * Binds the stored name, then the server id.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    /**
     * Clears the user reference of tokens held by users of the bound server whose DELETED flag is
     * 1. Wherever the token-to-user reference is enforced, these references must be cleared before
     * SQL_DELETE_MARKED_USERS removes the same users, or that delete fails.
     */
    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS_MYSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON "
            + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_OATH_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_USERS_SERVER_ID + " = ?";

    /**
     * Portable form using a scalar subquery. If the name matches no user, the subquery is NULL, =
     * NULL matches no token, and nothing changes. A subquery returning several rows would be an
     * error, which the UNIQUE low-name column rules out.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ?)";

    /**
     * Same as above, matching the stored name.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_USER_NAME + " = ?)";

    /**
     * Binds the low name, then the server id.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?)";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " = " + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?)";

    /**
     * Uses IN with a subquery, because several users can be flagged, where the single-user forms
     * use = with a scalar subquery.
     */
    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS
            = "UPDATE " + OATH_TOKENS + " SET " + F_OATH_USER_ID + " = NULL "
            + "WHERE " + F_OATH_USER_ID + " IN "
            + "(SELECT " + F_USERS_USER_ID + " "
            + "FROM " + USERS + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_USERS_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "WHERE " + F_USERS_SERVER_ID + " = ?)";

    /**
     * SQL Server updates through a join with the UPDATE ... SET ... FROM ... JOIN form.
     */
    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_USER_NAME + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_LOW_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    public static final String SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "WHERE " + F_USERS_USER_NAME + " = ? "
            + "AND " + F_USERS_SERVER_ID + " = ?";

    /**
     * Fills import dates that are NULL or older than the fixed cutoff literal with the bound
     * value. Comparing a date column with a string literal relies on the database converting that
     * string.
     */
    public static final String SQL_UPDATE_OATH_SET_MISSING_IMPORT_DATE
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_TOKEN_IMPORT_DATE + " = ? "
            + "WHERE " + F_OATH_TOKEN_IMPORT_DATE + " IS NULL "
            + "OR " + F_OATH_TOKEN_IMPORT_DATE + " < '2000-01-01'";

    /**
     * Does the same for allocation dates, but only for tokens that currently have a user, so
     * unassigned tokens keep their date as it is.
     */
    public static final String SQL_UPDATE_OATH_SET_MISSING_ALLOC_DATE
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_TOKEN_ALLOC_DATE + " = ? "
            + "WHERE (" + F_OATH_TOKEN_ALLOC_DATE + " IS NULL "
            + "OR " + F_OATH_TOKEN_ALLOC_DATE + " < '2000-01-01') "
            + "AND " + F_OATH_USER_ID + " IS NOT NULL";

    /**
     * SQL Server form of clearing flagged users' tokens, using its UPDATE ... FROM join syntax.
     */
    public static final String SQL_UDPATE_REMOVE_MARKED_TOKENS_MSSQL
            = "UPDATE " + OATH_TOKENS + " "
            + "SET " + F_OATH_USER_ID + " = NULL "
            + "FROM " + OATH_TOKENS + " "
            + "JOIN " + USERS + " ON " + F_OATH_USER_ID + " = " + F_USERS_USER_ID + " "
            + "JOIN " + POLICY_FLAGS + " ON "
            + F_OATH_USER_ID + " = " + F_POLICY_FLAGS_USER_ID + " "
            + "AND " + F_POLICY_FLAGS_TYPE + " = " + PolicyFlag.DELETED.getCode() + " "
            + "AND " + F_POLICY_FLAGS_VALUE + " = 1 "
            + "WHERE " + F_USERS_SERVER_ID + " = ?";

    /**
     * Binds the new password first, then the user id and agent id. The cache has no key, so every
     * matching row changes.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_CACHED_PASSWORD
            = "UPDATE " + PASSWORD_CACHE
            + " SET " + PASSWORD_CACHE_PASSWORD + " = ?"
            + " WHERE " + PASSWORD_CACHE_USER_ID + " = ? AND " + PASSWORD_CACHE_AGENT_ID + " = ?";

    /**
     * Changes an existing flag row only: a user with no row for that type gets zero rows updated
     * and needs SQL_INSERT_POLICY_FLAGS_USER_ID_TYPE_AND_VALUE instead. Binds the value, the user
     * id, then the type.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_POLICY_FLAG_VALUE_GIVEN_USER_ID_AND_FLAG_TYPE
            = "UPDATE " + POLICY_FLAGS + " "
            + "SET " + POLICY_FLAGS_VALUE + " = ? "
            + "WHERE " + POLICY_FLAGS_USER_ID + " = ? "
            + "AND " + POLICY_FLAGS_TYPE + " = ?";

    /**
     * Moves a user to another server id; the users foreign key rejects an id with no servers row.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_REPOSITORY_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_SERVER_ID + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID
            = "UPDATE " + SERVERS + " "
            + "SET " + SERVERS_SERVER_NAME + " = ? "
            + "WHERE " + SERVERS_SERVER_ID + " = ?";

    /**
     * Stamps the time from the database clock. A user with no row for that activity gets zero rows
     * updated, not a new row.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_TIME_GIVEN_USER_ID_AND_ACTIVITY
            = "UPDATE " + ACTIVITY + " "
            + "SET " + ACTIVITY_TIME + " = CURRENT_TIMESTAMP "
            + "WHERE " + ACTIVITY_USER_ID + " = ? "
            + "AND " + ACTIVITY_ACTIVITY + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_TRANSPORT_ID_AND_DESTINATION_GIVEN_USER_ID
            = "UPDATE " + TRANSPORT + " "
            + "SET " + TRANSPORT_TRANSPORT_ID + " = ?, " + TRANSPORT_DESTINATION + " = ? "
            + "WHERE " + TRANSPORT_USER_ID + " = ?";

    /**
     * Binds the credentials, then the user id.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_CREDENTIALS_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_CREDENTIALS + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    /**
     * Binds the message, lock and reset counts, then the user id.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_GIVEN_MSG_LOCK_RESET_COUNTS_AND_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_MSG_COUNT + " = ?, " + USERS_LOCK_COUNT + " = ?, " + USERS_RESET_COUNT + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    /**
     * Increments inside the database rather than reading and writing back, so concurrent
     * increments on one row are not lost.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_MSG_COUNT_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_MSG_COUNT + " = " + USERS_MSG_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ?";

    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_REPOS_NAME_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_REPOS_NAME + " = ? "
            + "WHERE " + USERS_USER_ID + " = ?";

    /**
     * Increments in place; the guard writes Short.MAX_VALUE into the SQL as the literal 32767, and
     * rows whose count is already above it are left unchanged.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_RESET_COUNT_GIVEN_USER_ID
            = "UPDATE " + USERS + " "
            + "SET " + USERS_RESET_COUNT + " = " + USERS_RESET_COUNT + " + 1 "
            + "WHERE " + USERS_USER_ID + " = ? "
            + "AND " + USERS_RESET_COUNT + " <= " + Short.MAX_VALUE;

    /**
     * Clears the DELETED flag for every user of the bound server, found through a correlated
     * subquery on each flag row's user. Only rows with value 1 change. Since
     * SQL_DELETE_MARKED_USERS acts on the same mark, this must run before that delete to keep
     * those users.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_USERS_UNDELETE
            = "UPDATE " + POLICY_FLAGS + " "
            + "SET " + POLICY_FLAGS_VALUE + "=0 "
            + "WHERE " + POLICY_FLAGS_TYPE + "=" + PolicyFlag.DELETED.getCode() + " "
            + "AND " + POLICY_FLAGS_VALUE + "=1 "
            + "AND (SELECT " + USERS + "." + USERS_SERVER_ID + " FROM " + USERS + " "
            + "WHERE " + USERS + "." + USERS_USER_ID + "=" + POLICY_FLAGS + "." + POLICY_FLAGS_USER_ID + ")"
            + " = ?";

    /**
     * Overwrites every version row with the same literal SQL_SET_VERSION inserts; an empty table
     * stays empty.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_UPDATE_VERSION
            = "UPDATE " + VERSION + " "
            + "SET " + VERSION_VERSION + " = " + 31140;

    /**
     * MySQL session setting that turns off foreign-key checks. It applies only to the connection
     * that ran it, so this statement, the work it covers and SQL_KEY_CHECK_ON must share one
     * connection; rows written meanwhile are not checked against their parents.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_KEY_CHECK_OFF = "SET FOREIGN_KEY_CHECKS=0";
    /**
     * Turns the checks back on for the session. Rows written while they were off are not
     * re-checked.
     */
    @SuppressWarnings("PublicField")
    public static final String SQL_KEY_CHECK_ON = "SET FOREIGN_KEY_CHECKS=1";

    /**
     * Adds an attribute that can be conditioned on.
     *
     * @param sql the query so far.
     * @param idx the index number of the attribute.
     * @param attrName the name of the attribute that should be added.
     */
    public static final void addAttributeJoin(StringBuilder sql, int idx, String attrName) {
        // Derives the alias from the index, so idx 2 gives ATTR2, the same prefix
        // addAttributeToFieldList uses for idx 2. That shared index is how the two calls pair up;
        // different indexes for the join and the field list leave the selected columns unresolved.
        addAttributeJoin(sql, "ATTR" + idx, attrName);
    }

    /**
     * Adds an attribute that can be conditioned on.
     *
     * @param sql the query so far.
     * @param alias the aliased name of the joined attribute table.
     * @param attrName the name of the attribute that should be added.
     */
    public static final void addAttributeJoin(StringBuilder sql, String alias,
            String attrName) {
        // Outer join, so users lacking the attribute still appear, with NULL in its columns. The
        // ON clause refers to U, so the query must already name the users table U, as
        // _SQL_FROM_USERS does.
        sql.append(" LEFT OUTER JOIN " + ATTRIBUTE + " ");
        sql.append(alias);
        sql.append(" ON U." + USERS_USER_ID + " = ");
        sql.append(alias);
        sql.append("." + ATTRIBUTE_USER_ID + " AND ");
        sql.append(alias);
        // The attribute name goes in as a quoted literal rather than a parameter, so adding joins
        // never shifts the positions of the statement's ? markers.
        sql.append("." + ATTRIBUTE_ID + " = '");
        // Doubles each single quote, SQL's escape for a quote inside a string literal: o'neil
        // becomes 'o''neil', which the database reads back as o'neil. Without it, a quote in the
        // name would end the literal early. A null attrName throws NullPointerException here.
        sql.append(attrName.replace("'", "''"));
        sql.append("'");
    }

    /**
     * Adds some required fields that result from a
     * {@link #addAttributeJoin(java.lang.StringBuilder, int, java.lang.String)}
     *
     * @param sql the query so far.
     * @param idx the index number of the attribute.
     * @param attrName the name of the attribute; not used here.
     */
    public static final void addAttributeToFieldList(StringBuilder sql,
            int idx, String attrName) {
        // Begins with a comma, so at least one column must already be selected. It belongs between
        // the select list and FROM, whereas the join text goes after FROM. For idx 3 it appends ",
        // ATTR3.<id> ATTR_NAME3, ATTR3.<value> ATTR_VALUE3".
        sql.append(", ");
        sql.append("ATTR");
        sql.append(idx);
        sql.append("." + ATTRIBUTE_ID + " ");
        sql.append("ATTR_NAME");
        sql.append(idx);
        sql.append(", ");
        sql.append("ATTR");
        sql.append(idx);
        sql.append("." + ATTRIBUTE_VALUE + " ");
        sql.append("ATTR_VALUE");
        sql.append(idx);
    }

    /**
     * Adds a group that can be conditioned on.
     *
     * @param sql the query so far.
     * @param idx the index number of the group.
     * @param group the group that should be added.
     */
    public static final void addGroupJoin(StringBuilder sql, int idx,
            String group) {
        // The alias is G followed by the index, G1 for idx 1, so it never clashes with the bare G
        // that _SQL_USER_GROUP_AS_G adds. The ON clause refers to U, so the users table must
        // already be aliased that way.
        sql.append(" LEFT OUTER JOIN " + USER_GROUP + " G");
        sql.append(idx);
        sql.append(" ON U." + USERS_USER_ID + "=G");
        sql.append(idx);
        sql.append("." + USER_GROUP_USER_ID + " AND G");
        sql.append(idx);
        sql.append("." + USER_GROUP_GROUP_NAME + "= '");
        // Escapes quotes the same way as addAttributeJoin, so a group named o'neil matches stored
        // text o'neil; a null group throws NullPointerException here.
        sql.append(group.replace("'", "''"));
        sql.append("'");
    }

    /**
     * Adds some required fields that result from a
     * {@link #addGroupJoin(java.lang.StringBuilder, int, java.lang.String)}
     *
     * @param sql the query so far.
     * @param idx the index number of the group.
     * @param group the group; not used here.
     */
    public static final void addGroupToFieldList(StringBuilder sql, int idx,
            String group) {
        // Selects the group name as GROUP followed by the index, GROUP1 for idx 1. The suffix
        // keeps the label from being the bare reserved word GROUP, and like the attribute list it
        // has to sit before FROM.
        sql.append(", G");
        sql.append(idx);
        sql.append("." + USER_GROUP_GROUP_NAME + " ");
        sql.append("GROUP");
        sql.append(idx);
    }
}
