/*
 * Holds the fixed key strings used to read and update the SystemConfig, as public static final
 * String constants on an abstract class that has no methods and no state. Other classes use these
 * constants instead of literals. Each one is initialised with a string literal, so it is a
 * compile-time constant: javac copies the value into every class that refers to it, and a change
 * here takes effect there only after those classes are recompiled. Many constants share one value,
 * such as "from", "port", "password", "group", "id", "class" and "classes", so the string alone
 * cannot tell those settings apart. The last constant holds a version number rather than a key.
 */
package com.dalrevel.pinsafe.config;

/**
 * Constant values used in reading and updating PINsafe SystemConfig
 */
public abstract class ConfigParameters {

	/** PINsafe license key element */
	public static final String E_LICENSE_KEY = "key";

	/** PINsafe Top-level Server group containing other Server sources */
	public static final String G_SERVER_LICENSE = "license";
	/**
	 * Holds the key of the group for version data. It differs from T_VERSION below, which is the
	 * key of a single value, and from CONFIG_VERSION_NUMBER, which is a version string and not a
	 * key.
	 */
	public static final String G_SERVER_VERSION = "versioninfo";
	public static final String T_VERSION = "version";
	/**
	 * Has the same value, "servername", as T_SERVER_NAME. A group key and a value key can
	 * therefore match as strings, and only the place where each is used keeps them apart.
	 */
	public static final String G_SERVER_NAME = "servername";
	public static final String G_SERVER_SMTP = "smtp";
	/** Single channel settings for Web service transport */
	public static final String G_SERVER_SC = "singlechannel";
	/** Dual channel settings for SMS and other out of band messaging */
	public static final String G_SERVER_DC = "dualchannel";
	/** General settings for non-user admin functions below */
	public static final String G_SERVER_JOBS = "jobs";
	/**
	 * Together with T_PIN_EXPIRY_SCHEDULE, this names a schedule entry that sits beside the jobs
	 * group. The schedule text format is not set here.
	 */
	public static final String T_INACTIVE_USER_CHECK_SCHEDULE = "inactiveuser";
	public static final String T_PIN_EXPIRY_SCHEDULE = "pinexpiry";
	
	/**
	 * Equal to L_AGENTS ("agents"), so the group key and the list key are the same string.
	 */
	public static final String G_SERVER_AGENTS = "agents";
	/**
	 * Equal to T_SERVER_LANGUAGE ("language"). Renaming one of them does not rename the other,
	 * because they are separate literals.
	 */
	public static final String G_SERVER_LANGUAGE = "language";
	/**
	 * Same string as S_3RD_PARTY ("thirdparty") further down.
	 */
	public static final String G_SERVER_3RD_PARTY = "thirdparty";
	/**
	 * Same string as L_PEERS ("peers"). Changing only one of the two breaks any place that expects
	 * them to agree.
	 */
	public static final String G_SERVER_PEERS = "peers";

	/**
	 * "server" is also the value of G_RADIUS_SERVER, T_GINA_SERVER and T_AD_SERVER.
	 */
	public static final String S_SERVER = "server";
	/**
	 * "group" is shared by C_TRANSPORT_REPOS_GROUP, C_3RD_PARTY_REPOS_GROUP and C_NAS_GROUP.
	 * C_TRANSPORT_ALERT_GROUP uses "alertgroup" and so stays distinct.
	 */
	public static final String C_AGENT_GROUP = "group";

	/** Name of the server as it is shown to users, remote admins etc */
	public static final String T_SERVER_NAME = "servername";
	/** Language code used to show language specific bits of the application */
	public static final String T_SERVER_LANGUAGE = "language";
	
	/** Fields for each Agent definition */
	public static final String L_AGENTS = "agents";
	/**
	 * "name" is reused by T_PEER_NAME, T_NAS_NAME, T_REPOS_SERVER_NAME and T_REPOS_GROUP_NAME.
	 */
	public static final String T_AGENT_NAME = "name";
	/**
	 * Same value as T_NAS_IP. T_RADIUS_HOST_IP uses the different string "hostip".
	 */
	public static final String T_AGENT_IP = "ip";


