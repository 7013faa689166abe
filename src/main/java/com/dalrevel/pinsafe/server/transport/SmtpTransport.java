/*
 * Sends account, PIN, code and provisioning notices as email over SMTP, with one send method for
 * each kind of message. Each send method gets a connection pool from getPool and builds a
 * MimeMessage for the message's destination with getMessage. It then fills subject and body
 * templates from configGroup by replacing % placeholders, and finishes through
 * setSubjectAndContent and sendSmtpMessage. Templates get their defaults in the constructor under
 * this transport's own group, while host, port, timeouts and login come from the shared server
 * "smtp" group. A MessagingException in any send method is logged and reported as false instead of
 * being thrown.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.AccountInactiveAlert;
import com.dalrevel.pinsafe.server.message.AccountInactiveWarning;
import com.dalrevel.pinsafe.server.message.AccountLockedAlert;
import com.dalrevel.pinsafe.server.message.AccountUnlockedAlert;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.DeviceKeyAlert;
import com.dalrevel.pinsafe.server.message.ManualProvisionAlert;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.QuickProvisionAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.utility.ProvisioningUtil;
import com.dalrevel.pinsafe.utility.EntityEncodingDataSource;
import com.dalrevel.pinsafe.utility.SMTPConnectionPool;
import com.dalrevel.pinsafe.utility.SMTPConnectionPoolFactory;
import com.dalrevel.pinsafe.utility.SmtpMailing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * configGroup, replaceCommonFields, getFormattedStrings and the addHeader, delimiter and vertical
 * fields are not declared in this class, so they come from AbstractPINsafeTransport.
 */
public class SmtpTransport extends AbstractPINsafeTransport {

    /**
     * Pool name passed to SMTPConnectionPoolFactory on every getPool call, together with the
     * settings read at that moment.
     */
    private static final String SMTP_POOL = "SMTP_Transport";

