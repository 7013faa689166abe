/*
 * Holds a flat table of named string constants and nothing else: no methods, no mutable state and
 * no instances, since the class is final and its only constructor is private. Each field is a
 * public static final String set from a literal, so each is a compile-time constant that the Java
 * compiler copies into every class that reads it. The fields are grouped in blocks by name prefix,
 * though a few sit inside another prefix's block. Many values repeat under different names, so a
 * value alone does not show which constant supplied it.
 */
package com.dalrevel.pinsafe.server.config;

/**
 * Acts only as a namespace. It has no instance members and cannot be constructed from outside, so
 * callers reach each value through the class name, as in ConfigParameters.B_POOL_ENABLED, or
 * through a static import. Because the class is final, no subclass can add members or make it
 * instantiable.
 */
public final class ConfigParameters
{
   /**
    * Opens the B_ block, which runs to B_SYNC_SECRET; every value in it is lowercase. Each
    * initializer is a literal, so javac writes the text itself into any class that reads the
    * constant, not a reference to this field. If a value here is edited, classes compiled against
    * the old value keep the old text until they are recompiled too.
    */
   public static final String B_SHOWSETTINGS                        = "showsettings";
   public static final String B_SEND_QUICK_PROVISION_ON_CREATE      = "sendprovisioncode";
   public static final String B_SHOW_BULK_PROVISION                 = "showbulkprovision";
   public static final String B_ACCEPT_EULA                         = "accepteula";
   public static final String B_ADD_BLANK_TRAILER_FRAME             = "blanktrailer";
   public static final String B_AGENT_IS_REPOSITORY                 = "isrepository";
   public static final String B_ALERT_ON_ACCT_INACTIVE              = "sendaccountinactive";
   public static final String B_ALERT_ON_ACCT_LOCKED                = "sendaccountlocked";
   public static final String B_ALERT_ON_ACCT_UNLOCKED              = "sendaccountunlocked";
   public static final String B_ALERT_ON_PIN_CHANGE_REQD            = "sendpinchangerequired";
   public static final String B_ALERT_ON_PIN_CHANGED                = "sendpinchanged";
   public static final String B_ALLOW_PIN_ENTRY                     = "mobileallowpin";
   public static final String B_ALLOW_USER_TO_CHOOSE                = "mobileallowuserchoose";
   public static final String B_ALLOW_USER_TO_BROWSE                = "mobileallowuserbrowse";
   public static final String B_ALERT_ON_PIN_EXPIRY                 = "sendpinexpiry";
   public static final String B_ALLOW_ALT_USERNAME                  = "allowaltusername";
   public static final String B_ALLOW_REQUEST_BY_USERNAME           = "allowusername";
   public static final String B_ANIMATE_CAPTCHAS                    = "animatecaptchas";
   public static final String B_ANTI_ALIAS_CAPTCHAS                 = "antialiascaptchas";
   public static final String B_CASE_SENSITIVE_USERNAMES            = "casesensitiveuser";
   /**
    * The value challengeresponse is a prefix of the next three values. A startsWith test on it is
    * true for all four challenge-response constants, while equals matches exactly one. For
    * example, "challengeresponseautosend".startsWith(B_CHALLENGE_RESPONSE) is true.
    */
   public static final String B_CHALLENGE_RESPONSE                  = "challengeresponse";
   public static final String B_CHALLENGE_RESPONSE_ALLOW_BLANK_PASSWORD = "challengeresponseallowsblankpassword";
   public static final String B_CHALLENGE_RESPONSE_AUTO_SEND         = "challengeresponseautosend";
   public static final String B_CHALLENGE_RESPONSE_ALWAYS_SEND         = "challengeresponsealwayssend";
   public static final String B_ALLOW_NON_USERS_WITH_JUST_PASSWORD  = "nonusersjustpassword";
   public static final String B_CHECK_PASSWORD_WITH_REPOSITORY      = "checkpasswordwithrepository";
   public static final String B_ONE_TOUCH_ENABLED                   = "onetouchenabled";
   public static final String B_DC_MSG_RETURNS_IMG                  = "dcimage";
   public static final String B_ENFORCE_HEADER_CHECKING             = "logprovisionheaders";
   /**
    * The value mobileclientlocalmode begins with mobileclient, the value of G_MOBILECLIENT_LOGIN,
    * and the three mobileallow values above share the shorter prefix mobile. A prefix test on
    * mobile is therefore true for five constants in all. Whole-value equals separates them.
    */
   public static final String B_LOCAL_MODE                          = "mobileclientlocalmode";
   public static final String B_LOGIN_AUTO_SHOW_TURING              = "autoturing";
   public static final String B_LOGIN_SHOW_PASSWORD                 = "showpassword";
   public static final String B_LOGIN_SHOW_TURING                   = "turing";
   public static final String B_EMAIL_ON_ACCT_AUDIT                 = "sendaudit";
   public static final String B_EMAIL_ON_ACCT_LOCKED                = "sendpolicy";
   public static final String B_EMAIL_ON_AUTHENTICATE               = "sendauthenticate";
   public static final String B_EMAIL_ON_ERROR                      = "senderrors";
   public static final String B_ENABLE_DC_MESSAGE_ON_DEMAND         = "messageondemand";
   public static final String B_ENABLE_DC_ON_DEMAND                 = "ondemand";
   /**
    * B_ENABLE_RADIUS_DEBUG and B_ENABLE_XML_DEBUG_LOG both hold debug. Equal compile-time constant
    * strings are interned, so the two fields refer to the same String object and even == between
    * them is true. A map keyed by these strings holds one entry for both: putting a value under
    * one replaces what was stored under the other.
    */
   public static final String B_ENABLE_RADIUS_DEBUG                 = "debug";
   /**
    * The value enabled is shared with B_ENABLE_VOICECHANNEL_SERVER and B_3RD_PARTY_ENABLED, so all
    * three constants are equal strings. Code that receives enabled cannot tell from the text which
    * of the three was meant.
    */
   public static final String B_ENABLE_RADIUS_SERVER                = "enabled";
   /**
    * B_SMTP_SMS_GATEWAY_AUTH_ENABLED holds the same authenabled. Any comparison treats the two
    * constants as one value, and a hash-based set of both has size one.
    */
   public static final String B_ENABLE_SMTP_AUTH                    = "authenabled";
   public static final String B_ENABLE_SMTP_HTML                    = "htmlenabled";
   /**
    * Shares debug with B_ENABLE_RADIUS_DEBUG. A switch on a String cannot list both constants as
    * case labels, because the compiler rejects duplicate case values and both labels evaluate to
    * debug.
    */
   public static final String B_ENABLE_XML_DEBUG_LOG                = "debug";
   public static final String B_FAIL_IF_NO_STRINGS                  = "inclockonnostrings";
   public static final String B_FORCE_PIN_CHANGE_ON_CREATE          = "changeaftercreate";
   public static final String B_FORCE_PIN_CHANGE_ON_RESET           = "changeafterreset";
   public static final String B_REQUIRE_PASSWORD_FOR_PIN_CHANGE            = "passwordforpinchange";
   public static final String B_HELPDESK_CAN_VIEW_LOG               = "helpdesklogviewer";
   public static final String B_HELPDESK_CAN_VIEW_REPORTS           = "helpdeskreports";
   public static final String B_HELPDESK_CAN_VIEW_STATUS            = "helpdeskstatus";
   public static final String B_HELPDESK_CAN_MANAGE_OATH            = "helpdeskoath";
   public static final String B_WARN_DO_NOT_LOCK                    = "warnbutnotlocked";
   public static final String B_GLOBAL_HELPDESK                     = "globalhelpdeskflag";
   public static final String B_HELPDESK_RESET_PIN                  = "helpdeskreset";
   public static final String B_IGNORE_FQ_NAME_CHANGE               = "ignorenamechange";
   public static final String B_IGNORE_PINLESS_FOR_SINGLE_CHANNEL   = "singlechannelalwaysusepin";
   public static final String B_IMPORT_DISABLED_STATE               = "importdisabled";
   public static final String B_IMPORT_DISABLED_USERS               = "importdisabledusers";
   public static final String B_INITIAL_CREDENTIAL_IMPORT           = "initialcredentialimport";
   public static final String B_PROVISION_CODE_NUMBER               = "provisioncodenumber";
   public static final String B_JIGGLE_GLYPHS                       = "jiggleglyphs";
   public static final String B_MARK_AS_DELETED                     = "markdeleted";
   public static final String B_MIGRATE_APPEND_DATA                 = "append";
   public static final String B_MULTIPLE_AUTH                       = "multipleauth";
   public static final String B_NO_TRANSPORT_IS_ERROR               = "notransporterror";
   public static final String B_PERMIT_EMPTY_RADIUS_ATTR            = "emptyattributes";
   public static final String B_PID_AUTH_BEFORE_CHANGEPIN           = "checkchangepin";
   public static final String B_PID_AUTH_BEFORE_LOGIN               = "checklogin";
   public static final String B_PID_AUTH_BEFORE_RESET               = "checkreset";
   public static final String B_PID_AUTH_BEFORE_RESETCODE           = "checkresetcode";
   public static final String B_PID_AUTH_BEFORE_SECURITYSTRINGS     = "checksecuritystrings";
   public static final String B_PID_AUTH_BEFORE_SESSIONSTART        = "checksessionstart";
   public static final String B_PID_MATCH_BY_DEVICE_ID              = "devicematch";
   public static final String B_PID_MATCH_BY_SESSION_ID             = "sessionmatch";
   public static final String B_PID_MATCH_BY_SOURCE_IP              = "sourcematch";
   public static final String B_PIN_SEQUENCES_ALLOWED               = "patternsok";
   public static final String B_POOL_ENABLED                        = "pool";
   public static final String B_PROCESS_STOP                        = "stop";
   /**
    * This value, user_reset_allowed and type_sync are the only B_ values that contain underscores;
    * the others run their words together. A value built by joining words without separators would
    * not equal any of these three.
    */
   public static final String B_PROVISION_ALLOWED                   = "provision_allowed";
   public static final String B_PSWIN_STORE_SMS                     = "pswinstore";
   public static final String B_RANDOMLY_ORDERED                    = "randomlyordered";
   public static final String B_REPLACE_PREVIOUS_SMS                = "pswinreplace";
   public static final String B_REPOS_CHANGE_REPOS                  = "reposchangeable";
   public static final String B_REPOS_CLASS_BROWSEABLE              = "browseable";
   public static final String B_AD_ALLOW_PASSWORD_EXPIRED_OR_TO_RESET = "adallowexpiredortoresetpassword";
   public static final String B_REPOS_DELETE_USERS                  = "deleteusers";
   public static final String B_REPOS_GROUP_ADMIN                   = "admin";
   public static final String B_REPOS_GROUP_DUAL                    = "dual";
   public static final String B_REPOS_GROUP_TELEPHONY                = "telephony";
   /**
    * B_REPOS_GROUP_OATH shares oath with S_OATH, and B_REPOS_GROUP_HELPDESK shares helpdesk with
    * G_POLICY_HELPDESK. Each pair compares equal even though the names sit in different prefix
    * blocks.
    */
   public static final String B_REPOS_GROUP_OATH                    = "oath";
   public static final String B_TYPE_SYNC                    =   "type_sync";
   public static final String B_REPOS_GROUP_HELPDESK                = "helpdesk";
   public static final String B_REPOS_GROUP_PINLESS                 = "pinless";
   public static final String B_REPOS_GROUP_SINGLE                  = "single";
   public static final String B_REPOS_GROUP_TOKEN                  = "token";
   public static final String B_REPOS_PARSE_PHONE_NUMBER            = "parsephone";
   public static final String B_REQUIRE_PWD                         = "enforcepassword";
   public static final String B_RESET_ON_EXPIRY                     = "resetonexpiry";
   public static final String B_RETURN_CHANGE_PINWARNING            = "returnwarn";
   public static final String B_RETURN_RADIUS_GROUPS                = "radiusgroups";
   public static final String B_ROTATE_TURING_LETTERS               = "rotateletters";
   public static final String B_SELF_RESET_ALLOWED                  = "user_reset_allowed";
   public static final String B_SEND_PID_DEVICE_KEY                 = "senddevicekey";
   public static final String B_SEND_PROVISION_AS_STRING            = "provisionasstring";
   public static final String B_SEND_RESET_AS_STRING                = "resetasstring";
   public static final String B_SET_CREDENTIALS_ON_CREATE           = "createcredentials";
   public static final String B_SINGLE_FONT_CAPTCHAS               = "singlefontcaptchas";
   /**
    * Repeats B_ENABLE_SMTP_AUTH's authenabled. Renaming either constant leaves both values as they
    * are, while editing the text of one splits them into distinct strings.
    */
   public static final String B_SMTP_SMS_GATEWAY_AUTH_ENABLED       = "authenabled";
   public static final String B_STORE_SMS                           = "smsstore";
   public static final String B_STRING_HEADER                       = "stringheader";
   public static final String B_TEST_ON_BORROW                      = "testonborrow";
   public static final String B_TEST_WHILE_IDLE                     = "testwhileidle";
   public static final String B_TRANSPORT_VERT                      = "verticalstrings";
   public static final String B_TRANSPORT_COPY_TO_ALERT             = "copytolalert";
   public static final String B_USE_DUMMY_SSL_SOCKET_FACTORY        = "usedummyssl";
   public static final String B_USE_SSL_BETWEEN_PEERS               = "ssl";
   public static final String B_USER_ATTR_PHONE                     = "phoneattr";
   public static final String B_USERNAME_IN_CHALLENGE               = "usernameinchallenge";
   public static final String B_XML_HELPDESK                        = "xmlhelpdeskflag";
   /**
    * Of the eight sync-named constants from here to B_SYNC_SECRET, only syncconfig, synchost,
    * syncport and syncsecret begin with sync. isbroker, id and the two periodstate values do not,
    * so a prefix test on sync finds four of the eight.
    */
   public static final String B_SYNC_CONFIGURATION                  = "syncconfig";
   public static final String B_SYNC_HOST                           = "synchost";
   public static final String B_SYNC_PORT                           = "syncport";
   public static final String B_SYNC_IS_BROKER                      = "isbroker";
   /**
    * The value id is held by six constants: this one and T_3RD_PARTY_ID, T_DATABASE_ID, T_MODE_ID,
    * T_REPOS_ID and T_TRANSPORT_ID. All six are the same interned String.
    */
   public static final String B_SYNC_ID                             = "id";
   public static final String B_SYNC_PERIOD_CHECK_STATE_BROKER      = "periodstatebroker";
   public static final String B_SYNC_PERIOD_CHECK_STATE_SYNC        = "periodstatesync";
   public static final String B_SYNC_SECRET                         = "syncsecret";


