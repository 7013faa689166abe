/*
 * Sends audit emails over SMTP when users are created, deleted or authenticated, using settings
 * held in ConfigurationStore. One shared instance listens for changes to the logging/smtp,
 * server/smtp and repository/groups configuration groups. Each reload copies the SMTP server
 * settings into fields and sets the addresses, subjects and on/off flags of three inner mailers.
 * Each audit method fills a configured template by replacing placeholders such as $username, and
 * turns '~' into a newline. It then sends the text through a mailer, which reads the outer server
 * fields to open its own session and connection, and messaging failures are logged rather than
 * thrown.
 */
package com.dalrevel.pinsafe.server.audit;

import com.sun.mail.smtp.SMTPTransport;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.tuple.StringTuple;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 
 * Provides logging for significant events to an SMTP destination.
 * 
 */
public class AuditLogger implements
        ConfigurationListener
{
    /**
     * Holds the sender, recipient list and subject for one kind of audit mail. As a non-static
     * inner class it reads the outer logger's server, port, credential and timeout fields on every
     * send, so a reload takes effect on the next mail.
     */
    private class AuditMailer
    {
        private String from;
        private String subject;
        private String to;

        public AuditMailer()
        {

        };

        public String getTo()
        {
            return to;
        }

        /**
         * Each call builds a fresh session, message and transport. Nothing is kept open between
         * mails, and a MessagingException from any step goes to the caller.
         */
        public void sendMail(String message) throws MessagingException
        {
            Session s = getSession();

            Message m = new MimeMessage(s);
            m.setFrom(new InternetAddress(from));

            String[] toList = to.split(";|,");
            InternetAddress[] recipients = new InternetAddress[toList.length];

            for (int idx = 0; idx < toList.length; idx++)
                recipients[idx] = new InternetAddress(toList[idx]);

            m.setRecipients(MimeMessage.RecipientType.TO, recipients);
            m.setSubject(subject);
            m.setText(message);
            // Updates the message headers from its content before it is handed to the transport.
            m.saveChanges();

            SMTPTransport transport = (SMTPTransport)s
                    .getTransport("smtp");

            // With authentication the host, port and credentials are passed explicitly, and the
            // port string stored by reloadConfiguration is parsed back to an int here. Without
            // authentication, connect() takes host and port from the session properties built in
            // getSession.
            if (mailNeedsAuth)
                transport.connect(mailServer, Integer.valueOf(mailServerPort).intValue(), mailUser,
                        mailPassword);
            else
                transport.connect();

            // The finally block closes the transport even when sending fails, and the exception
            // still propagates to the caller.
            try
            {
                transport.sendMessage(m, m.getAllRecipients());
            }
            finally
            {
                transport.close();
            }
        }

        public void setFrom(String from)
        {
            this.from = from;
        }

        public void setSubject(String subject)
        {
            this.subject = subject;
        }

        public void setTo(String to)
        {
            this.to = to;
        }

    }

    /**
     * Holder class: the instance is built on first access through getInstance, and class
     * initialisation runs once.
     */
    private static class Singleton
    {
        // Singleton instance - JVM guarantees that this is only
        // initalized once.
        private static AuditLogger instance = new AuditLogger();
    }

    /**
     * Convenience method to write user creation information for auditing
     * purposes.
     * 
     * @param user
     *            The user created.
     */
    public static void create(PINsafeUser user, String transport)
    {
        // The static entry points forward to the shared instance, so the first call constructs it
        // and registers its configuration listeners.
        getInstance().auditCreate(user, transport);
    }

    /**
     * Convenience method to write user deletion information for auditing
     * purposes.
     * 
     * @param username
     *            Name of the user deleted.
     */
    public static void delete(String username, String transport)
    {
        getInstance().auditDelete(username, transport);
    }

    private static PINsafeLogger logger = PINsafeLogger.getLogger(
            AuditLogger.class);

    /**
     * Serves both as the label of the catch-all group option and as the filter value meaning that
     * created users of every group are audited.
     */
    private static final String ANY_GROUP = "Any Group";

    /**
     * Get the singleton instance of AuditLogger
     * 
     * @return AuditLogger instance
     */
    public static AuditLogger getInstance()
    {
        return Singleton.instance;
    }

    /**
     * Set only by reloadConfiguration; gates sending of create and delete mails.
     */
    private boolean auditActive = false;

    /**
     * Set only by reloadConfiguration; gates the per-user authentication mails.
     */
    private boolean auditAuthActive = false;

    /**
     * Shared by all authentication audits; because its recipient changes on every call,
     * auditAuthenticated sends through it only while holding its lock.
     */
    private final AuditMailer authMailer;

    private final AuditMailer createMailer;

    private final AuditMailer deleteMailer;

    /**
     * Copied from the server/smtp group on each reload and read by getSession and
     * AuditMailer.sendMail.
     */
    private boolean mailNeedsAuth;

    private String mailPassword;

    private String mailServer;

    private String mailServerPort;

    private String mailUser;

    /**
     * Milliseconds: the configured value is multiplied by 1000, so 30 becomes 30000.
     */
    private long timeout;

    /**
     * The auditgroup choice in logging/smtp; its options are rebuilt when the repository groups
     * change.
     */
    private ConfigurationChoice groupChoice;

    /**
     * Group a created user must belong to for a create mail to be sent, unless it equals
     * ANY_GROUP.
     */
    private String auditGroupName;

    /**
     * The mailers must exist before the final reloadConfiguration() call, because that call fills
     * in their addresses. The filter starts as ANY_GROUP and stays so only if the audit group choice
     * has no value.
     */
    private AuditLogger()
    {
        // Initialise the mailers
        createMailer = new AuditMailer();
        deleteMailer = new AuditMailer();
        authMailer = new AuditMailer();

        // Initialise the filter
        auditGroupName = ANY_GROUP;

        // Get handle to sections
        ConfigurationGroup smtpLoggingGroup = ConfigurationStore.getSection(
                "logging").registerGroup("smtp");

        // Add listener to automatically re-configure if required.
        smtpLoggingGroup.addListener(this);

        // Add listener to the SMTP server settings
        ConfigurationStore.getSection("server").registerGroup("smtp")
                .addListener(this);

        // Add listener for changes to the list of groups
        ConfigurationStore.getSection("repository").registerGroup("groups")
                .addListener(this);

        // Generate the config screen items
        groupChoice = ConfigurationStore.getSection("logging").registerGroup(
                "smtp").getChoice("auditgroup");
        // Each key gets a default here, before the reloadConfiguration call at the end of the
        // constructor reads these keys.
        smtpLoggingGroup.registerBoolean("sendaudit", false);
        smtpLoggingGroup.addListener(this);
        smtpLoggingGroup.registerBoolean("sendaudit", false);
        smtpLoggingGroup.registerString("toaudit", "");
        smtpLoggingGroup.registerString("subjectcreate",
                "PINsafe Account Created");

        // The default create and delete message bodies come from LanguageStore phrases, not from
        // literal text.
        String defaultMsg = LanguageStore.getPhrase(
                "AUDIT_CREATE_USER_PINSAFE_DATA");
        smtpLoggingGroup.registerString("messagecreate", defaultMsg);
        smtpLoggingGroup.registerString("subjectdelete",
                "PINsafe Account Deleted");

        defaultMsg = LanguageStore.getPhrase("AUDIT_DELETE_USER_PINSAFE_DATA");
        smtpLoggingGroup.registerString("messagedelete", defaultMsg);

        // Create config option for successful authentication email
        smtpLoggingGroup.registerBoolean("sendauthenticate", false);
        smtpLoggingGroup.registerString("locale", "");
        smtpLoggingGroup.registerString("timezone", "");
        smtpLoggingGroup.registerString("authenticatedsubject",
                "Authenticated to PINsafe");
        // Placeholders $username, $time and $date are filled in by auditAuthenticated, and '~'
        // becomes a line break.
        smtpLoggingGroup.registerString("authenticatedmessage",
                "$username was successfully authenticated to PINsafe at $time on $date");

        // Configure from configuration facade
        reloadConfiguration(smtpLoggingGroup, null, null);
    }

    /**
     * Write user authentication data to email address for auditing purposes.
     * 
     * @param user
     *            The user authenticated.
     */
    public void auditAuthenticated(PINsafeUser user)
    {
        // Does nothing for a null user or while authentication auditing is off. No mail is sent
        // when no SMTP destination is found.
        if (user != null && auditAuthActive)
        {
            String destination = null;
            String username = user.getUsername();

            // See if we can find an SMTP address for the given user.
            StringTuple transport = UserTransportFacade.getInstance()
                    .getStringTransportTuple(username, user.getServerName());

            // The user's own transport is tried first. The alert transport is tried only when the
            // first tuple is absent or its first element is not SMTP (case ignored).
            if (transport != null && "SMTP".equalsIgnoreCase(
                    transport.a()))
            {
                destination = transport.b().toString();
            }
            else
            {
                // Try for the alert settings
                transport = UserTransportFacade.getInstance()
                        .getAlertTransportTuple(user.getUsername(), user
                                .getServerName());

                if (transport != null && "SMTP".equalsIgnoreCase(
                        transport.a()))
                {
                    destination = transport.b().toString();
                }
            }

            if (destination != null)
            {
                ConfigurationGroup logGroup = ConfigurationStore.getSection(
                        "logging").getGroup("smtp");
                String localeId = logGroup.getString("locale");
                Locale locale;

                // An empty or missing locale setting falls back to the JVM default. Otherwise the
                // whole string is passed as the language argument of Locale.
                if (localeId != null && !"".equals(localeId))
                    locale = new Locale(localeId);
                else
                    locale = Locale.getDefault();

                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
                        locale);
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                        locale);

                // Extract timezone / offset
                String timeOffset = logGroup.getString("timezone");
                // The calendar holds the current time in the default time zone. The configured
                // timezone is not set as a TimeZone but added as an hour and minute shift.
                Calendar cal = Calendar.getInstance(locale);

                // Parse and add offset if required
                if (timeOffset != null && !"".equals(timeOffset))
                {
                    // Parsing trace: "+05:30" adds 30 minutes and 5 hours, "-2" subtracts 2 hours,
                    // and ":45" adds only 45 minutes. In "5:" the colon is last, so the whole "5:"
                    // is parsed as hours, fails and logs a warning.
                    timeOffset = timeOffset.trim();
                    boolean addOffset = true;
                    String absOffset;

                    // Find sign (if missing, the offset is added)
                    if (timeOffset.startsWith("+"))
                        absOffset = timeOffset.substring(1);
                    else if (timeOffset.startsWith("-"))
                    {
                        addOffset = false;
                        absOffset = timeOffset.substring(1);
                    }
                    else
                        absOffset = timeOffset;

                    if (!"".equals(absOffset))
                    {
                        // Separate offset out into hrs and mins
                        int cPos = absOffset.indexOf(':');
                        String hrOffset;

                        // The colon must exist and not be the final character for a minutes part
                        // to be read.
                        if (cPos >= 0 && cPos < (absOffset.length() - 1))
                        {
                            String minOffset = absOffset.substring(cPos + 1);

                            try
                            {
                                int offset = Integer.parseInt(minOffset);

                                if (!addOffset)
                                    offset = -offset;

                                cal.add(Calendar.MINUTE, offset);
                            }
                            catch (NumberFormatException e)
                            {
                                // A bad minutes part is only logged, and the hours part is still
                                // applied.
                                logger.warn("INVALID_TIME_OFFSET", timeOffset);
                            }

                            // A leading colon means there is no hours part, so only minutes are
                            // shifted.
                            hrOffset = ((cPos == 0) ? "" : absOffset.substring(
                                    0, cPos));
                        }
                        else
                            hrOffset = absOffset;

                        if (!"".equals(hrOffset))
                        {
                            try
                            {
                                int offset = Integer.parseInt(hrOffset);

                                if (!addOffset)
                                    offset = -offset;

                                // The sign decided above applies to both parts, so "-1:30" moves
                                // the time back 90 minutes.
                                cal.add(Calendar.HOUR, offset);
                            }
                            catch (NumberFormatException e)
                            {
                                logger.warn("INVALID_TIME_OFFSET", timeOffset);
                            }
                        }
                    }
                }

                // Generate message
                Date date = cal.getTime();
                // Time and date use the SHORT style of the chosen locale and are both taken from
                // the shifted calendar time.
                String message = (logGroup.getString("authenticatedmessage"))
                        .replace("$username", username).replace("$time",
                                timeFormat.format(date)).replace("$date",
                                dateFormat.format(date)).replace('~', '\n');

                try
                {
                    // The lock keeps setTo and sendMail together, so a concurrent authentication
                    // cannot redirect this mail to another user's address.
                    synchronized (authMailer)
                    {
                        authMailer.setTo(destination);
                        authMailer.sendMail(message);
                    }
                }
                catch (MessagingException e)
                {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Write user creation data to email address for auditing purposes.
     * 
     * @param userData
     *            User information.
     */
    public void auditCreate(PINsafeUser userData, String transport)
    {
        // Mail is sent only when auditing is on and the user is in the selected group, or the
        // selection equals ANY_GROUP (case ignored). Example: with the filter "Admins", a user in
        // only "Staff" is logged locally and no mail is sent.
        if (auditActive
                && (userData.getGroupNames().contains(auditGroupName) || auditGroupName
                        .equalsIgnoreCase(ANY_GROUP)))
        {
            // $transport is filled from the caller's argument and '~' becomes a newline.
            String message = (ConfigurationStore.getSection("logging")
                    .getGroup("smtp").getString("messagecreate")).replace(
                    "$username", userData.getUsername()).replace("$transport",
                    transport).replace('~', '\n');

            try
            {
                // Not synchronized: createMailer's fields change only in reloadConfiguration.
                createMailer.sendMail(message);
                logger.info("LOG_CREATE_USER_AUDIT",
                        userData.getUsername(), createMailer.getTo());
            }
            catch (MessagingException e)
            {
                logger.error(e);
            }
        }
        else
        {
            // Reached both when auditing is off and when the user fails the group filter.
            logger.info("LOG_CREATE_USER_PINSAFE_DATA", userData.getUsername());
        }
    }

    /**
     * Write user deletion data to email address for auditing purposes.
     * 
     * @param username
     *            Name of the user deleted.
     */
    public void auditDelete(String username, String transport)
    {
        // Deletion audits depend only on the active flag; no group filter is applied.
        if (auditActive)
        {
            String message = (ConfigurationStore.getSection("logging")
                    .getGroup("smtp").getString("messagedelete")).replace(
                    "$username", username).replace("$transport", transport)
                    .replace('~', '\n');

            try
            {
                deleteMailer.sendMail(message);
                logger.info("LOG_DELETE_USER_AUDIT", username,
                        deleteMailer.getTo());
            }
            catch (MessagingException e)
            {
                logger.error(e);
            }
        }
        else
        {
            logger.info("LOG_DELETE_USER_PINSAFE_DATA", username);
        }
    }

    /**
     * Holds nothing to release; each send opens and closes its own transport.
     */
    public void close()
    {}

    /**
     * Generate a suitable SMTP session.
     */
    private Session getSession()
    {
        // Built anew on every call, so changes from the latest reload are always used.
        Properties props = new Properties();

        props.put("mail.smtp.host", mailServer);
        props.put("mail.smtp.port", mailServerPort);

        String sTimeout = String.valueOf(timeout);

        // The same millisecond value limits both connecting and socket reads.
        props.put("mail.smtp.connectiontimeout", sTimeout);
        props.put("mail.smtp.timeout", sTimeout);

        if (mailNeedsAuth)
            props.put("mail.smtp.auth", "true");

        // Session.getInstance with these properties returns a new session rather than the shared
        // default one.
        return Session.getInstance(props);
    }

    /**
     * @see com.dalrevel.pinsafe.server.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.server.config.ConfigurationGroup,
     *      java.util.List, java.util.List)
     */
    @Override
    public void reloadConfiguration(ConfigurationGroup group,
            List<String> errors, List<String> infoMessages)
    {
        // Get handle to sections
        ConfigurationGroup serverGroup = ConfigurationStore.getSection(
                "server").registerGroup("smtp");
        ConfigurationGroup loggingGroup = ConfigurationStore.getSection(
                "logging").registerGroup("smtp");

        // Dispatches on group name: "groups" rebuilds the audit group options, and "smtp" (logging
        // or server) refreshes the selected group. Every call then rereads the SMTP settings,
        // including the call from the constructor.
        if (group.getName().equalsIgnoreCase("groups"))
        {
            // Update the group choices
            groupChoice = ConfigurationStore.getSection("logging")
                    .registerGroup("smtp").getChoice("auditgroup");
            // Get the list of groups from the config
            Map<String, String> allGroups = RepositoryManager
                    .getRepositoryGroupsForDisplay(true);

            // We check to see if the group configuration has only 1 group ('-'
            // Any Group).
            if (allGroups.keySet().size() > 1)
            {
                // We have at least 1 group besides 'Any Group'
                for (Iterator<String> i = allGroups.keySet().iterator(); i
                        .hasNext();)
                {
                    String key = i.next();

                    if (key.equals("-"))
                        groupChoice.addOption(ANY_GROUP, ANY_GROUP);
                    else
                        groupChoice.addOption(key, allGroups.get(key));
                }

                // Picks up whatever value the choice currently holds after the options are added.
                auditGroupName = groupChoice.getValue();
            }

            // Iterate over the options, and remove any which don't exist in the
            // set of configured groups.
            for (Iterator<String> i = groupChoice.getOptions().keySet()
                    .iterator(); i.hasNext();)
            {
                String option = i.next();

                // Options whose key is not a display value in the current group map are removed,
                // except ANY_GROUP and null.
                if ((option != null) && (option != ANY_GROUP)
                        && (!allGroups.containsValue(option)))
                    i.remove();
            }
        }
        else if (group.getName().equalsIgnoreCase("smtp"))
        {
            // Update which group is currently selected
            if (groupChoice != null && groupChoice.getValue() != null)
                auditGroupName = groupChoice.getValue();
        }

        // Extract SMTP details
        String toAudit = loggingGroup.getString("toaudit");

        mailServer = serverGroup.getString("host");
        // Stored as a string because getSession puts it straight into the properties.
        mailServerPort = String.valueOf(serverGroup.getLong("port"));
        mailNeedsAuth = serverGroup.getBoolean("authenabled").booleanValue();
        mailUser = serverGroup.getString("username");

        mailPassword = serverGroup.getEncrypted("password");
        timeout = serverGroup.getLong("timeout").longValue() * 1000;

        String fromAudit = loggingGroup.getString("from");
        Boolean sendAudit = loggingGroup.getBoolean("sendaudit");

        // Create and delete auditing require both the flag and a non-empty recipient list. When
        // off, the mailers keep their old settings but are not used.
        if (sendAudit != null && sendAudit &&
                toAudit.toString().length() > 0)
        {
            auditActive = true;
            createMailer.setFrom(fromAudit);
            createMailer.setTo(toAudit);
            createMailer.setSubject(loggingGroup.getString("subjectcreate"));
            deleteMailer.setFrom(fromAudit);
            deleteMailer.setTo(toAudit);
            deleteMailer.setSubject(loggingGroup.getString("subjectdelete"));
        }
        else
            auditActive = false;

        Boolean sendAuthenticate = loggingGroup.getBoolean("sendauthenticate");

        // Authentication auditing needs no configured recipient, because auditAuthenticated sets
        // one per user; it shares the same sender as the other audits.
        if (sendAuthenticate != null && sendAuthenticate
                .booleanValue())
        {
            auditAuthActive = true;
            authMailer.setFrom(fromAudit);
            authMailer.setSubject(loggingGroup.getString(
                    "authenticatedsubject"));
        }
        else
            auditAuthActive = false;
    }
}