    private static final String URL_NAME = "%URL_NAME";

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SmtpTransport.class);

    /**
     * Static, so every SmtpTransport instance reads host, port, timeout, authentication and debug
     * settings from this one shared group, registered once when the class loads.
     */
    private static ConfigurationGroup smtpGroup = ConfigurationStore.getSection("server").registerGroup("smtp");

    /**
     * Used only when htmlenabled is true, to turn the finished plain body into HTML before it is
     * attached.
     */
    private SmtpTransportHTMLHelper smtpTransportHTMLHelper = new SmtpTransportHTMLHelper();

    /**
     * Registers every template and option with its default under this transport's own configGroup.
     * Each key here must match a getString lookup below; for example, needToSendMessage and the
     * send methods both read the body keys.
     */
    public SmtpTransport(String identifier) {
        super(identifier);

        configGroup.registerString("from", "administrator@localhost");

        // When false, setSubjectAndContent sends the body as plain text; when true, it goes
        // through the HTML helper and an EntityEncodingDataSource.
        configGroup.registerBoolean("htmlenabled", false);

        configGroup.registerString("credentialssbj", "Swivel Account Details");
        configGroup.registerString("credentialsbdy",
            "A new account has been created for you, Username %NAME, Password: %PASSWORD, PIN: %PIN.");

        // One-time code messages have a subject template but no body template; the body is built
        // entirely by getFormattedStrings.
        configGroup.registerString("codessbj", "Swivel One Time Code Message %NUMBER");

        configGroup.registerString("stringssbj", "PINsafe Security String Message %NUMBER");
        // %STRING is the only placeholder filled in sendSecurityStringsMessage; with this default,
        // the body is just the formatted strings.
        configGroup.registerString("stringsbody", "%STRING");
        // These three settings are copied into inherited fields at the start of
        // sendSecurityStringsMessage, not when the transport is built, so edits take effect on the
        // next send.
        configGroup.registerBoolean("stringheader", true);
        configGroup.registerString("stringdelimiter", "");
        configGroup.registerBoolean("verticalstrings", false);

        configGroup.registerString("pinexpirysbj", "Swivel PIN Expiry Warning");
        configGroup.registerString(
            "pinexpirybdy",
            "Your PIN is set to expire in %DAYS days. If you do not change your PIN before it expires you will no longer be permitted to log in.");

        configGroup.registerString("pinchangerequiredsbj", "Swivel PIN Change Required");
        configGroup.registerString(
            "pinchangerequiredbdy",
            "You are now required to change you PIN. If you do not change your PIN at this time you will not be permitted to log in on subsequent attempts.");

        configGroup.registerString("pinchangedsbj", "Swivel PIN Changed");
        configGroup.registerString(
            "pinchangedbdy",
            "Your PINsafe PIN was changed at %TIME on %DATE. If you did not perform this change please contact your system administrator immediately.");

        configGroup.registerString("accountlockedsbj", "Swivel Account Locked");
        configGroup.registerString("accountlockedbdy",
            "Your Swivel account has been locked. Please contact your system administrator for assistance.");

        configGroup.registerString("accountunlockedsbj", "Swivel Account Unlocked");
        configGroup.registerString("accountunlockedbdy", "Your Swivel account has been unlocked.");

        configGroup.registerString("accountinactivesbj", "Swivel Account Inactive");
        configGroup
            .registerString(
                "accountinactivebdy",
                "Your Swivel account has become inactive, as you have not used it recently. Please contact your system administrator for assistance.");

        configGroup.registerString("accountinactivewarnsbj", "Swivel Account Inactivity Warning");
        configGroup
            .registerString(
                "accountinactivewarnbdy",
                "Your Swivel account will become inactive in %DAYS days if you do not use it. Please contact your system administrator for assistance.");

        configGroup.registerString("resetsbj", "Swivel Account Reset Code");
        configGroup.registerString("resetbdy", "Reset code for your account: %CODE");

        configGroup.registerString("devicesbj", "PositiveID Device Registration");
        configGroup.registerString("devicebdy", "A new PositiveID device has been allocated for you, registration key: %KEY");

        // The quick-provision body uses the literal word url4, with no % sign, as a marker.
        // sendQuickProvisionAlert replaces it with the selfreset url4 setting followed by the
        // encoded provisioning URL.
        configGroup.registerString("smtpquickprovisionsubj", "Quick mobile provisioning");
        configGroup
            .registerString(
                "smtpquickprovisionbody",
                "Mobile provision code: %CODE\n"
                    + "To automatically provision your device, click the following URL: %URL_COMPLETE%SITE_ID/%URL_NAME/%CODE\n"
                    + " Click here to view QR Code: url4\n");

        // %URL_SETTINGS and %URL_PROVISION are filled from the selfreset url2 and url settings in
        // sendManualProvisionAlert.
        configGroup.registerString("smtpmanualprovisionsubj", "Manual mobile provisioning");
        configGroup
            .registerString(
                "smtpmanualprovisionbody",
                "Server Id: %SITE_ID\n"
                    + "To get the server settings automatically click the following URL: %URL_SETTINGS%SITE_ID\n"
                    + "Mobile provision code: %CODE\n"
                    + "To automatically provision your device, click the following URL: %URL_PROVISION%CODE");
    }

    /**
     * Builds the bare envelope: sender from the "from" setting, sent date set to now, and a single
     * To recipient. InternetAddress throws AddressException, a MessagingException, for an address
     * it cannot parse, and each caller catches that.
     */
    protected MimeMessage getMessage(Session s, String destination) throws MessagingException {
        MimeMessage m = new MimeMessage(s);

        m.setFrom(new InternetAddress(configGroup.getString("from")));
        m.setSentDate(new Date());
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(destination));

        return m;
    }

    @Override
    public String getName() {
        return "smtp";
    }

    /**
     * Reads the connection settings fresh on every call, so configuration changes reach the next
     * send without a restart.
     */
    protected SMTPConnectionPool getPool() {
        String hostName = smtpGroup.getString("host");
        int hostPort = smtpGroup.getLong("port").intValue();

        Long timeout1 = smtpGroup.getLong("timeout");
        Long timeout2 = ConfigurationStore.getSection("transport").getGroup("general").getLong("sendtimeout");

        // Picks the larger of the SMTP timeout and the general send timeout when both are set, or
        // whichever one is set, and uses 10 when neither is. Example: timeout 30 and sendtimeout
        // 60 give 60; both missing give 10.
        long nTimeout = 10;
        if (timeout1 == null) {
            if (timeout2 != null)
                nTimeout = timeout2.longValue();
        }
        else {
            if (timeout2 == null)
                nTimeout = timeout1.longValue();
            else
                nTimeout = Math.max(timeout1.longValue(), timeout2.longValue());
        }

        // The chosen value is multiplied by 1000, so the configured timeouts are read as seconds.
        // For example, 60 becomes 60000.
        long timeout = nTimeout * 1000L;

        // Should we authenticate SMTP
        boolean authenticate = smtpGroup.getBoolean("authenabled");
        // If authenticate is true, use the given username
        final String username = authenticate ? smtpGroup.getString("username") : "";
        // If authenticated is true, use the password from the config
        final String password = authenticate ? smtpGroup.getEncrypted("password") : "";

        // Read here and passed to the pool factory with the other settings.
        boolean debug = smtpGroup.getBoolean("smtpdebug");

        return SMTPConnectionPoolFactory.getInstance().getPool(SMTP_POOL, hostName, hostPort, timeout, authenticate, username, password,
            debug);

    }

    /**
     * Reads from this transport's own configGroup, not from the shared smtpGroup.
     */
    public String getStringValue(String key) {
        return configGroup.getString(key);
    }

    /**
     * Lets an administrator turn off one kind of message by setting its body template to an empty
     * string.
     */
    @Override
    public boolean needToSendMessage(PINsafeMessage message) {
        // Starts at a non-empty value, so message types with no branch below, such as
        // OneTimeCodesMessage and SecurityStringsMessage, are reported as needing to be sent.
        String text = "true";

        if (message instanceof AccountInactiveWarning) {
            text = configGroup.getString("accountinactivewarnbdy");
        }
        else if (message instanceof AccountInactiveAlert) {
            text = configGroup.getString("accountinactivebdy");
        }
        else if (message instanceof AccountLockedAlert) {
            text = configGroup.getString("accountlockedbdy");
        }
        else if (message instanceof AccountUnlockedAlert) {
            text = configGroup.getString("accountunlockedbdy");
        }
        else if (message instanceof CredentialsAlert) {
            text = configGroup.getString("credentialsbdy");
        }
        else if (message instanceof DeviceKeyAlert) {
            text = configGroup.getString("devicebdy");
        }
        else if (message instanceof PinChangedAlert) {
            text = configGroup.getString("pinchangedbdy");
        }
        else if (message instanceof PinChangeRequiredAlert) {
            text = configGroup.getString("pinchangerequiredbdy");
        }
        else if (message instanceof PinExpiryAlert) {
            text = configGroup.getString("pinexpirybdy");
        }
        else if (message instanceof QuickProvisionAlert) {
            text = configGroup.getString("smtpquickprovisionbody");
        }
        else if (message instanceof ManualProvisionAlert) {
            text = configGroup.getString("smtpmanualprovisionbody");
        }
        else if (message instanceof ResetCodeAlert) {
            text = configGroup.getString("resetbdy");
        }

        // Only an empty body returns false. A null from getString still returns true, because
        // "".equals(null) is false.
        return !"".equals(text);
    }

    @Override
    public boolean sendAccountInactiveAlert(AccountInactiveAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // The subject and body get the same replacements, so a placeholder works in either
            // one.
            String s = configGroup
                .getString("accountinactivesbj")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getLockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getLockedDate()));
            String c = configGroup
                .getString("accountinactivebdy")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getLockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getLockedDate()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_ACCOUNT_INACTIVE", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendAccountInactiveWarning(AccountInactiveWarning message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // %DAYS is the warning's inactive delay written as a plain integer. For example, a
            // delay of 14 turns "in %DAYS days" into "in 14 days".
            String s = configGroup.getString("accountinactivewarnsbj").replace("%DAYS", Integer.toString(message.getInactiveDelay()));
            String c = configGroup.getString("accountinactivewarnbdy").replace("%DAYS", Integer.toString(message.getInactiveDelay()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_ACCOUNT_INACTIVE_WARNING", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendAccountLockedAlert(AccountLockedAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            String s = configGroup
                .getString("accountlockedsbj")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getLockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getLockedDate()));
            String c = configGroup
                .getString("accountlockedbdy")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getLockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getLockedDate()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_ACCOUNT_LOCKED", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendAccountUnlockedAlert(AccountUnlockedAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // Uses the unlocked date, not a locked date, for %TIME and %DATE.
            String s = configGroup
                .getString("accountunlockedsbj")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getUnlockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getUnlockedDate()));
            String c = configGroup
                .getString("accountunlockedbdy")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getUnlockedDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getUnlockedDate()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_ACCOUNT_LOCKED", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendCredentialsAlert(CredentialsAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // The subject replaces %NAME, %PASSWORD and %PIN. The body replaces only %PASSWORD and
            // %PIN, so any other placeholder in it, including %NAME in the default, is passed on
            // unchanged to replaceCommonFields.
            String s = configGroup.getString("credentialssbj").replace("%NAME", message.getUsername())
                .replace("%PASSWORD", message.getPassword()).replace("%PIN", message.getPIN());
            String c = configGroup.getString("credentialsbdy").replace("%PASSWORD", message.getPassword())
                .replace("%PIN", message.getPIN());

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_CREDENTIALS", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendDeviceKeyAlert(DeviceKeyAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // %KEY is the device registration key, replaced in both subject and body.
            String s = configGroup.getString("devicesbj").replace("%KEY", message.getKey());
            String c = configGroup.getString("devicebdy").replace("%KEY", message.getKey());

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_KEY", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendMessage(PINsafeMessage msg) {
        // Returns whatever the message's dispatch returns for this transport, so the message
        // object decides which send method handles it.
        return msg.dispatch(this);
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        boolean result = false;
        // Called outside the try, so anything getPool throws reaches the caller; only
        // MessagingException is turned into a false result.
        SMTPConnectionPool pool = getPool();

        try {
            Message m = getMessage(pool.getSession(), destination);
            m.setText(text);
            // Updates the MIME headers to match the new text before the message is handed to the
            // mailer.
            m.saveChanges();
            result = sendSmtpMessage(pool, m);

        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_TEXT", destination, x);
        }

        return result;
    }

    @Override
    public boolean sendOneTimeCodesMessage(OneTimeCodesMessage message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // %NUMBER is the message's number, converted with String.valueOf.
            String s = configGroup.getString("codessbj").replace("%NUMBER", String.valueOf(message.getNumber()));
            // getFormattedStrings runs without first reloading addHeader, delimiter and vertical,
            // so it uses whatever values those inherited fields hold at that moment.
            String c = getFormattedStrings(message.getCodes());

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_OTC_MESSAGE", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendPinChangedAlert(PinChangedAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            String s = configGroup.getString("pinchangedsbj")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getChangeDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getChangeDate()));
            String c = configGroup.getString("pinchangedbdy")
                .replace("%TIME", DateFormat.getTimeInstance().format(message.getChangeDate()))
                .replace("%DATE", DateFormat.getDateInstance().format(message.getChangeDate()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_CHANGED_ALERT", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // Neither template is given any replacements here, so only the common fields in
            // setSubjectAndContent apply.
            String s = configGroup.getString("pinchangerequiredsbj");
            String c = configGroup.getString("pinchangerequiredbdy");

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_CHANGE_REQUIRED", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendPinExpiryAlert(PinExpiryAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // The subject and body both take the expiry day count for %DAYS.
            String s = configGroup.getString("pinexpirysbj").replace("%DAYS", String.valueOf(message.getExpiryDays()));
            String c = configGroup.getString("pinexpirybdy").replace("%DAYS", String.valueOf(message.getExpiryDays()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_EXPIRY_ALERT", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendQuickProvisionAlert(QuickProvisionAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());
            // The link base for the url4 marker and the base URL for %URL_COMPLETE come from the
            // policy section's selfreset group, not from this transport's group.
            String hyperlink = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url4");
            String subject = configGroup.getString("smtpquickprovisionsubj");

            String url = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url3");
            // The username is URL-encoded as UTF-8 so it can go into a link path; for example, "jo
            // smith" becomes "jo+smith". The encoded form is also what ProvisioningUtil receives.
            String usernameUrlEncoded = URLEncoder.encode(message.getUsername(), "UTF-8");
            String encodedProvisionURL = ProvisioningUtil.getEncodedURLForProvision(usernameUrlEncoded, message.getProvisionCode());

            // The order of replacements matters. %URL_NAME must be replaced before %NAME, because
            // %NAME is part of "%URL_NAME"; done the other way, "%URL_NAME" would become "%URL_"
            // followed by the raw username. The url4 marker is replaced last, with the selfreset
            // url4 value joined to the encoded provisioning URL.
            String c = configGroup.getString("smtpquickprovisionbody").replace("%URL_COMPLETE", url).replace("%SITE_ID", message.getSiteId())
                .replace("%URL_NAME", usernameUrlEncoded).replace("%NAME", message.getUsername()).replace("%CODE", message.getProvisionCode())
                .replace("url4", hyperlink + encodedProvisionURL);

            // Only the body gets placeholder replacements here; the subject template is used as
            // read.
            setSubjectAndContent(message, mail, subject, c);
            return sendSmtpMessage(pool, mail);

        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_QUICK_PROVISION_ALERT", message.getDestination(), x);
            return false;
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.error("SMTP_FAILED_UTF8_ENCODING_NOT_SUPPORTED");
            return false;
        }
    }

    @Override
    public boolean sendManualProvisionAlert(ManualProvisionAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            String s = configGroup.getString("smtpmanualprovisionsubj");
            // The provisioning and settings base URLs come from the selfreset url and url2
            // settings. None of the four placeholders is a substring of another, so their order
            // here does not affect the result.
            String urlProvision = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url");
            String urlGetSettings = ConfigurationStore.getSection("policy").registerGroup("selfreset").getString("url2");
            String c = configGroup.getString("smtpmanualprovisionbody").replace("%URL_SETTINGS", urlGetSettings)
                .replace("%SITE_ID", message.getSiteId()).replace("%URL_PROVISION", urlProvision).replace("%CODE", message.getProvisionCode());

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_PIN_EXPIRY_ALERT", message.getDestination(), x);
            return false;
        }

    }

    @Override
    public boolean sendResetCodeAlert(ResetCodeAlert message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // The reset code goes into both subject and body wherever %CODE appears.
            String s = configGroup.getString("resetsbj").replace("%CODE", message.getResetCode());
            String c = configGroup.getString("resetbdy").replace("%CODE", message.getResetCode());

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_RESET_CODE_ALERT", message.getDestination(), x);
            return false;
        }
    }

    @Override
    public boolean sendSecurityStringsMessage(SecurityStringsMessage message) {
        try {
            SMTPConnectionPool pool = getPool();

            Message mail = getMessage(pool.getSession(), message.getDestination());

            // These inherited fields are set on the instance before getFormattedStrings reads
            // them, so the values stay in place for later calls on the same transport, including
            // sendOneTimeCodesMessage.
            addHeader = configGroup.getBoolean("stringheader");
            delimiter = configGroup.getString("stringdelimiter");
            vertical = configGroup.getBoolean("verticalstrings");

            // %NUMBER in the subject is the message's number; the body's %STRING takes the
            // formatted strings produced below.
            String s = configGroup.getString("stringssbj").replace("%NUMBER", String.valueOf(message.getNumber()));

            String c = configGroup.getString("stringsbody").replace("%STRING", getFormattedStrings(message.getStrings()));

            setSubjectAndContent(message, mail, s, c);

            return sendSmtpMessage(pool, mail);
        }
        catch (MessagingException x) {
            LOGGER.error("SMTP_FAILED_SENDING_SECURITY_STRINGS", message.getDestination(), x);
            return false;
        }
    }

    /**
     * Protected so that sending can be replaced in a subclass; here it passes the pool and message
     * to the SmtpMailing singleton and returns its result.
     */
    protected boolean sendSmtpMessage(SMTPConnectionPool pool, Message msg) throws MessagingException {
        return SmtpMailing.getInstance().sendMessage(pool, msg);
    }

    /**
     * Sets the subject exactly as given, then runs the body through replaceCommonFields. Subjects
     * therefore get only the replacements their send method did, while bodies also get the common
     * ones.
     */
    private void setSubjectAndContent(final PINsafeMessage message, final Message mail, String s, String c) throws MessagingException {
        mail.setSubject(s);

        // Common fields are filled before any HTML conversion, so the substituted values are
        // formatted along with the rest of the body.
        c = replaceCommonFields(message, c);

        if (configGroup.getBoolean("htmlenabled")) {
            c = smtpTransportHTMLHelper.getStringAsFormattedHtml(c);
            // The HTML body is carried by an EntityEncodingDataSource with type text/html instead
            // of setText, and the X-Mailer header is added only on this path.
            mail.setDataHandler(new DataHandler(new EntityEncodingDataSource(c, "text/html")));
            mail.setHeader("X-Mailer", "pinsafe");
        }
        else {
            mail.setText(c);
        }

        // Brings the MIME headers in line with the subject and content just set, before the caller
        // sends the message.
        mail.saveChanges();
    }
}