	/** PINsafe top-level alert source group */
	public static final String G_TRANSPORT_ALERTS = "alerts";
	/**
	 * Section key that pairs with T_TRANSPORT_CLASS, L_TRANSPORT_CLASSES and T_TRANSPORT_ID below.
	 * The same class, classes and id pattern is repeated for mode, database, repository and third
	 * party.
	 */
	public static final String S_TRANSPORT = "transport";
	/**
	 * "class" is also the value of T_MODE_CLASS, T_DATABASE_CLASS, T_REPOS_CLASS and
	 * T_3RD_PARTY_CLASS.
	 */
	public static final String T_TRANSPORT_CLASS = "class";
	/**
	 * "classes" is also the value of L_MODE_CLASSES, L_DATABASE_CLASSES, L_REPOS_CLASSES and
	 * L_3RD_PARTY_CLASSES.
	 */
	public static final String L_TRANSPORT_CLASSES = "classes";
	/**
	 * "id" is also the value of T_MODE_ID, T_DATABASE_ID, T_REPOS_ID and T_3RD_PARTY_ID.
	 */
	public static final String T_TRANSPORT_ID = "id";
	public static final String T_TRANSPORT_DEST_ATTR = "attribute";
	public static final String C_TRANSPORT_ALERT_GROUP = "alertgroup";
	
	/** General transport options */
	public static final String G_TRANSPORT_GENERAL = "general";
	/**
	 * "general" is also used by G_MODE_GENERAL, G_DATABASE_GENERAL and G_POLICY_GENERAL. This
	 * constant, however, has the group-style value "group" and not "general".
	 */
	public static final String C_TRANSPORT_REPOS_GROUP = "group";
	
