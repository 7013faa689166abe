/*
 * Collects the string vocabulary of the AgentXML protocol: result values, the request path, action
 * names, element names, policy keys and user attribute names. AgentXmlRequest wraps every request
 * in a SASRequest element that carries Version and Secret. It then adds an Action element named by
 * one of the ACTION_ values, plus the elements that action needs, and after sending compares the
 * parsed Result with AGENT_XML_PASS. Every member is a static final String, so the class is used
 * only through its constants.
 */
package com.dalrevel.pinsafe.client.agent;

public class AgentAPI
{
   /**
    * Result values the server returns; AgentXmlRequest.actionSucceeded treats only an exact match
    * of AGENT_XML_PASS as success, so any other value, including these two, counts as failure.
    */
   public static final String AGENT_XML_FAIL = "FAIL";
   public static final String AGENT_XML_PASS = "PASS";
   public static final String AGENT_XML_REPROVISION = "REPROVISION";

   // AgentXML protocol version number.
   public static final String AGENT_XML_VERSION = "3.6";

   /**
    * Path passed with the server address to the request base class when an AgentXmlRequest is
    * constructed.
    */
   public static final String PATH_AGENT_XML = "AgentXML";

   /**
    * Values for the Action element; AgentXmlRequest sends one per request, written verbatim, so
    * changing a value changes what goes over the wire.
    */
   public static final String ACTION_CHANGE_PIN = "ChangePIN";
   public static final String ACTION_CHECK_PASSWORD = "CheckPassword";
   public static final String ACTION_EXISTS = "Exists";
   public static final String ACTION_EXISTSBYATTRTIBUTE = "ExistsByAttribute";
   public static final String ACTION_GET_PROVISION_URL = "GetProvisionUrl";
   public static final String ACTION_HAS_CACHED_PASSWORD = "HasCachedPassword";
   public static final String ACTION_LOGIN = "Login";
   public static final String ACTION_GENERATE_CLAIM = "GenerateClaim";
   public static final String ACTION_GENERATE_SSOCLAIM = "GenerateSSOClaim";
   public static final String ACTION_MESSAGE = "Message";
   public static final String ACTION_OCRA_VERIFY = "OcraVerify";
   public static final String ACTION_PING = "Ping";
   public static final String ACTION_PROVISION = "Provision";
   public static final String ACTION_PROVISION_CODE = "ProvisionCode";
   public static final String ACTION_RESET = "Reset";
   public static final String ACTION_RESET_CODE = "ResetCode";

   public static final String RESET_PASSWORD = "ResetPassword";

   public static final String ACTION_SECURITY_STRINGS = "SecurityStrings";
   /**
    * The action value and the STRING_INDEX element name below share the text TransportIndex, just
    * as ACTION_SECURITY_STRINGS, ACTION_PROVISION_CODE and ACTION_RESET_CODE share theirs with
    * element names; editing one side alone makes them diverge.
    */
   public static final String ACTION_STRING_INDEX = "TransportIndex";
   public static final String ACTION_SESSION_START = "SessionStart";
   public static final String ACTION_OATH_SYNC = "OathSync";

   // Attributes:
   public static final String ACTION = "Action";
   /**
    * Element names used inside SASRequest and the response; AgentXmlRequest sends Action,
    * Username, Password, OTC, NewOTC, NewPassword, ProvisionCode, ResetCode, Id, OTP1, OTP2,
    * Version and Secret.
    */
   public static final String ATTRIBUTE = "Attribute";
   public static final String CHANNEL = "Channel";
   public static final String CLAIM = "Claim";
   public static final String CLAIM_ENDPOINT = "ClaimEndpoint";
   public static final String COMBINED = "Combined";
   public static final String ERROR = "Error";
   public static final String ID = "Id";
   public static final String NEW_OTC = "NewOTC";
   public static final String NEW_PASSWORD = "NewPassword";
   public static final String OCRA_CHALLENGE = "OcraChallenge";
   public static final String OCRA_RESPONSE = "OcraResponse";
   public static final String OTC = "OTC";
   public static final String OTP1 = "OTP1";
   public static final String OTP2 = "OTP2";
   public static final String POLICIES = "Policies";
   public static final String POLICY = "Policy";
   /**
    * Policy keys use lower camel case, unlike the capitalised element names around them.
    */
   public static final String POLICYID = "id";
   public static final String POLICYPINENTRY = "promptForPinOTCExtraction";
   public static final String POLICYPINENTRYCHOICE = "allowToSetPromptForPin";
   public static final String POLICYBROWSESTRINGS = "allowUserToBrowseStrings";
   public static final String SUPPORTEMAILADDRESS = "supportEmailAddress";
   public static final String SUPPORTPHONENUMBER = "supportPhoneNumber";
   public static final String SHOWSETTINGS = "showSettings";
   public static final String VPNURLSCHEME = "vpnUrlScheme";
   public static final String SYNCINDEX = "syncIndex";
   public static final String PROVISIONCODENUMBER = "provisionCodeNumber";
   public static final String PROVISIONURL = "ProvisionURL";
   public static final String PASSWORD = "Password";
   public static final String PROVISION_CODE = "ProvisionCode";
   public static final String PUSH_ID = "PushId";
   public static final String DEVICE_OS = "DeviceOS";
   public static final String REQUEST_ID = "RequestID";
   public static final String RESET_CODE = "ResetCode";
   public static final String RESULT = "Result";
   public static final String SAS_REQUEST = "SASRequest";
   public static final String SAS_RESPONSE = "SASResponse";
   public static final String SECRET = "Secret";
   public static final String SECTION = "section";
   /**
    * Short codes SEC_POL and UX_POL, distinct in form from the element names.
    */
   public static final String SECURITY_POLICY = "SEC_POL";
   public static final String USEREXPERIENCE_POLICY = "UX_POL";
   public static final String SHOW = "show";
   public static final String SECURITY_STRINGS = "SecurityStrings";
   public static final String SESSION_CONTEXT = "SessionContext";
   public static final String SESSION_ID = "SessionID";
   public static final String SOURCE = "Source";
   public static final String STRING_INDEX = "TransportIndex";
   public static final String THIRD_PARTY = "ThirdParty";
   public static final String THIRD_PARTY_DATA = "Data";
   public static final String THIRD_PARTY_NAME = "Name";
   public static final String USERNAME = "Username";
   public static final String VERSION = "Version";
   public static final String WARNING = "Warning";
   /**
    * Element names for a user attribute pair, separate from the Attribute element above.
    */
   public static final String USER_ATTRIBUTE_NAME = "AttributeName";
   public static final String USER_ATTRIBUTE_VALUE = "AttributeValue";

   // User Attribute Names:
   public static final String ATTRIBUTE_NAME_EMAIL = "email";
   public static final String ATTRIBUTE_NAME_TELEPHONE = "telephone";

   /**
    * Lowercase like the policy keys rather than capitalised like the element names.
    */
   public static final String PRODUCT = "product";

}
