/*
 * String constants naming the elements and attributes of admin and helpdesk request and response
 * documents, so that the code building them and the code reading them use the same spelling. The
 * class has only public static final String fields and no methods. Several attribute constants
 * share a value. The group, transport and user name attributes are all "name". The idle and policy
 * change-PIN attributes differ only in letter case.
 */
package com.dalrevel.pinsafe.client;

public final class AdminAPI {
	
	/**
	 * Secret and version attributes carried on the admin request element.
	 */
	public static final String ATTRIBUTE_ADMIN_REQUEST_SECRET = "secret";
	public static final String ATTRIBUTE_ADMIN_REQUEST_VERSION = "version";
	public static final String ATTRIBUTE_CREDENTIALS_PASSWORD = "password";
	public static final String ATTRIBUTE_CREDENTIALS_PIN = "pin";
	public static final String ATTRIBUTE_GROUP_NAME = "name";
	/**
	 * Note the capital "PIN" here, while the policy attribute below is spelled "changePin"; the
	 * two are different strings.
	 */
	public static final String ATTRIBUTE_IDLE_CHANGE_PIN = "changePIN";
	public static final String ATTRIBUTE_IDLE_CREATED = "created";
	public static final String ATTRIBUTE_IDLE_LOGIN = "lastLogin";
	public static final String ATTRIBUTE_IDLE_SELF_RESET = "selfReset";
	public static final String ATTRIBUTE_IDLE_SINCE_DATE = "since";
	public static final String ATTRIBUTE_POLICY_CHANGE_PIN = "changePin";
	public static final String ATTRIBUTE_POLICY_DISABLED = "disabled";
	public static final String ATTRIBUTE_POLICY_LOCKED = "locked";
	public static final String ATTRIBUTE_POLICY_PIN_NEVER_EXPIRES = "pinNeverExpires";
	public static final String ATTRIBUTE_REPOSITORY = "repository";
	public static final String ATTRIBUTE_RIGHTS_DUAL = "dual";
	public static final String ATTRIBUTE_RIGHTS_HELPDESK = "helpdesk";
	public static final String ATTRIBUTE_RIGHTS_PINLESS = "pinless";
	public static final String ATTRIBUTE_RIGHTS_SINGLE = "single";
	public static final String ATTRIBUTE_RIGHTS_SWIVLET = "swivlet";
	public static final String ATTRIBUTE_TRANSPORT_DESTINATION = "destination";
	/**
	 * Same value as the group and user name attributes, so code reading "name" needs the enclosing
	 * element to know which one it is.
	 */
	public static final String ATTRIBUTE_TRANSPORT_NAME = "name";
	public static final String ATTRIBUTE_USER_NAME = "name";
	/**
	 * Element names start here; each value is the constant's suffix written in mixed case.
	 */
	public static final String ELEMENT_ADMIN_REQUEST = "AdminRequest";
	public static final String ELEMENT_ADMIN_RESPONSE = "AdminResponse";
	public static final String ELEMENT_ALERT = "Alert";
	public static final String ELEMENT_CREATE = "Create";
	public static final String ELEMENT_CREDENTIALS = "Credentials";
	public static final String ELEMENT_DELETE = "Delete";
	public static final String ELEMENT_DISABLED = "Disabled";
	public static final String ELEMENT_ERROR = "Error";
	public static final String ELEMENT_GROUP = "Group";
	public static final String ELEMENT_GROUPS = "Groups";
	public static final String ELEMENT_HELPDESK_REQUEST = "HelpdeskRequest";
	public static final String ELEMENT_HELPDESK_RESPONSE = "HelpdeskResponse";
	public static final String ELEMENT_IDLE = "Idle";
	public static final String ELEMENT_LOCKED = "Locked";
	public static final String ELEMENT_PARSE_ERROR = "ParseError";
	public static final String ELEMENT_POLICY = "Policy";
	public static final String ELEMENT_READ = "Read";
	public static final String ELEMENT_REPORT = "Report";
	public static final String ELEMENT_RESET = "Reset";
	public static final String ELEMENT_RESULT = "Result";
	public static final String ELEMENT_RIGHTS = "Rights";
	public static final String ELEMENT_STRING = "String";
	public static final String ELEMENT_STRINGS = "Strings";
	public static final String ELEMENT_UPDATE = "Update";
	public static final String ELEMENT_USER = "User";

}