	public static final String B_DC_MSG_RETURNS_IMG = "dcimage";
	public static final String B_EMAIL_ON_ACCT_LOCKED = "sendpolicy";
	public static final String B_EMAIL_ON_ERROR = "senderrors";
	public static final String B_EMAIL_ON_ACCT_AUDIT = "sendaudit";
	public static final String B_ALERT_ON_PIN_CHANGE_REQD = "sendpinchangerequired";
	public static final String B_ALERT_ON_PIN_CHANGED = "sendpinchanged";
	public static final String B_ALERT_ON_PIN_EXPIRY = "sendpinexpiry";
	public static final String B_ALERT_ON_ACCT_LOCKED = "sendaccountlocked";
	public static final String B_ENABLE_DC_ON_DEMAND = "ondemand";
	public static final String B_RETURN_RADIUS_FILTER_ID = "filterid";
	public static final String B_RETURN_RADIUS_GROUPS = "radiusgroups";
	public static final String B_PERMIT_EMPTY_RADIUS_ATTR = "emptyattributes";
	public static final String B_PIN_SEQUENCES_ALLOWED = "patternsok";
	public static final String B_ROTATE_TURING_LETTERS = "rotateletters";
	public static final String T_PWD_MASK = "passwordmask";
	/**
	 * Keys for send timeout, interval and retry count. Units and allowed ranges are not defined in
	 * this class.
	 */
	public static final String N_MSG_SEND_TIMEOUT = "sendtimeout";
	public static final String N_MSG_SEND_INTERVAL = "sendinterval";
	public static final String N_MSG_SEND_RETRY_COUNT = "retrycount";
	public static final String N_STRINGS_PER_MSG = "stringcount";
	public static final String B_REPLACE_PREVIOUS_SMS = "smsreplace";
	/**
	 * The only key here that uses an underscore separator, as do "reset_tries" and
	 * "security_string_type". Copy the exact spelling when you look these up.
	 */
	public static final String B_SELF_RESET_ALLOWED = "user_reset_allowed";
	public static final String N_MAX_SELF_RESET_TRIES = "reset_tries";
	public static final String G_POLICY_SELF_RESET = "selfreset";
	public static final String N_RADIUS_AUTH_PORT = "authorizationport";
	public static final String N_RADIUS_ACCT_PORT = "accountingport";
	/**
	 * Same value, "debug", as B_ENABLE_XML_DEBUG_LOG. The two flags are separate settings that
	 * share one string.
	 */
	public static final String B_ENABLE_RADIUS_DEBUG = "debug";
	/**
	 * "enabled" is different from T_REPOS_ENABLED, which is "enabledFlag". The two are not
	 * interchangeable.
	 */
	public static final String B_ENABLE_RADIUS_SERVER = "enabled";
	public static final String N_MAX_RADIUS_SESSIONS = "sessions";
	public static final String N_SESSION_CLEANUP_INTERVAL = "sessioncleanup";
	public static final String C_NAS_EAP_TYPE = "eaptype";
	public static final String C_ADDITIONAL_RADIUS_LOGGING = "logging";
	public static final String C_SYSLOG_FACILITY = "syslogfacility";
	public static final String C_SYSLOG_LEVEL = "sysloglevel";
	public static final String C_SECURITY_STRING_TYPE = "security_string_type";
	/**
	 * "level" for XML logging, distinct from C_SYSLOG_LEVEL, which is "sysloglevel".
	 */
	public static final String C_XML_LOG_LEVEL = "level";
	public static final String B_ENABLE_XML_DEBUG_LOG = "debug";
	public static final String N_XML_LOG_FILE_COUNT = "files";
	public static final String N_XML_LOG_FILE_SIZE = "filesize";
	public static final String C_NON_EXISTENT_CHOICE = "faketype";
	public static final String T_CONNECTION_TEST = "connectiontest";
	public static final String N_CONNECTION_TEST_SECONDS = "connectiontesttime";
	/**
	 * Schedule key that sits beside T_PEER_SYNC_SCHEDULE and the jobs schedules above.
	 */
	public static final String T_MODE_SYNC_SCHEDULE = "usersync";
	public static final String T_PEER_SYNC_SCHEDULE = "peersync";
	public static final String B_POOL_ENABLED = "pool";
	public static final String N_JDBC_POOL_SIZE = "jdbcpoolsize";
	public static final String B_TEST_WHILE_IDLE = "testwhileidle";
	public static final String B_TEST_ON_BORROW = "testonborrow";
	public static final String B_ALLOW_REQUEST_BY_USERNAME = "allowusername";
	public static final String B_IMPORT_DISABLED_STATE = "importdisabled";
	public static final String N_MIN_PIN_LENGTH = "pinsize";
	public static final String N_MAX_REPEATED_PIN_DIGITS = "maxrepeats";
	public static final String B_FORCE_PIN_CHANGE_ON_CREATE = "changeaftercreate";
	public static final String B_FORCE_PIN_CHANGE_ON_RESET = "changeafterreset";
	/**
	 * The "...msg" keys here form one set of message keys. The SMTP subject and body keys further
	 * down use the separate "sbj" and "bdy" suffixes for similar events.
	 */
	public static final String T_CREDENTIALS_MSG = "credentialsmsg";
	public static final String T_RESET_CODE_MSG = "resetmsg";
	public static final String T_PIN_EXPIRY_MSG = "pinexpirymsg";
	public static final String T_PIN_CHANGED_MSG = "pinchangedmsg";
	public static final String T_PIN_CHANGE_REQD_MSG = "pinchangerequiredmsg";
	public static final String T_ACCT_LOCKED_MSG = "accountlockedmsg";
	public static final String T_PID_DEVICE_KEY_MSG = "devicemsg";
	public static final String N_PINLESS_OTC_LENGTH = "otclength";
	public static final String N_PIN_EXPIRY_DAYS = "pinexpirydays";
	public static final String N_PIN_EXPIRY_WARNING_DAYS = "pinexpirywarndays";
	public static final String N_INACTIVE_ACCT_EXPIRY_DAYS = "inactiveaccountdays";
	public static final String N_MAX_LOGIN_TRIES = "logintries";
	/**
	 * The serial settings run to N_GSM_TIMEOUT. The value of N_GSM_TIMEOUT, "timeout", matches
	 * N_PID_SESSION_TIMEOUT.
	 */
	public static final String C_GSM_SERIAL_PORT = "serialport";
	public static final String N_GSM_BIT_RATE = "bitrate";
	public static final String N_GSM_DATA_BITS = "bits";
	public static final String C_GSM_PARITY = "parity";
	public static final String C_GSM_STOP_BITS = "stopbits";
	public static final String C_GSM_FLOW_CONTROL = "flowcontrol";
	public static final String N_GSM_TIMEOUT = "timeout";
	public static final String L_PEERS = "peers";
	public static final String N_PEER_RADIUS_AUTH_PORT = "radiusauthport";
	public static final String N_PEER_RADIUS_ACCT_PORT = "radiusaccport";
	public static final String N_PEER_HTTP_PORT = "httpport";
	public static final String T_PEER_HOST = "host";
	public static final String T_PEER_CONTEXT = "context";
	public static final String T_PEER_NAME = "name";
	public static final String B_USE_SSL_BETWEEN_PEERS = "ssl";
	/**
	 * "mode" is also the value of S_MODE, so this choice key and the mode section key are the same
	 * string.
	 */
	public static final String C_MODE_TYPE = "mode";
	public static final String C_MACROKIOSK_LINK_TYPE = "link";
	public static final String T_MACROKIOSK_USERNAME = "user";
	public static final String T_MBLOX_PARTNER_USERNAME = "partnername";
	public static final String T_MBLOX_PROFILE_ID = "profile";
	public static final String T_MBLOX_SENDER = "sender";
	public static final String C_MBLOX_SENDER_TYPE = "sendertype";
	public static final String T_MBLOX_SERVER1_URL = "url1";
	public static final String T_MBLOX_SERVER2_URL = "url2";
	public static final String T_BT_URL = "bturl";
	public static final String T_BT_USERNAME = "btusername";
	/**
	 * "from" is shared by the PSWIN, SMTP, SMTP log, SMS gateway, ValueFirst and ITAGG sender
	 * keys.
	 */
	public static final String T_MACROKIOSK_FROM = "from";
	public static final String T_PSWIN_FROM = "from";
	public static final String C_PSWIN_PROTOCOL = "protocol";
	/**
	 * "password" is also the value of H_AD_PWD, H_SMTP_SERVER_PWD, H_JDBC_DATABASE_PWD,
	 * H_GINA_DEMO_PWD, G_POLICY_PWD, H_CLICKATELL_PWD, H_VALUEFIRST_PWD and H_TXTTOOLS_PWD.
	 */
	public static final String H_GINA_PWD = "password";
	/**
	 * Same value as G_REPOS_AD ("activedirectory").
	 */
	public static final String G_GINA_AD = "activedirectory";
	public static final String T_GINA_ADMINISTRATOR = "administrator";
	public static final String T_GINA_SERVER = "server";
	