   /**
    * Opens the C_ block. The value group appears four times: here and in C_AGENT_GROUP,
    * C_NAS_GROUP and C_TRANSPORT_REPOS_GROUP. Those four cannot be told apart by value.
    */
   public static final String C_3RD_PARTY_REPOS_GROUP               = "group";
   public static final String C_AD_PORT                             = "port";
   public static final String C_ADDITIONAL_RADIUS_LOGGING           = "logging";
   public static final String C_AGENT_AUTH_MODE                     = "agentauthmode";
   public static final String C_AGENT_GROUP                         = "group";
   public static final String C_AUDIT_GROUP                         = "auditgroup";
   /**
    * The value database is also held by G_MIGRATION_DATABASE, G_REPOS_DB and S_DATABASE, so four
    * constants from three prefix blocks compare equal.
    */
   public static final String C_DATABASE_TYPE                       = "database";
   public static final String C_GSM_ALERT                           = "alertmessagetype";
   public static final String C_GSM_FLOW_CONTROL                    = "flowcontrol";
   public static final String C_GSM_PARITY                          = "parity";
   public static final String C_GSM_SERIAL_PORT                     = "serialport";
   public static final String C_GSM_STOP_BITS                       = "stopbits";
   public static final String C_GSM_STRING                          = "stringmessagetype";
   public static final String C_INIT_PASSWORD_OPTIONS               = "initpassword";
   public static final String C_ITAGG_DEFAULT_ROUTE                 = "route";
   /**
    * C_ITAGG_PROTOCOL, C_PSWIN_PROTOCOL and C_SMS_PROTOCOL all hold protocol. As compile-time
    * constants they are one interned object.
    */
   public static final String C_ITAGG_PROTOCOL                      = "protocol";
   public static final String C_MACROKIOSK_LINK_TYPE                = "link";
   public static final String C_MBLOX_SENDER_TYPE                   = "sendertype";
   public static final String C_MODE_TYPE                           = "mode";
   public static final String C_NAS_AUTH_MODE                       = "authmode";
   public static final String C_NAS_EAP_TYPE                        = "eaptype";
   public static final String C_NAS_GROUP                           = "group";
   public static final String C_NAS_VENDOR                          = "vendor";
   public static final String C_NON_EXISTENT_CHOICE                 = "faketype";
   public static final String C_PEER_PROXY                          = "peerproxy";
   public static final String C_PSWIN_PROTOCOL                      = "protocol";
   public static final String C_REPORT_EMAIL_TYPE                   = "emailtype";
   public static final String C_REPOS_RIGHTS_TYPE                   = "rightstype";
   /**
    * sslOptions and reposQualOptions keep capital letters. String.equals is case-sensitive, so
    * "sslOptions".equals("ssloptions") is false; only equalsIgnoreCase would treat those two
    * spellings as one.
    */
   public static final String C_REPOS_SSL                           = "sslOptions";
   public static final String C_REPOS_QUALIFIER_OPTIONS             = "reposQualOptions";
   public static final String C_REPOS_ATTR_QUALIFIER                = "reposattrqual";
   public static final String C_REPOS_TYPE                          = "type";
   public static final String C_SC_CONFIG                           = "file";
   public static final String C_SC_BACKGROUND_CONFIG                = "backgroundfile";
   public static final String C_SC_PATTERN_CONFIG                   = "renderpattern";
   public static final String C_SECURITY_STRING_TYPE                = "security_string_type";
   public static final String C_SMS_ENCODING_TYPE                   = "encoding";
   public static final String C_SMS_PROTOCOL                        = "protocol";
   /**
    * C_SMTP_LOG_LEVEL and C_XML_LOG_LEVEL both hold level. Either name yields the same string.
    */
   public static final String C_SMTP_LOG_LEVEL                      = "level";
   public static final String C_SMTP_LOG_TRIGGER                    = "trigger";
   public static final String C_SYNC_RULE                           = "syncrule";
   public static final String C_SYSLOG_FACILITY                     = "syslogfacility";
   public static final String C_SYSLOG_LEVEL                        = "sysloglevel";
   public static final String C_TARGET_DATABASE                     = "target";
   public static final String C_TRANSPORT_ALERT_GROUP               = "alertgroup";
   public static final String C_TRANSPORT_TWOWAY_GROUP              = "twowaygroup";
   public static final String C_TRANSPORT_DEST_ATTR                 = "attribute";
   public static final String C_TRANSPORT_REPOS_GROUP               = "group";
   public static final String C_WIN_DELIVERY_2_URL                  = "url";
   public static final String C_STOP_REPLY_TRANSPORT                = "stoptrans";
   public static final String C_XML_LOG_LEVEL                       = "level";

