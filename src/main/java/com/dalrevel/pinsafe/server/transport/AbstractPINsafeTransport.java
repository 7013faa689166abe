/*
 * Base class for message transports: it turns each message type into text and hands the finished
 * text, with its destination, to the subclass's sendMessageText. Each type-specific send method
 * reads its template from configGroup, replaces that message's own placeholders, then calls
 * sendMessage, which applies replaceCommonFields before delivery. The code and string senders
 * first copy the layout options into the addHeader, delimiter and vertical fields, because
 * getFormattedStrings reads those fields rather than the configuration.
 * sendMessage(PINsafeMessage) passes this object to the message's dispatch method.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.ServerStore;
import com.dalrevel.pinsafe.server.message.AccountInactiveAlert;
import com.dalrevel.pinsafe.server.message.AccountInactiveWarning;
import com.dalrevel.pinsafe.server.message.AccountLockedAlert;
import com.dalrevel.pinsafe.server.message.AccountUnlockedAlert;
import com.dalrevel.pinsafe.server.message.ContextOneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.ContextSecurityStringsMessage;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.server.message.GenericMessage;
import com.dalrevel.pinsafe.server.message.ManualProvisionAlert;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.QuickProvisionAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

public abstract class AbstractPINsafeTransport implements PINsafeTransport,TransportDispatch {

	/**
	 * Holds every template and formatting option read by the send methods, so it must be assigned
	 * before registerConfig or any send method runs.
	 */
	protected ConfigurationGroup configGroup;
	
	/**
	 * Layout options read by getFormattedStrings and its helpers; the security-string and code
	 * senders overwrite them on each call, so they reflect the last settings applied.
	 */
	protected boolean addHeader=false;
	protected boolean vertical=false;
	protected String delimiter="";

	/**
	 * Leaves configGroup null, so a subclass using this constructor must assign it before use.
	 */
	public AbstractPINsafeTransport() {
		super();
	}

	/**
	 * Registers a group named identifier under the "transport" section and calls getName from
	 * here, before any subclass fields are initialised, so getName should not depend on them.
	 */
	public AbstractPINsafeTransport(String identifier) {
		this.configGroup=ConfigurationStore.getSection("transport").registerGroup(identifier);
		this.configGroup.setTranslationName(getName());
		this.configGroup.setGenerated(true);
	}
	
	/**
	 * The identifier is not used here; the supplied group is adopted and marked the same way as in
	 * the registering constructor.
	 */
	public AbstractPINsafeTransport(String identifier, ConfigurationGroup cg) {
		this.configGroup=cg;
		this.configGroup.setTranslationName(getName());
		this.configGroup.setGenerated(true);
	}

	/**
	 * With a non-empty delimiter, the delimiter goes between characters, so "abc" with "-" gives
	 * "a-b-c". The string must then be non-empty, because chars[0] is read unconditionally. A null
	 * or empty delimiter appends the string unchanged.
	 */
	protected void appendFormattedString(StringBuffer buffer, String string) {
		if(delimiter != null && !"".equals(delimiter)) {
			char [] chars = string.toCharArray();
			buffer.append(chars[0]);
			for(int idx = 1; idx < chars.length; idx++) {
				buffer.append(delimiter);
				buffer.append(chars[idx]);
			}
		} else {
			buffer.append(string);
		}
	}

	/**
	 * Keeps only ASCII digits, so "+44 (0)123" becomes "440123".
	 */
	protected String formatDestination(String dest) {
		return dest.replaceAll("[^0-9]", "");
	}
	
	/**
	 * An empty array fails in either branch, because both read strings[0] first.
	 */
	public String getFormattedStrings(String strings[]) {
		return
			vertical
				? getVerticalStrings(strings)
				: getHorizontalStrings(strings);
	}

	/**
	 * Puts each string on its own line, optionally under a header row cut from headerString. With
	 * two or more strings each gets a two-digit index from 00 and a blank line after it, so
	 * {"12345","67890"} without header or delimiter gives "12345 - 00", a blank line, "67890 -
	 * 01", a blank line.
	 */
	protected String getHorizontalStrings(String[] strings) {
		
		StringBuffer buffer=new StringBuffer();
		// The first string's length sizes the header for every string, and substring on
		// headerString fails if it exceeds ten characters.
		int codeLength=strings[0].length();
		
		if (strings.length==1) {
			if (addHeader) {
				appendFormattedString(buffer, AbstractPINsafeTransport.headerString.substring(0,codeLength));				
				buffer.append("\r\n");
			}
			appendFormattedString(buffer, strings[0]);
			buffer.append("\r\n");
		} else {
			for (int i=0;i<strings.length;i++) {
				if (addHeader) {
					appendFormattedString(buffer, AbstractPINsafeTransport.headerString.substring(0,codeLength));				
					buffer.append("\r\n");
				}

				appendFormattedString(buffer, strings[i]);
				buffer.append(" - ");
				buffer.append(String.format("%02d", i));
				buffer.append("\r\n\r\n");
			}
		}
		return buffer.toString();
	}

	/**
	 * Used as the configuration group's translation name and called from the constructors.
	 */
	public abstract String getName();

	/**
	 * Writes one character per line, each preceded by its position digit t%10 when addHeader is
	 * set, then the delimiter. For example "ABC" with header and ":" gives "1:A", "2:B", "3:C"; a
	 * tenth position shows "0".
	 */
	protected String getVerticalStrings(String[] strings) {
		
		StringBuffer buffer=new StringBuffer();
		// Every string is cut to this length, so a string shorter than the first one makes
		// substring fail.
		int codeLength=strings[0].length();
		
		
		if (strings.length==1) {	
			for (int t=1;t<=codeLength;t++) {
				if (addHeader) {
					buffer.append(String.valueOf(t%10));
				}
				buffer.append(delimiter);
				buffer.append(strings[0].substring(t-1,t));
				buffer.append("\r\n");
			}
		} else {
			for (int i=0;i<strings.length;i++) {
				for (int t=1;t<=codeLength;t++) {
					if (addHeader) {
						buffer.append(String.valueOf(t%10));
					}
					buffer.append(delimiter);
					buffer.append(strings[i].substring(t-1,t));
					// The "  String NN" label goes on the fifth row only, so strings shorter than
					// five characters carry no label.
					if (t==5) {
						buffer.append("  String "+String.format("%02d", i));
					}
					buffer.append("\r\n");

				}
				// A blank line separates one string's column from the next.
				buffer.append("\r\n");
			}
		}

		return buffer.toString();
	}

	/**
	 * Registers the various configuration variables required for this transport.
	 */
	protected final void registerConfig() {
		// %CR and %LF become carriage return and line feed in replaceCommonFields, giving a CRLF
		// break; %PASSWORD and %PIN are replaced earlier by sendCredentialsAlert.
		configGroup.registerString("credentialsmsg","Your new Swivel credentials are:%CR%LFUsername: %NAME%CR%LFPassword: %PASSWORD%CR%LFPIN: %PIN");						
		configGroup.registerString("sendprovisioncode","Server Id: %SITE_ID\nTo get the server settings click the following URL: %URL_SETTINGS%SITE_ID\nProvision code: %CODE\nTo provision your device, click the following URL: %URL_PROVISION%CODE");
		configGroup.registerString("codesheader","Swivel One Time Code Message %NUMBER%CR%LF%OTC");
		configGroup.registerString("stringsheader","PINsafe Security String Message %NUMBER%CR%LF%STRING");
		configGroup.registerBoolean("stringheader", true);				// Whether or not the header row of digits is added to the strings
		configGroup.registerString("stringdelimiter", "");				// The delimiter placed between each string character
		configGroup.registerBoolean("verticalstrings", false);			// If true, the strings are sent as vertical columns.
		// %DAYS is filled from the message's expiry days by sendPinExpiryAlert.
		configGroup.registerString("pinexpirymsg","Your PIN is set to expire in %DAYS days. If you do not change your PIN before it expires you will no longer be permitted to log in.");
  		configGroup.registerString("pinchangerequiredmsg", "You are now required to change your PIN. If you do not change your PIN at this time you will not be permitted to log in on subsequent attempts.");
  		// %TIME and %DATE are filled from the change date using the default locale's time and date
  		// formats.
  		configGroup.registerString("pinchangedmsg", "Your PINsafe PIN was changed at %TIME on %DATE. If you did not perform this change please contact your system administrator immediately.");
        configGroup.registerString("accountlockedmsg", "Your Swivel account has been locked. Please contact your system administrator for assistance.");
        configGroup.registerString("accountunlockedmsg", "Your Swivel account has been unlocked.");
        configGroup.registerString("accountinactivemsg", "Your Swivel account has become inactive, as you have not used it recently. Please contact your system administrator for assistance.");
        // This key holds the inactivity warning, not a lock message; sendAccountInactiveWarning
        // and needToSendMessage both read it.
        configGroup.registerString("accountlockedwarning", "Your Swivel account will become inactive in %DAYS day(s) if you do not use it. Please contact your system administrator for assistance.");
        // %URL_COMPLETE comes from the policy group's url3 setting and %URL_NAME from the
        // URL-encoded username.
        configGroup.registerString("quickprovisionmsg", "Mobile provision code: %CODE\nTo auto provision, click here: %URL_COMPLETE%SITE_ID/%URL_NAME/%CODE");
        configGroup.registerString("manualprovisionmsg", "Server Id: %SITE_ID\nTo get the server settings, click here: %URL_SETTINGS%SITE_ID\nProvision code: %CODE\nTo provision your device, click here: %URL_PROVISION%CODE");
        configGroup.registerString("resetmsg", "Swivel account reset code: %CODE");
        configGroup.registerString("devicemsg", "A new PositiveID device has been allocated for you, registration key: %KEY");
	}

	/**
	 * An empty template disables its message type. Types with no branch here, such as code and
	 * string messages, keep "true" and are always sent; a null template also counts as enabled,
	 * since "".equals(null) is false.
	 */
	public boolean needToSendMessage(PINsafeMessage message) {
		String text="true";

		if (message instanceof AccountInactiveAlert) {
			text = configGroup.getString("accountinactivemsg");						
		} else if (message instanceof AccountInactiveWarning) {				
			text = configGroup.getString("accountlockedwarning");
		} else if (message instanceof AccountLockedAlert) {				
			text = configGroup.getString("accountlockedmsg");
		} else if (message instanceof AccountUnlockedAlert) {
			text = configGroup.getString("accountunlockedmsg");
		} else if (message instanceof CredentialsAlert) {					
			text = configGroup.getString("credentialsmsg");
		} else if (message instanceof DeviceKeyAlert) {					
			text = configGroup.getString("devicemsg");
		} else if (message instanceof PinChangedAlert) {
			text = configGroup.getString("pinchangedmsg");
		} else if (message instanceof PinChangeRequiredAlert) {
			text = configGroup.getString("pinchangerequiredmsg");
		} else if (message instanceof PinExpiryAlert) {
			text = configGroup.getString("pinexpirymsg");
		} else if (message instanceof QuickProvisionAlert) {
			text = configGroup.getString("quickprovisionmsg");
		} else if (message instanceof ManualProvisionAlert) {			
			text = configGroup.getString("manualprovisionmsg");
		} else if (message instanceof ResetCodeAlert) {			
			text = configGroup.getString("resetmsg");
		}
		
		if ("".equals(text)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Runs after the type-specific replacements, so only shared placeholders remain. %NAME is
	 * replaced first, then the line-break and space tokens, the site id and user attributes.
	 */
	protected String replaceCommonFields(PINsafeMessage m, String t) {
		String result = t.replace("%NAME", m.getUsername());
		result = result.replace("%CR", "\r");
		result = result.replace("%LF", "\n");
		result = result.replace("%SPACE", " ");

        // String.replace throws on a null replacement, so a missing site id becomes empty text.
        String siteId = ServerStore.getSiteId();
        if (siteId == null)
            siteId = "";
        result = result.replace("%SITE_ID", siteId);
		
		// Replace each %{attribute} placeholder with the user's attribute value
		int attrStart = result.indexOf("%{");
		// The database is fetched once per call, even when the text holds no attribute
		// placeholders.
		Database db=DatabaseManager.getDatabase();
		// The scan resumes after each substituted value, so an attribute value that itself
		// contains "%{name}" is not expanded. An unmatched "%{" ends the loop
		// and is left in the text.
		while (attrStart >= 0) {
			// The search for the closing brace starts after "%{"; indexOf returns -1 when none
			// exists, which stops the loop. For example "Hi %{dept}!" with dept "Sales" becomes
			// "Hi Sales!", and an unknown attribute simply disappears.
			int attrEnd = result.indexOf('}', attrStart + 2);
			if (attrEnd > 0) {
				String attrName = result.substring(attrStart + 2, attrEnd);
				String attr = db.getAttributeForUser(m.getUsername(), attrName);
				if (attr == null)
					attr = "";
				result = result.substring(0, attrStart) + attr + result.substring(attrEnd + 1);
				attrStart = result.indexOf("%{", attrStart + attr.length());
			} else
				attrStart = -1;
		}
		
		return result;
	}

	/**
	 * The default template has neither %TIME nor %DATE, so these replacements change only a
	 * configured template that uses them.
	 */
	public boolean sendAccountInactiveAlert(AccountInactiveAlert msg) {
		String text = configGroup.getString("accountinactivemsg");            
		text = text.replace("%TIME", DateFormat.getTimeInstance().format(msg.getLockedDate()));
		text = text.replace("%DATE", DateFormat.getDateInstance().format(msg.getLockedDate()));
		return sendMessage(msg,text,true);
	}

	public boolean sendAccountInactiveWarning(AccountInactiveWarning msg){
		String text = configGroup.getString("accountlockedwarning");	
		// %DAYS becomes the message's inactivity delay in days.
		text = text.replace("%DAYS", Integer.toString(msg.getInactiveDelay()));
		return sendMessage(msg,text,true);							
	}

	public boolean sendAccountLockedAlert(AccountLockedAlert msg) {
		String text = configGroup.getString("accountlockedmsg");		
		text = text.replace("%TIME", DateFormat.getTimeInstance().format(msg.getLockedDate()));
		text = text.replace("%DATE", DateFormat.getDateInstance().format(msg.getLockedDate()));
		return sendMessage(msg,text,true);				
	}

	public boolean sendAccountUnlockedAlert(AccountUnlockedAlert msg) {
		String text = configGroup.getString("accountunlockedmsg");		
		text = text.replace("%TIME", DateFormat.getTimeInstance().format(msg.getUnlockedDate()));
		text = text.replace("%DATE", DateFormat.getDateInstance().format(msg.getUnlockedDate()));
		return sendMessage(msg,text,true);								
	}

	/**
	 * Reads no configuration, so the layout follows whatever addHeader, delimiter and vertical
	 * were last set by another send method or setHeader. The context string goes on the first
	 * line, with no template around the codes.
	 */
	public boolean sendContextOneTimeCodesMessage(ContextOneTimeCodesMessage msg) {
		StringBuffer text = new StringBuffer(msg.getContextString()).append("\r\n");
		text.append(getFormattedStrings(msg.getCodes()));
		return sendMessage(msg, text.toString(), false);		
	}

	public boolean sendContextSecurityStringsMessage(
			ContextSecurityStringsMessage msg) {
		// All three options are reloaded on every call before formatting, so configuration changes
		// take effect on the next message.
		addHeader = configGroup.getBoolean("stringheader");
		delimiter = configGroup.getString("stringdelimiter");
		vertical = configGroup.getBoolean("verticalstrings");
		String content = configGroup.getString("stringsheader");
		content = content.replace("%NUMBER", String.valueOf(msg.getNumber()));
		content = content.replace("%STRING", getFormattedStrings(msg.getStrings()));
		// The context string and a CRLF are placed before the filled template.
		StringBuffer text = new StringBuffer(msg.getContextString()).append("\r\n");
		text.append(content);
		return sendMessage(msg, text.toString(), false);		
	}
	
	public boolean sendCredentialsAlert(CredentialsAlert msg) {
		String text = configGroup.getString("credentialsmsg");		
		// %PIN is replaced after %PASSWORD; %NAME is left for replaceCommonFields.
		text = text.replace("%PASSWORD", msg.getPassword());
		text = text.replace("%PIN", msg.getPIN());
		return sendMessage(msg,text,true);
	}

	public boolean sendDeviceKeyAlert(DeviceKeyAlert msg) {
		String text = configGroup.getString("devicemsg");		
		text = text.replace("%KEY", msg.getKey());
		return sendMessage(msg,text,true);		
	}

	public boolean sendGenericMessage(GenericMessage msg) {
	  	// The message's own text is the template, so any %NAME, %CR, %LF, %SPACE, %SITE_ID or
	  	// %{attribute} in it is still expanded.
	  	return sendMessage(msg,msg.getMessageText(),true);
	}

	public boolean sendMessage(PINsafeMessage msg) {
		// Passes this object as the TransportDispatch to the message's dispatch method and returns
		// its result.
		return msg.dispatch(this);
	}

	/**
	 * The alert flag is passed through unchanged: the alert senders pass true, the code and string
	 * senders false.
	 */
	protected boolean sendMessage(PINsafeMessage m, String t, boolean alert) {
		return sendMessageText(m.getDestination(), replaceCommonFields(m, t), alert);
	}

	protected abstract boolean sendMessageText(String destination, String text, boolean alert);

	/**
	 * The digit header row is always off for codes; only the delimiter and vertical layout come
	 * from configuration.
	 */
	public boolean sendOneTimeCodesMessage(OneTimeCodesMessage msg) {
		addHeader = false;
		delimiter = configGroup.getString("stringdelimiter");
		vertical = configGroup.getBoolean("verticalstrings");
		String header = configGroup.getString("codesheader");
		header = header.replace("%NUMBER", String.valueOf(msg.getNumber()));
		// The formatted code block replaces %OTC after %NUMBER has been filled.
		header = header.replace("%OTC",getFormattedStrings(msg.getCodes()));
		return sendMessage(msg, header, false);		
	}

	public boolean sendPinChangedAlert(PinChangedAlert msg) {
		String text = configGroup.getString("pinchangedmsg");		
		text = text.replace("%TIME", DateFormat.getTimeInstance().format(msg.getChangeDate()));
		text = text.replace("%DATE", DateFormat.getDateInstance().format(msg.getChangeDate()));
		return sendMessage(msg,text,true);										
	}

	public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert msg) {
		String text = configGroup.getString("pinchangerequiredmsg");			
		// The template is sent with no message-specific replacement.
		return sendMessage(msg,text,true);															
	}

	public boolean sendPinExpiryAlert(PinExpiryAlert msg) {
		String text = configGroup.getString("pinexpirymsg");		
		text = text.replace("%DAYS", String.valueOf(msg.getExpiryDays()));
		return sendMessage(msg, text, true);		
	}

	public boolean sendQuickProvisionAlert(QuickProvisionAlert msg) {
		// The completion URL is read from the "selfreset" group in the "policy" section on each
		// send.
		String urlComplete = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url3");
		String text = configGroup.getString("quickprovisionmsg");
		text = text.replace("%URL_COMPLETE", urlComplete);
		text = text.replace("%SITE_ID", msg.getSiteId());
		// %URL_NAME must be replaced before %NAME, since replacing %NAME first would turn
		// "%URL_NAME" into "%URL_" plus the username. URLEncoder turns "j smith" into "j+smith".
		text = text.replace("%URL_NAME", URLEncoder.encode(msg.getUsername(), StandardCharsets.UTF_8));
		text = text.replace("%NAME", msg.getUsername());
		text = text.replace("%CODE", msg.getProvisionCode());
		return sendMessage(msg, text, true);		
	}

	public boolean sendManualProvisionAlert(ManualProvisionAlert msg) {
        // Two separate settings supply the provisioning URL ("url") and the settings URL ("url2").
        String urlProvision = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url");
        String urlGetSettings = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url2");
		String text = configGroup.getString("manualprovisionmsg");
		text = text.replace("%URL_SETTINGS", urlGetSettings);
		// The site id comes from the message here, so ServerStore's site id in replaceCommonFields
		// does not reach this placeholder.
		text = text.replace("%SITE_ID", msg.getSiteId());
		text = text.replace("%URL_PROVISION", urlProvision);
		text = text.replace("%CODE", msg.getProvisionCode());
		return sendMessage(msg, text, true);				
	}

	public boolean sendResetCodeAlert(ResetCodeAlert msg) {
		String text = configGroup.getString("resetmsg");
		// Only %CODE is template-specific; shared placeholders are handled in sendMessage.
		text = text.replace("%CODE", msg.getResetCode());
		return sendMessage(msg, text, true);						
	}

	/**
	 * Same flow as sendContextSecurityStringsMessage without the leading context line.
	 */
	public boolean sendSecurityStringsMessage(SecurityStringsMessage msg) {
		addHeader = configGroup.getBoolean("stringheader");
		delimiter = configGroup.getString("stringdelimiter");
		vertical = configGroup.getBoolean("verticalstrings");
		String header = configGroup.getString("stringsheader");	
		header = header.replace("%NUMBER",String.valueOf(msg.getNumber()));
		header = header.replace("%STRING", getFormattedStrings(msg.getStrings()));		
		return sendMessage(msg, header, false);		
	}

	/**
	 * Sets the header flag for later formatting; the next security-string or code send overwrites
	 * it.
	 */
	protected void setHeader(boolean h) {
		addHeader = h;
	}

	/**
	 * Supplies the digit header for horizontal layout; its ten characters cap the header length.
	 */
	private static String headerString="1234567890";

}