	/**
	 * Equal to L_REPOS_SERVERS, in the same way that G_REPOS_GROUPS equals L_REPOS_GROUPS.
	 */
	public static final String G_REPOS_SERVERS = "servers";
	public static final String G_REPOS_GROUPS = "groups";
	public static final String G_REPOS_AD = "activedirectory";
	public static final String T_AD_SERVER = "server";
	public static final String C_AD_PORT = "port";
	public static final String T_AD_ADMINISTRATOR = "administrator";
	public static final String H_AD_PWD = "password";
	public static final String S_MODE = "mode";
	public static final String G_MODE_GENERAL = "general";
	public static final String T_MODE_ID = "id";
	public static final String T_MODE_CLASS = "class";
	
	/**
	 * "authenabled" is shared with B_ENABLE_SMTP_AUTH. "host", "username" and "from" are likewise
	 * shared with the SMTP server keys.
	 */
	public static final String B_SMTP_SMS_GATEWAY_AUTH_ENABLED = "authenabled";
	public static final String H_SMTP_SMS_GATEWAY_PASSWORD = "pwd";
	public static final String T_SMTP_SMS_GATEWAY_HOST = "host";
	public static final String T_SMTP_SMS_GATEWAY_USERNAME = "username";
	
	public static final String T_SMTP_SMS_GATEWAY_FROM = "from";
	public static final String H_SMTP_SERVER_PWD = "password";
	public static final String B_ENABLE_SMTP_AUTH = "authenabled";
	public static final String T_SMTP_FROM = "from";
	public static final String T_SMTP_SERVER_USERNAME = "username";
	public static final String T_SMTP_HOST = "host";
	/**
	 * The value is "createaddress", which the constant name does not suggest. Use the value
	 * exactly as written.
	 */
	public static final String T_SMTP_CC_ADDR = "createaddress";
	public static final String T_SMTP_LOG_FROM = "from";
	