   /**
    * The only CN_ constant. Its value is upper case, so equals does not match cn; only
    * equalsIgnoreCase would treat the two as the same.
    */
   public static final String CN_ATTRIBUTE                          = "CN";

   /**
    * Opens the E_ block. The value password held by E_AOL_PASSWORD is also held by G_POLICY_PWD
    * and by nine H_ constants: H_AD_PWD, H_AVIVA_PASSWORD, H_CLICKATELL_PWD, H_GINA_DEMO_PWD,
    * H_GINA_PWD, H_JDBC_DATABASE_PWD, H_SMTP_SERVER_PWD, H_TXTTOOLS_PWD and H_VALUEFIRST_PWD. That
    * makes eleven equal constants.
    */
   public static final String E_AOL_KEYSTORE_PASSWORD               = "kspassword";
   public static final String E_AOL_PASSWORD                        = "password";
   public static final String E_LICENSE_KEY                         = "key";
   public static final String E_LICENSE_ENTITLEMENTS                = "entitlements";
   /**
    * online_licence contains licence with a c, while G_SERVER_LICENSE and T_3RD_PARTY_LICENSE hold
    * license with an s. "online_licence".contains("license") is false, so a substring test on one
    * spelling does not find the other.
    */
   public static final String E_LICENSE_ONLINE                      = "online_licence";

