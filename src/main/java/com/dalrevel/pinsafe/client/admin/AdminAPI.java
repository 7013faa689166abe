/*
 * Names shared by the admin XML requests: element and attribute names, two result words, the
 * request path and the protocol version. PINsafeMessage, PINsafeReport and requestElement read
 * some of these constants. Other classes here write the same strings as literals, so a change here
 * must be matched in those literals.
 */
package com.dalrevel.pinsafe.client.admin;

public final class AdminAPI {

    public static final String ADMIN_XML_FAIL = "FAIL";
    public static final String ADMIN_XML_PASS = "PASS";
    /**
     * Written as the "version" attribute on every admin root element by
     * BaseAdminXmlRequest.requestElement, so changing it changes what every admin request
     * declares.
     */
    public static final String ADMIN_XML_VERSION = "3.97";
    /**
     * Has the same value as the literal path that the BaseAdminXmlRequest constructor passes to
     * its superclass. The two have to stay equal.
     */
    public static final String PATH_ADMIN_XML = "AdminXML";
    public static final String COUNT_LICENSED = "licensed";
    public static final String COUNT_TOTAL = "total";
    /**
     * Attribute names start here. Several share the value "name", distinguished only by the
     * element they sit on: ATTR_ATTR_NAME, ATTR_GROUP_NAME, ATTR_REPOSITORY_NAME,
     * ATTR_TRANSPORT_NAME and ATTR_USER_NAME.
     */
    public static final String ATTR_ATTR_NAME = "name";
    public static final String ATTR_ATTR_VALUE = "value";
    public static final String ATTR_CREDENTIALS_AUTO_CREATE = "autocreate";
    public static final String ATTR_CREDENTIALS_PASSWORD = "password";
    public static final String ATTR_CREDENTIALS_PIN = "pin";
    public static final String ATTR_CREDENTIALS_SEND = "send";
    public static final String ATTR_GROUP_NAME = "name";
    public static final String ATTR_HISTORY_COUNT = "count";
    public static final String ATTR_HISTORY_TYPE = "type";
    public static final String ATTR_IDLE_CREATED_DTM = "created";
    public static final String ATTR_IDLE_LAST_CHANGE_PIN_DTM = "changePin";
    public static final String ATTR_IDLE_LAST_LOGIN_DTM = "lastLogin";
    public static final String ATTR_IDLE_SELF_RESET_DTM = "selfReset";
    public static final String ATTR_IDLE_SINCE_DATE = "since";
    public static final String ATTR_MESSAGE_DEST = "dest";
    public static final String ATTR_MESSAGE_TEXT = "text";
    public static final String ATTR_OATH_SERIALNUMBER = "SerialNumber";
    /**
     * Same value as ATTR_IDLE_LAST_CHANGE_PIN_DTM. The two differ only by the element that carries
     * them.
     */
    public static final String ATTR_POLICY_CHANGE_PIN = "changePin";
    public static final String ATTR_POLICY_DELETED = "deleted";
    public static final String ATTR_POLICY_DISABLED = "disabled";
    public static final String ATTR_POLICY_INACTIVE = "inactive";
    public static final String ATTR_POLICY_LOCKED = "locked";
    public static final String ATTR_POLICY_PIN_NEVER_EXPIRES = "pinNeverExpires";
    /**
     * PINsafeReport writes this attribute through the constant. syncRepo and the HelpdeskRequest
     * repository overloads write the same name as a literal.
     */
    public static final String ATTR_REPOSITORY = "repository";
    public static final String ATTR_REPOSITORY_NAME = "name";
    /**
     * These are the two attributes requestElement sets on every root element, with the shared
     * secret and ADMIN_XML_VERSION as values.
     */
    public static final String ATTR_REQUEST_SECRET = "secret";
    public static final String ATTR_REQUEST_VERSION = "version";
    public static final String ATTR_RIGHTS_DUAL = "dual";
    public static final String ATTR_RIGHTS_TELEPHONY = "telephony";
    public static final String ATTR_RIGHTS_HELPDESK = "helpdesk";
    public static final String ATTR_RIGHTS_PINLESS = "pinless";
    public static final String ATTR_RIGHTS_SINGLE = "single";
    public static final String ATTR_RIGHTS_SWIVLET = "swivlet";
    public static final String ATTR_TRANSPORT_DESTINATION = "destination";
    public static final String ATTR_TRANSPORT_NAME = "name";
    public static final String ATTR_USER_NAME = "name";
    public static final String ATTR_URL = "url";
    /**
     * Element names start here. ADMIN_REQUEST and HELPDESK_REQUEST are root names passed in as
     * requestType, and HelpdeskRequest passes the latter as a literal.
     */
    public static final String ATTRIBUTES = "Attributes";
    public static final String ATTRIBUTE = "Attribute";
    public static final String SCHEDULE = "Schedule";
    public static final String ACTIVITY = "Activity";
    public static final String ADMIN_REQUEST = "AdminRequest";
    public static final String ADMIN_RESPONSE = "AdminResponse";
    public static final String ALERT = "Alert";
    public static final String ALL_USERS = "AllUsers";
    public static final String ALL_USERS_DETAILED = "AllUsersDetailed";
    public static final String COUNT_USERS = "CountUsers";
    public static final String CREATE = "Create";
    public static final String CREDENTIALS = "Credentials";
    public static final String DELETE = "Delete";
    public static final String DEST = "Dest";
    public static final String DISABLED = "Disabled";
    public static final String EVENT = "Event";
    public static final String ERROR = "Error";
    public static final String GROUP = "Group";
    public static final String GROUPS = "Groups";
    public static final String HELPDESK_REQUEST = "HelpdeskRequest";
    public static final String HELPDESK_RESPONSE = "HelpdeskResponse";
    public static final String HISTORY = "History";
    public static final String IDLE = "Idle";
    public static final String LOCKED = "Locked";
    /**
     * PINsafeMessage builds a Message element holding a User element, which holds a String or an
     * Alert element carrying the text.
     */
    public static final String MESSAGE = "Message";
    public static final String OATH = "Oath";
    public static final String PARSE_ERROR = "ParseError";
    public static final String POLICY = "Policy";
    public static final String READ = "Read";
    /**
     * PINsafeReport builds a Report root and adds one child per requested report: LOCKED,
     * DISABLED, IDLE, ALL_USERS, ALL_USERS_DETAILED, HISTORY and COUNT_USERS.
     */
    public static final String REPORT = "Report";
    public static final String REPOSITORY = "Repository";
    /**
     * RESET, SYNC, REPOSITORY, UPDATE and STRINGS match the literals used by the element factory
     * methods in BaseAdminXmlRequest and HelpdeskRequest.
     */
    public static final String RESET = "Reset";
    public static final String RESULT = "Result";
    public static final String RIGHTS = "Rights";
    public static final String STRING = "String";
    public static final String STRINGS = "Strings";
    public static final String SYNC = "Sync";
    public static final String SYNC_USER = "SyncUser";
    public static final String TEXT = "Text";
    public static final String UPDATE = "Update";
    public static final String USER = "User";
    public static final String GET_CONFIG = "GetConfig";
    public static final String ERROR_GROUPS = "ErrorGroups";
}