	public static final String T_GINA_DEMO_DOMAIN = "domain";
	public static final String T_SMTP_LOG_ACCT_LOCKED_SUBJ = "subjectpolicy";
	public static final String T_SMTP_LOG_ACCT_LOCKED_ADDR = "topolicy";
	public static final String T_SMTP_LOG_ACCT_AUDIT_ADDR = "toaudit";
	public static final String T_SMTP_LOG_ACCT_DELETE_SUBJ = "subjectdelete";
	public static final String T_SMTP_LOG_ACCT_DELETE_MESSAGE = "messagedelete";
	public static final String T_SMTP_LOG_ACCT_CREATE_SUBJ = "subjectcreate";
	public static final String T_SMTP_LOG_ACCT_CREATE_MESSAGE = "messagecreate";
	public static final String T_SMTP_LOG_ERROR_SUBJ = "subjecterrors";
	public static final String T_SMTP_LOG_ERROR_ADDR = "toerrors";
	/**
	 * Four port keys carry the same "port" string, and C_AD_PORT does too.
	 */
	public static final String N_REPOS_LDAP_PORT = "port";
	public static final String N_SMTP_SERVER_PORT = "port";
	public static final String L_MODE_CLASSES = "classes";
	public static final String N_SMTP_SMS_GATEWAY_PORT = "port";
	public static final String T_TXTTOOLS_USERNAME = "username";
	public static final String T_CLICKATELL_API_ID = "apiid";
	public static final String T_CLICKATELL_USERNAME = "username";
	public static final String H_CLICKATELL_PWD = "password";
	public static final String H_BT_PWD = "btpasswd";
	public static final String H_MACROKIOSK_PWD = "pass";
	public static final String H_PSWIN_PWD = "pwd";
	public static final String C_SC_CONFIG = "file";
	/**
	 * "database" is the value of C_DATABASE_TYPE, S_DATABASE and G_MIGRATION_DATABASE.
	 */
	public static final String C_DATABASE_TYPE = "database";
	public static final String S_DATABASE = "database";
	public static final String C_SMS_ENCODING_TYPE = "encoding";
	public static final String T_DATABASE_CLASS = "class";
	public static final String T_DATABASE_ID = "id";
	public static final String L_DATABASE_CLASSES = "classes";
	