   /**
    * Opens the G_ block. Several of its values equal L_, S_ or T_ values, such as agents, peers,
    * nas, servers, grouprights, thirdparty, language and servername. A G_ constant and its
    * namesake elsewhere are the same string.
    */
   public static final String G_3RD_PARTY_GINA_DEMO                 = "ginademo";
   public static final String G_3RD_PARTY_REPOS_ATTR                = "reposattr";
   public static final String G_APPLIANCE_DATABASE                  = "appliancedatabase";
   public static final String G_APPLIANCE_SYNC                      = "appliancesync";
   public static final String G_CONFIG_PARAMS                       = "configurationparams";
   public static final String G_BANNED_PIN                          = "bannedpin";
   /**
    * The value general is held by five constants: this one and G_MODE_GENERAL, G_POLICY_GENERAL,
    * G_TRANSPORT_GENERAL and G_USERS_GENERAL.
    */
   public static final String G_DATABASE_GENERAL                    = "general";
   public static final String G_DATABASE_JDBC                       = "jdbc";
   public static final String G_DATABASE_MYSQL5                     = "mysql5";
   public static final String G_DATABASE_POOLS                      = "pools";
   /**
    * G_GINA_AD and G_REPOS_AD both hold activedirectory. Likewise G_LOGGING_XML and G_REPOS_XML
    * both hold xml, while G_REPOS_XML2 holds the distinct xml2.
    */
   public static final String G_GINA_AD                             = "activedirectory";
   public static final String G_LOGGING_SYSLOG                      = "syslog";
   public static final String G_LOGGING_XML                         = "xml";
   public static final String G_LOGGING_SMTP                        = "smtp";
   public static final String G_MIGRATION_DATABASE                  = "database";
   public static final String G_MOBILECLIENT_LOGIN                  = "mobileclient";
   public static final String G_MODE_GENERAL                        = "general";
   public static final String G_MODE_LIVE                           = "live";
   public static final String G_MODE_SLAVE                          = "slave";
   public static final String G_MODE_SYNCHRONIZED                   = "synchronized";
   public static final String G_OATH_POLICIES                       = "oathpolicies";
   public static final String G_OATH_TOKENS                         = "oathtokens";
   public static final String G_OATH_USERS                          = "oathusers";
   public static final String G_PID_DEVICE_POLICY                   = "devicepolicy";
   public static final String G_PID_SESSION_MANAGEMENT              = "session";
   public static final String G_POLICY_GENERAL                      = "general";
   public static final String G_POLICY_HELPDESK                     = "helpdesk";
   public static final String G_POLICY_LOGIN                        = "consolelogin";
   public static final String G_POLICY_PIN                          = "pin";
   public static final String G_POLICY_PWD                          = "password";
   public static final String G_POLICY_REPORTING                    = "reporting";
   public static final String G_POLICY_SELF_RESET                   = "selfreset";
   public static final String G_RADIUS_NAS                          = "nas";
   /**
    * The value server is held by four constants: this one and T_AD_SERVER, T_GINA_SERVER and
    * S_SERVER.
    */
   public static final String G_RADIUS_SERVER                       = "server";
   public static final String G_REPOS_AD                            = "activedirectory";
   public static final String G_REPOS_ADAM                          = "adam";
   public static final String G_REPOS_DB                            = "database";
   public static final String G_REPOS_LDAPRW                            = "ldapwriteable";
   public static final String G_REPOS_GROUP_RIGHTS                  = "grouprights";
   public static final String G_REPOS_GROUPS                        = "groups";
   public static final String G_REPOS_LDAP_MEM                      = "simpleldap";
   public static final String G_REPOS_SERVERS                       = "servers";
   public static final String G_REPOS_TYPES                         = "types";
   public static final String G_REPOS_XML                           = "xml";
   public static final String G_REPOS_XML2                           = "xml2";
   public static final String G_SERVER_3RD_PARTY                    = "thirdparty";
   public static final String G_SERVER_AGENTS                       = "agents";
   public static final String G_SERVER_DC                           = "dualchannel";
   public static final String G_SERVER_JOBS                         = "jobs";
   public static final String G_SERVER_LANGUAGE                     = "language";
   public static final String G_SERVER_LICENSE                      = "license";
   public static final String G_SERVER_NAME                         = "servername";
   public static final String G_SERVER_PEERS                        = "peers";
   public static final String G_SERVER_SC                           = "singlechannel";
   public static final String G_SERVER_SMTP                         = "smtp";
   public static final String G_SERVER_VOICECHANNEL                 = "voicechannel";
   /**
    * Declared among the G_ constants although its name starts with B_. It holds enabled, equal to
    * B_ENABLE_RADIUS_SERVER and B_3RD_PARTY_ENABLED. Where a field is declared in the source has
    * no effect on its value or access.
    */
   public static final String B_ENABLE_VOICECHANNEL_SERVER          = "enabled";
   
   public static final String G_SERVER_VERSION                      = "versioninfo";
   public static final String G_TRANSPORT_ALERTS                    = "alerts";
   public static final String G_USER_ATTRS                          = "attributes";
   public static final String G_TRANSPORT_GENERAL                   = "general";
   public static final String G_TRANSPORT_PROVISION                 = "provision";
   /**
    * Holds SMTP in upper case, while G_LOGGING_SMTP and G_SERVER_SMTP hold smtp. String.equals
    * does not treat them as the same, so this constant is a distinct value from the other two.
    */
   public static final String G_TRANSPORT_SMTP                      = "SMTP";
   public static final String G_USERS_GENERAL                       = "general";

   /**
    * Opens the H_ block. It contains three sets of equal values: password (shared with
    * E_AOL_PASSWORD and G_POLICY_PWD), pwd, and secret.
    */
   public static final String H_AD_PWD                              = "password";
   public static final String H_AGENT_SECRET                        = "secret";
   public static final String H_AGENT_ENCRYPTION_KEY                = "encryptionkey";
   public static final String H_AVIVA_PASSWORD                      = "password";
   public static final String H_BT_PWD                              = "btpasswd";
   public static final String H_CLICKATELL_PWD                      = "password";
   public static final String H_GINA_DEMO_PWD                       = "password";
   public static final String H_GINA_PWD                            = "password";
   /**
    * The value pwd is held by four constants: H_ITAGG_PWD, H_PSWIN_PWD,
    * H_SMTP_SMS_GATEWAY_PASSWORD and H_WIN_DELIVERY_2_PWD.
    */
   public static final String H_ITAGG_PWD                           = "pwd";
   public static final String H_JDBC_DATABASE_PWD                   = "password";
   public static final String H_MACROKIOSK_PWD                      = "pass";
   public static final String H_MBLOX_PARTNER_PWD                   = "partnerpassword";
   /**
    * H_AGENT_SECRET, H_NAS_SECRET and H_PEER_SECRET all hold secret, so the three are one interned
    * string.
    */
   public static final String H_NAS_SECRET                          = "secret";
   public static final String H_PEER_SECRET                         = "secret";
   public static final String H_PSWIN_PWD                           = "pwd";
   public static final String H_SMTP_SERVER_PWD                     = "password";
   public static final String H_SMTP_SMS_GATEWAY_PASSWORD           = "pwd";
   public static final String H_TXTTOOLS_PWD                        = "password";
   public static final String H_VALUEFIRST_PWD                      = "password";
   public static final String H_WIN_DELIVERY_2_PWD                  = "pwd";

   /**
    * Opens the L_ block. The value classes is held by five constants: L_3RD_PARTY_CLASSES,
    * L_DATABASE_CLASSES, L_MODE_CLASSES, L_REPOS_CLASSES and L_TRANSPORT_CLASSES. The singular
    * class is held by five T_ constants.
    */
   public static final String L_3RD_PARTY_CLASSES                   = "classes";
   public static final String L_AGENTS                              = "agents";
   public static final String L_DATABASE_CLASSES                    = "classes";
   /**
    * bannedpins is G_BANNED_PIN's bannedpin plus a trailing s.
    * "bannedpins".startsWith("bannedpin") is true while equals is false, so only a whole-value
    * comparison keeps the two apart.
    */
   public static final String L_BANNED_PINS                         = "bannedpins";
   public static final String L_MODE_CLASSES                        = "classes";
   public static final String L_NAS                                 = "nas";
   public static final String L_PEERS                               = "peers";
   public static final String L_PROVISION_HEADERS                   = "provisionheaders";
   public static final String L_REPORTING_COMPRESS_DAYS             = "compressdays";
   public static final String L_REPORTING_DELETE_DAYS               = "deletedays";
   public static final String L_REPOS_CLASSES                       = "classes";
   public static final String L_REPOS_GROUP_RIGHTS                  = "grouprights";
   public static final String L_REPOS_GROUPS                        = "groups";
   public static final String L_REPOS_SERVERS                       = "servers";
   public static final String L_NON_USER_REPOS_SERVER				= "nonuservers";
   public static final String L_SYSLOGS                             = "syslogs";
   public static final String L_USER_ATTRS                          = "attributes";
   public static final String L_TRANSPORT_CLASSES                   = "classes";