	/** database to connect to for migration */
	public static final String C_TARGET_DATABASE = "target";
	public static final String G_DATABASE_JDBC = "jdbc";
	public static final String G_DATABASE_GENERAL = "general";
	public static final String G_DATABASE_POOLS = "pools";
	/**
	 * The only group here named after a specific database engine.
	 */
	public static final String G_DATABASE_MYSQL5 = "mysql5";
	
	
	// Migration specific
	public static final String S_MIGRATION = "migration";
	/**
	 * Key inside the migration section that sits beside G_MIGRATION_DATABASE.
	 */
	public static final String T_MIGRATION_CONFIRMED = "confirmation";
	public static final String G_MIGRATION_DATABASE = "database";
	
	/*additional database parameters*/
	
	public static final String T_JDBC_DATABASE_DRIVER = "driver";
	public static final String T_JDBC_DATABASE_URL = "url";
	public static final String T_JDBC_DATABASE_USERNAME = "username";
	public static final String H_JDBC_DATABASE_PWD = "password";
	
	/*Repository Links Elements*/
	public static final String G_REPOS_TYPES = "types";
	public static final String T_REPOS_ID = "id";
	public static final String T_REPOS_SERVER_NAME = "name";
	public static final String T_REPOS_CLASS = "class";
	public static final String C_REPOS_TYPE = "type";
	/**
	 * Unlike most keys, this value and "enabledFlag", "disabledFlag", "searchContext",
	 * "memberAttribute", "memberGroupAttribute", "userClassName" and "groupClassName" are camel
	 * case. String.equals would not match them with an all-lowercase spelling.
	 */
	public static final String C_REPOS_SSL = "sslOptions";
	public static final String B_USE_DUMMY_SSL_SOCKET_FACTORY = "usedummyssl";
	public static final String L_REPOS_SERVERS = "servers";
	public static final String L_REPOS_CLASSES = "classes";
	/**
	 * "xml" is also the value of G_LOGGING_XML. "xml2" is a separate repository group.
	 */
	public static final String G_REPOS_XML = "xml";
	public static final String G_REPOS_XML2 = "xml2";
	public static final String T_REPOS_XML_FILENAME = "filename";
	public static final String T_REPOS_ENABLED = "enabledFlag";
	public static final String T_REPOS_DISABLED = "disabledFlag";
	public static final String T_REPOS_BASE_DN = "basedn";
	public static final String T_REPOS_SEARCH_CONTEXT = "searchContext";
	public static final String T_REPOS_USERNAME_ATTR = "userattribute";
	public static final String T_REPOS_INITIAL_PIN_ATTR = "pinattribute";
	public static final String T_REPOS_INITIAL_PWD_ATTR = "pwdattribute";
	public static final String T_REPOS_MEMBER_ATTR = "memberAttribute";
	public static final String T_REPOS_MEMBER_GROUP_ATTR = "memberGroupAttribute";
	
	public static final String G_3RD_PARTY_GINA_DEMO = "ginademo";
	public static final String T_3RD_PARTY_LICENSE = "license";
	public static final String H_GINA_DEMO_PWD = "password";
	public static final String S_GINA = "gina";
	/**
	 * The live, slave and synchronized values are the mode group names.
	 */
	public static final String G_MODE_LIVE = "live";
	public static final String G_MODE_SLAVE = "slave";
	public static final String G_MODE_SYNCHRONIZED = "synchronized";
	public static final String G_PID_SESSION_MANAGEMENT = "session";
	public static final String N_PID_SESSION_TIMEOUT = "timeout";
	public static final String G_PID_DEVICE_POLICY = "devicepolicy";

	public static final String G_POLICY_GENERAL = "general";
	/**
	 * Device policy keys. The "check..." flags and the "...match" flags are the two sets of
	 * booleans listed here.
	 */
	public static final String N_PID_AUTO_DEVICES = "autodevices";
	public static final String B_PID_AUTH_BEFORE_LOGIN = "checklogin";
	public static final String B_PID_AUTH_BEFORE_SECURITYSTRINGS = "checksecuritystrings";
	public static final String B_PID_AUTH_BEFORE_CHANGEPIN = "checkchangepin";
	public static final String B_PID_AUTH_BEFORE_RESETCODE = "checkresetcode";
	public static final String B_PID_AUTH_BEFORE_SESSIONSTART = "checksessionstart";
	public static final String B_PID_MATCH_BY_DEVICE_ID = "devicematch";
	public static final String B_PID_MATCH_BY_SESSION_ID = "sessionmatch";
	public static final String B_PID_MATCH_BY_SOURCE_IP = "sourcematch";
	public static final String B_PID_AUTH_BEFORE_RESET = "checkreset";
	/**
	 * "pin" and "password" are the PIN and password policy groups. G_POLICY_PWD shares its string
	 * with many password keys.
	 */
	public static final String G_POLICY_PIN = "pin";
	public static final String G_POLICY_PWD = "password";
	public static final String B_REQUIRE_PWD = "enforcepassword";
	
	public static final String G_REPOS_LDAP_MEM = "simpleldap";
	public static final String C_3RD_PARTY_REPOS_GROUP = "group";
	/**
	 * Same value as L_NAS ("nas").
	 */
	public static final String G_RADIUS_NAS = "nas";
	public static final String G_RADIUS_SERVER = "server";
	public static final String S_RADIUS = "radius";
	public static final String S_RADIUS_GROUP_STRING = "radiusgroupword";
	public static final String L_NAS = "nas";
	/**
	 * "secret" is also the value of H_AGENT_SECRET and H_PEER_SECRET.
	 */
	public static final String H_NAS_SECRET = "secret";
	public static final String T_NAS_NAME = "name";
	public static final String T_NAS_IP = "ip";
	public static final String C_NAS_GROUP = "group";
	public static final String T_RADIUS_HOST_IP = "hostip";
	
	public static final String S_POSITIVE_ID = "positiveid";
	/**
	 * "codesheader" and "stringsheader" are header keys that sit apart from the subject and body
	 * pairs below.
	 */
	public static final String T_OTC_HDR = "codesheader";
	public static final String T_SMTP_OTC_SUBJ = "codessbj";
	public static final String T_SECURITY_STRINGS_HDR = "stringsheader";
	public static final String T_SMTP_CREDENTIALS_SUBJ = "credentialssbj";
	public static final String T_SMTP_CREDENTIALS_BODY = "credentialsbdy";
	public static final String T_SMTP_ACCT_LOCKED_SUBJ = "accountlockedsbj";
	public static final String T_SMTP_ACCT_LOCKED_BODY = "accountlockedbdy";
	public static final String T_SMTP_RESET_SUBJ = "resetsbj";
	public static final String T_SMTP_RESET_CODE_BODY = "resetbdy";
	public static final String T_SMTP_SECURITY_STRINGS_SUBJ = "stringssbj";
	public static final String T_SMTP_PIN_EXPIRY_SUBJ = "pinexpirysbj";
	public static final String T_SMTP_PIN_EXPIRY_BODY = "pinexpirybdy";
	public static final String T_SMTP_PIN_CHANGED_SUBJ = "pinchangedsbj";
	public static final String T_SMTP_PIN_CHANGED_BODY = "pinchangedbdy";
	/**
	 * Subject and body pair with T_PID_DEVICE_KEY_MSG and B_SEND_PID_DEVICE_KEY.
	 */
	public static final String T_SMTP_PID_DEVICE_KEY_SUBJ = "devicesbj";
	public static final String T_SMTP_PID_DEVICE_KEY_BODY = "devicebdy";
	public static final String T_SMTP_PIN_CHANGE_REQD_SUBJ = "pinchangerequiredsbj";
	public static final String T_SMTP_PIN_CHANGE_REQD_BODY = "pinchangerequiredbdy";
	public static final String T_SMTP_SMS_GATEWAY_DOMAIN = "domain";
	public static final String H_VALUEFIRST_PWD = "password";
	public static final String T_VALUEFIRST_FROM = "from";
	public static final String T_VALUEFIRST_FROM_CDMA = "fromcdma";
	public static final String T_VALUEFIRST_USERNAME = "username";
	public static final String T_VALUEFIRST_URL = "url";
	public static final String T_SYSLOG_HOST = "sysloghost";
	public static final String T_3RD_PARTY_CLASS = "class";
	public static final String T_3RD_PARTY_ID = "id";
	public static final String T_3RD_PARTY_ATTR_NAME = "attrname";
	public static final String L_3RD_PARTY_CLASSES = "classes";
	public static final String G_LOGGING_SYSLOG = "syslog";
	public static final String G_LOGGING_XML = "xml";
	public static final String C_ITAGG_PROTOCOL = "protocol";
	public static final String H_ITAGG_PWD = "pwd";
	public static final String C_ITAGG_DEFAULT_ROUTE = "route";
	public static final String T_ITAGG_FROM = "from";
	/**
	 * "usr" is shared with T_WIN_DELIVERY_2_USERNAME and T_PSWIN_USERNAME. Other gateways use
	 * "username" or "user".
	 */
	public static final String T_ITAGG_USERNAME = "usr";
	public static final String H_WIN_DELIVERY_2_PWD = "pwd";
	public static final String C_WIN_DELIVERY_2_URL = "url";
	public static final String T_WIN_DELIVERY_2_USERNAME = "usr";
	public static final String S_3RD_PARTY = "thirdparty";
	public static final String G_3RD_PARTY_REPOS_ATTR = "reposattr";
	