   /**
    * LOOKUP_GROUPS equals G_REPOS_GROUPS and L_REPOS_GROUPS, all groups. LOOKUP_ATTRIBUTES equals
    * G_USER_ATTRS and L_USER_ATTRS, all attributes.
    */
   public static final String LOOKUP_GROUPS                         = "groups";
   public static final String LOOKUP_ATTRIBUTES                     = "attributes";
   /**
    * Unlike the one-word values beside them, these values join words with underscores. The two
    * group values share the prefix repository_groups_ and differ only after it, as in any_group
    * versus no_group.
    */
   public static final String LOOKUP_ANY_GROUP                      = "repository_groups_any_group";
   public static final String LOOKUP_NO_GROUP                       = "repository_groups_no_group";
   public static final String LOOKUP_NO_ATTRIBUTE                   = "repository_attributes_none";
   public static final String LOOKUP_TRANSPORTS                     = "transports";

   public static final String LOOKUP_NO_TRANSPORT                   = "no_transport";

   /**
    * The only M_ constants. M_REPOS_ATTR_VALUE's attribute is also C_TRANSPORT_DEST_ATTR's value,
    * so the two compare equal.
    */
   public static final String M_REPOS_GROUP_DEFINITION               = "definition";
   public static final String M_REPOS_ATTR_VALUE                    = "attribute";

   /**
    * Opens the N_ block. It includes three constants holding timeout and three of the four holding
    * port; the fourth port is C_AD_PORT.
    */
   public static final String N_ACCT_LOCKOUT_MINUTES                = "acctlockoutminutes";
   public static final String N_AUDIT_DAYS_TO_KEEP                  = "auditdaystokeep";
   public static final String N_CAPTCHA_ALPHA_VALUE                 = "captchaalpha";
   public static final String N_CAPTCHA_CHARS_VISIBLE               = "captchachars";
   public static final String N_CAPTCHA_CYCLE_COUNT                 = "captchacycles";
   public static final String N_CAPTCHA_FRAME_DELAY                 = "captchadelay";
   public static final String N_CONNECTION_TEST_SECONDS             = "connectiontesttime";
   public static final String N_GSM_BIT_RATE                        = "bitrate";
   public static final String N_GSM_DATA_BITS                       = "bits";
   /**
    * N_GSM_TIMEOUT, N_PID_SESSION_TIMEOUT and N_SMTP_TIMEOUT hold timeout. N_INBOUND_TIMEOUT and
    * N_OTC_TIMEOUT merely end with it, so only endsWith would group all five.
    */
   public static final String N_GSM_TIMEOUT                         = "timeout";
   public static final String N_INACTIVE_ACCT_EXPIRY_DAYS           = "inactiveaccountdays";
   public static final String N_INBOUND_TIMEOUT                     = "inboundtimeout";
   public static final String N_JDBC_POOL_SIZE                      = "jdbcpoolsize";
   public static final String N_MAX_LOGIN_TRIES                     = "logintries";
   public static final String N_MAX_RADIUS_SESSIONS                 = "sessions";
   public static final String N_MAX_REPEATED_PIN_DIGITS             = "maxrepeats";
   public static final String N_MAX_SELF_RESET_TRIES                = "reset_tries";
   public static final String N_MIN_PIN_LENGTH                      = "pinsize";
   public static final String N_MSG_SEND_TIMEOUT                    = "sendtimeout";
   public static final String N_OTC_TIMEOUT                         = "otctimeout";
   public static final String N_PEER_HTTP_PORT                      = "httpport";
   public static final String N_PEER_RADIUS_ACCT_PORT               = "radiusaccport";
   public static final String N_PEER_RADIUS_AUTH_PORT               = "radiusauthport";
   public static final String N_PID_AUTO_DEVICES                    = "autodevices";
   public static final String N_PID_SESSION_TIMEOUT                 = "timeout";
   public static final String N_PIN_CHANGE_GRACE_DAYS               = "pinchangegrace";
   public static final String N_PIN_EXPIRY_AUTO_DAYS                = "pinexpiryautodays";
   public static final String N_PIN_EXPIRY_DAYS                     = "pinexpirydays";
   public static final String N_PIN_EXPIRY_WARNING_DAYS             = "pinexpirywarndays";
   public static final String N_PINLESS_OTC_LENGTH                  = "otclength";
   public static final String N_RADIUS_ACCT_PORT                    = "accountingport";
   public static final String N_RADIUS_AUTH_PORT                    = "authorizationport";
   public static final String N_RADIUS_SESSION_TTL                  = "radiusessionttl";
   /**
    * N_REPOS_LDAP_PORT, N_SMTP_SERVER_PORT, N_SMTP_SMS_GATEWAY_PORT and C_AD_PORT all hold port.
    * B_SYNC_PORT holds syncport and is distinct.
    */
   public static final String N_REPOS_LDAP_PORT                     = "port";
   public static final String N_RESET_LEAD_DAYS                     = "pinresetlead";
   public static final String N_SESSION_CLEANUP_INTERVAL            = "sessioncleanup";
   public static final String N_PROVISION_SESSION_TTL               = "provisionsessionttl";
   public static final String N_SMTP_LOG_COUNT                      = "count";
   public static final String N_SMTP_SERVER_PORT                    = "port";
   public static final String N_SMTP_SMS_GATEWAY_PORT               = "port";
   public static final String N_SMTP_TIMEOUT                        = "timeout";
   public static final String N_STRINGS_PER_MSG                     = "stringcount";
   /**
    * N_TIMEZONE_OFFSET holds timeoffset, while T_SMTP_TIME_OFFSET holds timezone. The names are
    * close, but the two values are different strings, so using one name in place of the other
    * changes which value is compared.
    */
   public static final String N_TIMEZONE_OFFSET                     = "timeoffset";
   public static final String N_USERS_MAX_SHOWN                     = "maxusers";
   public static final String N_USERS_PER_PAGE                      = "usersperpage";
   public static final String N_WARNING_ON_ACCT_INACTIVE            = "sendaccountinactivewarning";
   public static final String N_XML_LOG_FILE_SIZE                   = "filesize";
   public static final String N_XML_LOG_FILE_COMPRESS_DAYS          = "logcompressdays";
   public static final String N_XML_LOG_FILE_DELETE_DAYS            = "logdeletedays";

   /**
    * Opens the S_ block. thirdparty, database, logging, mode and oath each also appear under a G_,
    * C_ or B_ name, so the S_ prefix does not make these values unique.
    */
   public static final String S_3RD_PARTY                           = "thirdparty";
   public static final String S_APPLIANCE                           = "appliance";
   public static final String S_POSITIVE_ID                         = "positiveid";
   public static final String S_SYNCHRONIZATION                     = "synchronization";
   public static final String S_DATABASE                            = "database";
   public static final String S_GINA                                = "gina";
   public static final String S_INBOUND_STOP                        = "inboundstop";
   public static final String S_LOGGING                             = "logging";
   public static final String S_MIGRATION                           = "migration";
   public static final String S_MODE                                = "mode";
   public static final String S_OATH                                = "oath";
   public static final String S_POLICY                              = "policy";
   public static final String S_RADIUS                              = "radius";
   public static final String S_RADIUS_GROUP_STRING                 = "radiusgroupword";
   public static final String S_REPOS                               = "repository";
   public static final String S_SERVER                              = "server";
   public static final String S_TRANSPORT                           = "transport";
   public static final String S_USERS                               = "users";