	/**
	 * Key of the repository templates section, distinct from S_REPOS ("repository").
	 */
	public static final String S_REPOS_TEMPLATES = "repositorytemplates";
	public static final String S_REPOS = "repository";
	public static final String T_REPOS_USER_NAME = "userClassName";
	public static final String L_REPOS_GROUPS = "groups";
	/**
	 * The only constant here with an M_ prefix. It shares the repository group area with the
	 * B_REPOS_GROUP_ flags that follow.
	 */
	public static final String M_REPOS_GROUP_DEFINITION = "definition";
	public static final String T_REPOS_GROUP_NAME = "name";
	public static final String T_REPOS_GROUP_OLD_NAME = "groupClassName";
	public static final String B_REPOS_GROUP_ADMIN = "admin";
	public static final String B_REPOS_GROUP_HELPDESK = "helpdesk";
	public static final String B_REPOS_GROUP_PINLESS = "pinless";
	public static final String B_REPOS_GROUP_TOKEN = "token";
	public static final String B_REPOS_GROUP_SINGLE = "single";
	public static final String B_REPOS_GROUP_DUAL = "dual";
	public static final String B_REPOS_DELETE_USERS = "deleteusers";
	public static final String H_AGENT_SECRET = "secret";
	/**
	 * The value "ignorenamechange" differs from the constant name. Keep the value when renaming
	 * the constant.
	 */
	public static final String B_IGNORE_FQ_NAME_CHANGE = "ignorenamechange";
	public static final String B_SET_CREDENTIALS_ON_CREATE = "createcredentials";
	public static final String H_MBLOX_PARTNER_PWD = "partnerpassword";
	public static final String B_SEND_PID_DEVICE_KEY = "senddevicekey";
	public static final String T_PSWIN_USERNAME = "usr";
	public static final String H_PEER_SECRET = "secret";
	/**
	 * Flag key that sits beside the other policy booleans, such as B_REQUIRE_PWD.
	 */
	public static final String B_CASE_SENSITIVE_USERNAMES = "casesensitiveuser";

	public static final String H_TXTTOOLS_PWD = "password";

	public static final String S_POLICY = "policy";

	public static final String S_LOGGING = "logging";

	public static final String CONFIG_VERSION_NUMBER = "3.3.0.0";
}