   /**
    * Opens the T_ block, the largest. It reuses many values across families: class five times,
    * name six, from seven, username seven, url seven, usr three and host three. A T_ value alone
    * seldom shows which family it came from.
    */
   public static final String T_3RD_PARTY_ATTR_NAME                 = "attrname";
   public static final String T_3RD_PARTY_CLASS                     = "class";
   /**
    * Declared among the T_ constants despite its B_ name. It holds enabled, the same interned
    * string as B_ENABLE_RADIUS_SERVER and B_ENABLE_VOICECHANNEL_SERVER.
    */
   public static final String B_3RD_PARTY_ENABLED                    = "enabled";
   public static final String T_3RD_PARTY_ID                        = "id";
   public static final String T_3RD_PARTY_LICENSE                   = "license";
   public static final String T_ACCT_INACTIVE_MSG                   = "accountinactivemsg";
   public static final String T_ACCT_INACTIVE_WARNING               = "accountlockedwarning";
   public static final String T_ACCT_LOCKED_MSG                     = "accountlockedmsg";
   public static final String T_ACCT_UNLOCKED_MSG                   = "accountunlockedmsg";
   public static final String T_AD_ADMINISTRATOR                    = "administrator";
   public static final String T_AD_SERVER                           = "server";
   public static final String T_AGENT_IP                            = "ip";
   /**
    * T_AGENT_NAME, T_NAS_NAME, T_PEER_NAME, T_REPOS_GROUP_NAME, T_REPOS_SERVER_NAME and
    * T_USER_ATTR_NAME all hold name. T_AGENT_IP and T_NAS_IP likewise share ip.
    */
   public static final String T_AGENT_NAME                          = "name";
   public static final String T_ALT_USERNAME_ATTRIBUTES             = "altattributes";
   public static final String T_CORS_DOMAINS_ALLOWED                = "corsdomainallowed";
   public static final String T_URL_MSG_AGENT                       = "url";
	public static final String T_AOL_ACCOUNT_ID                      = "accountid";
	public static final String T_AOL_ALERT_ID                        = "alertid";
	public static final String T_AOL_KEYSTORE                        = "keystore";
	public static final String T_AOL_PUBLISHER_ID                    = "publisherid";
	/**
	 * T_AOL_REQUEST_URL and T_AVIVA_REQUEST_URL both hold requesturl, so the two compare equal
	 * despite their different families.
	 */
	public static final String T_AOL_REQUEST_URL                     = "requesturl";
	public static final String T_APPLIANCE_DATABASE_DRIVER           = "appliancedbdriver";
   public static final String T_AUDIT_TIDY_SCHEDULE                 = "audittidy";
   public static final String T_AVIVA_NAMESPACE                     = "namespace";
   public static final String T_AVIVA_REQUEST_URL                   = "requesturl";
   public static final String T_AVIVA_SYSTEM_NAME                   = "systemname";
   /**
    * The value username is held by seven T_ constants across the Aviva, Clickatell, JDBC, SMTP
    * server, SMTP-SMS gateway, TxtTools and ValueFirst families. T_MACROKIOSK_USERNAME holds user
    * and is distinct.
    */
   public static final String T_AVIVA_USERNAME                      = "username";
   public static final String T_BANNED_PIN_PATTERN                  = "badpin";
   public static final String T_BT_URL                              = "bturl";
   public static final String T_BT_USERNAME                         = "btusername";
   public static final String T_CHARACTER_DELIMITER                 = "stringdelimiter";
   public static final String T_SUPPORT_EMAIL_ADDRESS               = "supportemailaddress";
   public static final String T_SUPPORT_PHONE_NUMBER                = "supportphonenumber";
   public static final String T_VPN_URL_SCHEME                      = "vpnurlscheme";
   /**
    * Sits among the T_ constants although its name starts with B_. A scan of the B_ block alone
    * would miss it; its value syncindex also begins with sync, like several constants in that
    * block.
    */
   public static final String B_SYNC_INDEX                           =  "syncindex";


   public static final String T_CLICKATELL_API_ID                   = "apiid";
   public static final String T_CLICKATELL_USERNAME                 = "username";
   public static final String T_CONNECTION_TEST                     = "connectiontest";
   public static final String T_CREDENTIALS_MSG                     = "credentialsmsg";
   /**
    * Holds appliancedriver, while T_APPLIANCE_DATABASE_DRIVER holds appliancedbdriver. The names
    * differ only in word order, but the values are different strings, so exchanging the two
    * constants changes which value is compared.
    */
   public static final String T_DATABASE_APPLIANCE_DRIVER           = "appliancedriver";
   public static final String T_DATABASE_CLASS                      = "class";
   public static final String T_DATABASE_ID                         = "id";
   public static final String T_EXPIRY_DATE_ATTRIBUTE				= "expiryDateAttr";
   public static final String T_FIRST_NAME_ATTRIBUTE				= "firstNameAttr";
   public static final String T_GINA_ADMINISTRATOR                  = "administrator";
   public static final String T_GINA_DEMO_DOMAIN                    = "domain";
   public static final String T_GINA_SERVER                         = "server";
   public static final String T_GROUP_CONTAINER                     = "groupContainer";
   public static final String T_GROUP_NAME_ATTRIBUTE				= "groupNameAttr";
   public static final String T_GSM_PREFIX                          = "prefix";
   public static final String T_INACTIVE_USER_CHECK_SCHEDULE        = "inactiveuser";
   public static final String T_INBOUND_RULE                        = "inboundrule";
	public static final String T_INBOUND_NONE						 = "inboundnone";
	public static final String T_INBOUND_MESSAGEONLY				 = "inboundmessage";
	public static final String T_INBOUND_MATCH						 = "inboundmatch";
	public static final String T_RADIUS_INTERNAL_IPS				 = "internalips";
	/**
	 * The value from is held by seven constants: T_ITAGG_FROM, T_MACROKIOSK_FROM, T_PSWIN_FROM,
	 * T_SMTP_FROM, T_SMTP_LOG_FROM, T_SMTP_SMS_GATEWAY_FROM and T_VALUEFIRST_FROM.
	 * T_VALUEFIRST_FROM_CDMA holds the distinct fromcdma.
	 */
	public static final String T_ITAGG_FROM                          = "from";
   /**
    * T_ITAGG_USERNAME, T_PSWIN_USERNAME and T_WIN_DELIVERY_2_USERNAME hold usr, not username, so
    * they are not equal to the username constants.
    */
   public static final String T_ITAGG_USERNAME                      = "usr";
   public static final String T_JDBC_DATABASE_DRIVER                = "driver";
   public static final String T_JDBC_DATABASE_URL                   = "url";
   public static final String T_JDBC_DATABASE_USERNAME              = "username";
   public static final String T_MACROKIOSK_FROM                     = "from";
   public static final String T_MACROKIOSK_URL                      = "url";
   public static final String T_MACROKIOSK_USERNAME                 = "user";
   public static final String T_MBLOX_PARTNER_USERNAME              = "partnername";
   public static final String T_MBLOX_PROFILE_ID                    = "profile";
   public static final String T_MBLOX_SENDER                        = "sender";
   /**
    * url2 and url3 are shared: T_MBLOX_SERVER2_URL equals T_URL_GETSETTINGS, and
    * T_MBLOX_SERVER3_URL equals T_URL_COMPLETE. url1 belongs only to T_MBLOX_SERVER1_URL.
    */
   public static final String T_MBLOX_SERVER1_URL                   = "url1";
   public static final String T_MBLOX_SERVER2_URL                   = "url2";
   public static final String T_MBLOX_SERVER3_URL                   = "url3";
   public static final String T_MIGRATION_CONFIRMED                 = "confirmation";
   public static final String T_MODE_CLASS                          = "class";
   public static final String T_MODE_ID                             = "id";
   public static final String T_NAS_IP                              = "ip";
   public static final String T_NAS_NAME                            = "name";
   /**
    * Holds To with a capital T. equals does not match to or TO; only equalsIgnoreCase would.
    */
   public static final String T_NEXT_TO                             = "To";
   public static final String T_OTC_HDR                             = "codesheader";
   public static final String T_PEER_CONTEXT                        = "context";
   public static final String T_PEER_HOST                           = "host";
   public static final String T_PEER_NAME                           = "name";
   public static final String T_PEER_SYNC_SCHEDULE                  = "peersync";
   public static final String T_PID_DEVICE_KEY_MSG                  = "devicemsg";
   public static final String T_PIN_CHANGE_REQD_MSG                 = "pinchangerequiredmsg";
   public static final String T_PIN_CHANGED_MSG                     = "pinchangedmsg";
   public static final String T_PIN_EXPIRY_MSG                      = "pinexpirymsg";
   public static final String T_PIN_EXPIRY_SCHEDULE                 = "pinexpiry";
   public static final String T_QUICK_PROVISION_MSG                 = "quickprovisionmsg";
   public static final String T_MANUAL_PROVISION_MSG                 = "manualprovisionmsg";
   public static final String T_PROVISION_HEADER                    = "header";
   /**
    * These values are lowercase spellings of request header names, such as user-agent. Header
    * names are case-insensitive in HTTP, while String.equals is case-sensitive, so
    * "User-Agent".equals(T_PROVISION_USER_AGENT) is false. T_PROVISION_TIME and T_PROVISION_MSISDN
    * follow the same lowercase style.
    */
   public static final String T_PROVISION_X_WSB_IDENTITY            = "x-wsb-identity";
   public static final String T_PROVISION_X_WAP_PROFILE             = "x-wap-profile";
   public static final String T_PROVISION_X_WAP_CLIENTID            = "x-wap-clientid";
   public static final String T_PROVISION_X_UP_SUBNO                = "x-up-subno";
   public static final String T_PROVISION_X_UP_CALLING_LINE_ID      = "x-up-calling-line-id";
   public static final String T_PROVISION_X_ORANGE_ID               = "x-orange-id";
   public static final String T_PROVISION_X_NOKIA_MSISDN            = "x-nokia-msisdn";
   public static final String T_PROVISION_X_NOKIA_IMSI              = "x-nokia-imsi";
   public static final String T_PROVISION_X_NOKIA_ALIAS             = "x-nokia-alias";
   public static final String T_PROVISION_X_JPHONE_UID              = "x-jphone-uid";
   public static final String T_PROVISION_X_IMSI                    = "x-imsi";
   public static final String T_PROVISION_X_H3G_PARTY_COUNTRY       = "x-h3g-party-country";
   public static final String T_PROVISION_X_H3G_MSISDN              = "x-h3g-msisdn";
   public static final String T_PROVISION_X_AVANTGO_USERID          = "x-avantgo-userid";   
   public static final String T_PROVISION_USER_AGENT                = "user-agent";
	public static final String T_PROVISION_TIME						 = "provision-time";
	public static final String T_PROVISION_MSISDN					 = "msisdn";
	public static final String T_PSWIN_FROM                          = "from";
   public static final String T_PSWIN_PREFIX                        = "pswinprefix";
   public static final String T_PSWIN_USERNAME                      = "usr";
   public static final String T_PWD_MASK                            = "passwordmask";
   /**
    * The value url is held by seven constants: this one and C_WIN_DELIVERY_2_URL, T_URL_MSG_AGENT,
    * T_JDBC_DATABASE_URL, T_MACROKIOSK_URL, T_TXTTOOLS_URL and T_VALUEFIRST_URL. url4 belongs only
    * to T_URL_QR_CODE.
    */
   public static final String T_URL_PROVISIONING                    = "url";
   public static final String T_URL_GETSETTINGS                     = "url2";
   public static final String T_URL_COMPLETE                        = "url3";
   public static final String T_URL_QR_CODE                         = "url4";
   public static final String T_RADIUS_HOST_IP                      = "hostip";
   public static final String T_REPORT_TIDY_SCHEDULE                = "reporttidyschedule";
   public static final String T_REPORT_SOURCE_EMAIL                 = "sourceemail";
   public static final String T_REPORT_DEST_EMAIL                   = "destemail";
   public static final String T_REPORT_EMAIL_SUBJECT                = "emailsubject";
   public static final String T_REPOS_BASE_DN                       = "basedn";
   public static final String T_REPOS_CLASS                         = "class";
   public static final String T_REPOS_CONTAINER_CLASS               = "containerclass";
   public static final String T_REPOS_CONTAINER_NAME                = "containername";
   /**
    * disabledFlag and enabledFlag keep an inner capital F, as do the other camelCase T_REPOS_
    * values here, so equals matches them only when the case is exactly the same.
    */
   public static final String T_REPOS_DISABLED                      = "disabledFlag";
   public static final String T_REPOS_DOMAIN_QUALIFIER              = "domainQualifier";
   public static final String T_REPOS_ENABLED                       = "enabledFlag";
   public static final String T_REPOS_GROUP_NAME                    = "name";
   public static final String T_REPOS_GROUP_OLD_NAME                = "groupClassName";
   public static final String T_REPOS_HELPDESK_GROUP                = "helpdeskgroup";
   public static final String T_REPOS_ID                            = "id";
   public static final String T_REPOS_INITIAL_PIN_ATTR				= "pinattribute";
   public static final String T_REPOS_INITIAL_PWD_ATTR				= "pwdattribute";
   /**
    * memberAttribute and memberGroupAttribute use camelCase, while T_REPOS_MEMBER_OF_ATTR's
    * memberofattribute is all lowercase. "memberAttribute".equals("memberattribute") is false, so
    * within this one family the case of each value has to match as written.
    */
   public static final String T_REPOS_MEMBER_ATTR                   = "memberAttribute";
   public static final String T_REPOS_MEMBER_GROUP_ATTR             = "memberGroupAttribute";
   public static final String T_REPOS_MEMBER_OF_ATTR                = "memberofattribute";
   public static final String T_REPOS_PASSWORD_ATTR                 = "passwordattribute";
   public static final String T_REPOS_PHONE_REPLACE_FIRST           = "treposreplacefirst";
   public static final String T_REPOS_PHONE_REPLACE_WITH            = "treposreplacewith";
   public static final String T_REPOS_SEARCH_CONTEXT                = "searchContext";
   public static final String T_REPOS_SERVER_NAME                   = "name";
   public static final String T_REPOS_SYNC_SCHEDULE                 = "usersync";
   public static final String T_REPOS_USER_GROUP                    = "usergroup";
   /**
    * T_REPOS_USER_NAME holds userClassName and T_REPOS_GROUP_OLD_NAME holds groupClassName. Both
    * end in the same ClassName suffix but differ before it, so they are distinct strings.
    */
   public static final String T_REPOS_USER_NAME                     = "userClassName";
   public static final String T_REPOS_USERNAME_ATTR                 = "userattribute";
   public static final String T_REPOS_XML_FILENAME                  = "filename";
   public static final String T_RESET_CODE_MSG                      = "resetmsg";
   public static final String T_SECURITY_STRINGS_HDR                = "stringsheader";
   public static final String T_SERVER_LANGUAGE                     = "language";
   public static final String T_SERVER_NAME                         = "servername";
   public static final String T_SITE_ID                             = "siteid";
   /**
    * Most SMTP body and subject pairs end in bdy and sbj. The quick-provision, manual-provision,
    * provision-code and site-id pairs end in body and subj, and T_SMTP_SECURITY_STRINGS_BODY ends
    * in body beside stringssbj. A value cannot be derived from its partner by swapping one fixed
    * suffix.
    */
   public static final String T_SMTP_ACCT_INACTIVE_BODY             = "accountinactivebdy";
   public static final String T_SMTP_ACCT_INACTIVE_SUBJ             = "accountinactivesbj";
   public static final String T_SMTP_ACCT_INACTIVE_WARNING_BODY     = "accountinactivewarnbdy";
   public static final String T_SMTP_ACCT_INACTIVE_WARNING_SUBJ     = "accountinactivewarnsbj";
   public static final String T_SMTP_ACCT_LOCKED_BODY               = "accountlockedbdy";
   public static final String T_SMTP_ACCT_LOCKED_SUBJ               = "accountlockedsbj";
   public static final String T_SMTP_ACCT_UNLOCKED_BODY             = "accountunlockedbdy";
   public static final String T_SMTP_ACCT_UNLOCKED_SUBJ             = "accountunlockedsbj";
   public static final String T_SMTP_AUTHENTICATED_MESSAGE          = "authenticatedmessage";
   public static final String T_SMTP_AUTHENTICATED_SUBJECT          = "authenticatedsubject";
   public static final String T_SMTP_CC_ADDR                        = "createaddress";
   public static final String T_SMTP_CREDENTIALS_BODY               = "credentialsbdy";
   public static final String T_SMTP_CREDENTIALS_SUBJ               = "credentialssbj";
   public static final String T_SMTP_FROM                           = "from";
   /**
    * T_SMTP_HOST, T_SMTP_SMS_GATEWAY_HOST and T_PEER_HOST hold host. T_SYSLOG_HOST's sysloghost
    * and B_SYNC_HOST's synchost only end with it.
    */
   public static final String T_SMTP_HOST                           = "host";
   public static final String T_SMTP_LOCALE                         = "locale";
   public static final String T_SMTP_LOG_ACCT_AUDIT_ADDR            = "toaudit";
   public static final String T_SMTP_LOG_ACCT_CREATE_MESSAGE        = "messagecreate";
   public static final String T_SMTP_LOG_ACCT_CREATE_SUBJ           = "subjectcreate";
   public static final String T_SMTP_LOG_ACCT_DELETE_MESSAGE        = "messagedelete";
   public static final String T_SMTP_LOG_ACCT_DELETE_SUBJ           = "subjectdelete";
   public static final String T_SMTP_LOG_ACCT_LOCKED_ADDR           = "topolicy";
   public static final String T_SMTP_LOG_ACCT_LOCKED_SUBJ           = "subjectpolicy";
   public static final String T_SMTP_LOG_ERROR_ADDR                 = "toerrors";
   public static final String T_SMTP_LOG_ERROR_SUBJ                 = "subjecterrors";
   public static final String T_SMTP_LOG_FROM                       = "from";
   public static final String T_SMTP_OTC_SUBJ                       = "codessbj";
   public static final String T_SMTP_PID_DEVICE_KEY_BODY            = "devicebdy";
   public static final String T_SMTP_PID_DEVICE_KEY_SUBJ            = "devicesbj";
   public static final String T_SMTP_QUICK_PROVISION_SUBJ           = "smtpquickprovisionsubj";
   public static final String T_SMTP_QUICK_PROVISION_BODY           = "smtpquickprovisionbody";
   public static final String T_SMTP_MANUAL_PROVISION_SUBJ           = "smtpmanualprovisionsubj";
   public static final String T_SMTP_MANUAL_PROVISION_BODY          = "smtpmanualprovisionbody";
   public static final String T_SMTP_PIN_CHANGE_REQD_BODY           = "pinchangerequiredbdy";
   public static final String T_SMTP_PIN_CHANGE_REQD_SUBJ           = "pinchangerequiredsbj";
   public static final String T_SMTP_PIN_CHANGED_BODY               = "pinchangedbdy";
   public static final String T_SMTP_PIN_CHANGED_SUBJ               = "pinchangedsbj";
   public static final String T_SMTP_PIN_EXPIRY_BODY                = "pinexpirybdy";
   public static final String T_SMTP_PIN_EXPIRY_SUBJ                = "pinexpirysbj";
   public static final String T_SMTP_PROVISION_CODE_BODY            = "smtpprovisioncodebody";
   public static final String T_SMTP_PROVISION_CODE_SUBJ            = "smtpprovisioncodesubj";
   public static final String T_SMTP_RESET_CODE_BODY                = "resetbdy";
   public static final String T_SMTP_RESET_SUBJ                     = "resetsbj";
   public static final String T_SMTP_SECURITY_STRINGS_SUBJ          = "stringssbj";
   /**
    * Holds stringsbody, while its subject partner holds stringssbj. Turning stringssbj into its
    * body by swapping sbj for bdy gives stringsbdy, which does not equal this value.
    */
   public static final String T_SMTP_SECURITY_STRINGS_BODY          = "stringsbody";
   public static final String T_SMTP_SERVER_USERNAME                = "username";
   public static final String T_SMTP_SITE_ID_BODY                   = "smtpsiteidbody";
   public static final String T_SMTP_SITE_ID_SUBJ                   = "smtpsiteidsubj";
   public static final String T_SMTP_SMS_GATEWAY_DOMAIN             = "domain";
   public static final String T_SMTP_SMS_GATEWAY_FROM               = "from";
   public static final String T_SMTP_SMS_GATEWAY_HOST               = "host";
   public static final String T_SMTP_SMS_GATEWAY_SUBJECT            = "subject";
   public static final String T_SMTP_SMS_GATEWAY_USERNAME           = "username";
   public static final String T_SMTP_TIME_OFFSET                    = "timezone";
   public static final String T_STOP_KEYWORDS                       = "stopkey";
   public static final String T_STOP_MESSAGE                        = "stopmessage";
   public static final String T_SURNAME_ATTRIBUTE                   = "surnameAttr";
   public static final String T_SYSLOG_HOST                         = "sysloghost";
   public static final String T_USER_ATTR_NAME                      = "name";
   public static final String T_TRANSPORT_CLASS                     = "class";
   public static final String T_TRANSPORT_ID                        = "id";
   public static final String T_TXTTOOLS_URL                        = "url";
   public static final String T_TXTTOOLS_USERNAME                   = "username";
   public static final String T_USER_CONTAINER                      = "userContainer";
   public static final String T_VALUEFIRST_FROM                     = "from";
   public static final String T_VALUEFIRST_FROM_CDMA                = "fromcdma";
   public static final String T_VALUEFIRST_URL                      = "url";
   public static final String T_VALUEFIRST_USERNAME                 = "username";
   public static final String T_VERSION                             = "version";
   public static final String T_WIN_DELIVERY_2_USERNAME             = "usr";
   public static final String T_XML_LOG_FILE_SCHEDULE               = "logfiletidy";


   public static final String CONFIG_VERSION_NUMBER                 = "3.11.4.0";

	/**
	 * Private, so no code outside this class can create an instance. With the class final, the
	 * fields are reachable only statically.
	 */
	private ConfigParameters()
	{
		// Calls Object's no-argument constructor, which the compiler would insert anyway. It has
		// no other effect, and the constructor is never reached from outside the class.
		super();
	}

}
