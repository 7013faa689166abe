/*
 * Builds the log4j appenders for the server and keeps them in step with the configuration store.
 * createAppenders registers four configuration groups with this object as their listener and
 * builds an XML file, syslog and two SMTP appenders. It applies the current settings through
 * reloadConfiguration, then attaches the appenders behind two async appenders, one on the root
 * logger and one on the policy logger. reloadConfiguration is also the listener callback and
 * re-applies one group's settings to the live appenders. The xml branch sets debugAppender, so
 * createDebugAppenders must run before createAppenders, and close needs both to have run.
 */
package com.dalrevel.pinsafe.logging;

import com.dalrevel.pinsafe.audit.AuditLogger;
import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.PathStore;

import java.io.IOException;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.xml.XMLLayout;

/**
 * Log engine for the PINsafe server.
 */
public class PINsafeLogManager implements ConfigurationListener
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PINsafeLogManager instance = null;

    /**
     * Values are turned into thresholds by Level.toLevel in reloadConfiguration, and "OFF"
     * silences the appender; DEBUG is not offered.
     */
    private static final String[] LEVEL_OPTIONS = new String[]
        {"FATAL", "ERROR", "WARN", "INFO", "OFF"};

    /**
     * The chosen name is passed as is to SyslogAppender.setFacility.
     */
    private static final String[] SYSLOG_FACILITY_OPTIONS = new String[]
        {
            "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR",
            "NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP", "LOCAL0", "LOCAL1",
            "LOCAL2", "LOCAL3", "LOCAL4", "LOCAL5", "LOCAL6", "LOCAL7"
        };

    private ConsoleAppender consoleAppender;
    private RollingFileAppender debugAppender;
    /**
     * Sends policy emails to the policy logger; it is built with a WarnEvaluator, which decides
     * when a buffered email goes out.
     */
    private SMTPAppender policyAppender;
    private AsyncAppender policyAsyncAppender;
    /**
     * Feeds the XML, syslog and error-email appenders from the root logger, with INFO as its
     * threshold.
     */
    private AsyncAppender serverAsyncAppender;
    private SMTPAppender smtpAppender;
    private ConfigurationGroup smtpLoggingGroup;
    private ConfigurationGroup smtpServerGroup;
    private SyslogAppender syslogAppender;
    private ConfigurationChoice syslogFacilityChoice;
    private ConfigurationGroup syslogGroup;
    private ConfigurationChoice syslogLevelChoice;
    private RollingFileAppender xmlAppender;
    private ConfigurationGroup xmlGroup;
    private ConfigurationChoice xmlLevelChoice;

    public static PINsafeLogManager getInstance()
    {
        if(instance == null)
        {
            instance = new PINsafeLogManager();
        }

        return instance;
    }

    private PINsafeLogManager() {}

    public void close()
    {
        Logger rootLogger = Logger.getRootLogger();

        // Each async appender is detached from its logger before it is closed, so no new events
        // are queued on a closed appender.
        rootLogger.removeAppender(serverAsyncAppender);
        
        serverAsyncAppender.close();

        Logger policyLogger = (Logger)PINsafeLogger.getLogger("com.dalrevel.pinsafe.policy");
        
        policyLogger.removeAppender(policyAsyncAppender);

        policyAsyncAppender.close();
        xmlAppender.close();
        syslogAppender.close();
        smtpAppender.close();
        policyAppender.close();

        // The debug and console appenders are detached last, so they stay attached while the other
        // appenders and the audit logger close.
        AuditLogger.getInstance().close();

        rootLogger.removeAppender(debugAppender);
        rootLogger.removeAppender(consoleAppender);

        debugAppender.close();
        consoleAppender.close();
    }

    public void createAppenders() throws IOException
    {
        registerConfiguration();

        // Threshold starts at OFF and is replaced with the configured level by
        // reloadConfiguration(xmlGroup) below.
        xmlAppender = new RollingFileAppender(new XMLLayout(), PathStore.getPath("LogFile"));
        xmlAppender.setEncoding("UTF-8");
        xmlAppender.setThreshold(Level.OFF);

        final String syslogLayoutString = "PINsafe[%t]: %-5p %x - %m";

        PatternLayout syslogLayout = new PatternLayout(syslogLayoutString);

        syslogAppender = new SyslogAppender();
        syslogAppender.setLayout(syslogLayout);
        // Stays OFF unless the syslog reload finds a non-empty host.
        syslogAppender.setThreshold(Level.OFF);

        final String smtpLayoutString = "%d{yyyy-MM-dd HH:mm:ss Z}: %-5p %x - %m\n";

        PatternLayout smtpLayout = new PatternLayout(smtpLayoutString);

        smtpAppender = new SMTPAppender();
        smtpAppender.setLayout(smtpLayout);
        // SMTPAppender keeps the last 10 events in a cyclic buffer, and each email carries that
        // buffer when its default evaluator fires on an ERROR or FATAL event.
        smtpAppender.setBufferSize(10);

        final String policyMsgLayoutString = "Date: %d{yyyy-MM-dd HH:mm:ss Z}\nAgent: %x\nMessage: %m\n";

        PatternLayout policyMsgLayout = new PatternLayout(policyMsgLayoutString);

        policyAppender = new SMTPAppender(new WarnEvaluator());
        policyAppender.setLayout(policyMsgLayout);
        // Policy emails carry at most the last 5 buffered events.
        policyAppender.setBufferSize(5);

        // The appenders must already exist here, since each branch of reloadConfiguration calls
        // setters on them.
        reloadConfiguration(xmlGroup);
        reloadConfiguration(syslogGroup);
        reloadConfiguration(smtpLoggingGroup);

        // The audit logger reads the same SMTP logging group for its own settings.
        AuditLogger.getInstance().reloadConfiguration(smtpLoggingGroup);

        serverAsyncAppender = new AsyncAppender();
        // Events below INFO never reach the three appenders inside, whatever their own thresholds
        // say.
        serverAsyncAppender.setThreshold(Level.INFO);

        policyAsyncAppender = new AsyncAppender();
        policyAsyncAppender.setThreshold(Level.WARN);

        serverAsyncAppender.addAppender(xmlAppender);
        serverAsyncAppender.addAppender(syslogAppender);
        serverAsyncAppender.addAppender(smtpAppender);

        policyAsyncAppender.addAppender(policyAppender);

        // Attached only after configuration, so the first events already see the loaded settings.
        Logger.getRootLogger().addAppender(serverAsyncAppender);

        final Logger policyLogger = (Logger)PINsafeLogger.getLogger("com.dalrevel.pinsafe.policy");

        // With log4j's default additivity, policy events also pass up to the root logger and its
        // server appenders.
        policyLogger.addAppender(policyAsyncAppender);
    }

    public void createDebugAppenders() throws IOException
    {
        XMLLayout layout = new XMLLayout();
        // Location info adds the class, method and line of each call to the debug XML.
        layout.setLocationInfo(true);

        debugAppender = new RollingFileAppender(layout, PathStore.getPath("DebugLogFile"));
        debugAppender.setEncoding("UTF-8");
        // May be switched to OFF by the xml branch of reloadConfiguration, depending on the debug
        // flag.
        debugAppender.setThreshold(Level.DEBUG);

        final String layoutString = "%-5p: %m\n";

        PatternLayout patternLayout = new PatternLayout(layoutString);

        consoleAppender = new ConsoleAppender(patternLayout);
        // The console shows only ERROR and FATAL events.
        consoleAppender.setThreshold(Level.ERROR);

        Logger rootLogger = Logger.getRootLogger();

        rootLogger.addAppender(debugAppender);
        rootLogger.addAppender(consoleAppender);
    }

    private void registerConfiguration()
    {
        // Each register call sets a default and, for longs, an allowed range for a setting that
        // reloadConfiguration reads.
        xmlGroup = ConfigurationStore.getSection("logging").getGroup("xml");
        xmlGroup.addListener(this);

        xmlLevelChoice = xmlGroup.getChoice("level");
        xmlLevelChoice.registerOptions(LEVEL_OPTIONS);
        xmlLevelChoice.setDefault("INFO");

        // Size is in kilobytes; the default 256 becomes 262144 bytes in reloadConfiguration.
        xmlGroup.registerLong("filesize", 256L, 1L, 9007199254740991L);

        // The upper bound is Integer.MAX_VALUE, so the intValue() call in reloadConfiguration
        // loses nothing.
        xmlGroup.registerLong("files", 10L, 0L, 2147483647L);

        xmlGroup.registerBoolean("debug", false);

        syslogGroup = ConfigurationStore.getSection("logging").getGroup("syslog");
        syslogGroup.addListener(this);

        syslogLevelChoice = syslogGroup.getChoice("sysloglevel");
        syslogLevelChoice.registerOptions(LEVEL_OPTIONS);
        syslogLevelChoice.setDefault("OFF");

        syslogGroup.registerString("sysloghost", "");

        syslogFacilityChoice = syslogGroup.getChoice("syslogfacility");
        syslogFacilityChoice.registerOptions(SYSLOG_FACILITY_OPTIONS);
        syslogFacilityChoice.setDefault("LOCAL0");

        smtpServerGroup = ConfigurationStore.getSection("server").getGroup("smtp");
        smtpServerGroup.addListener(this);

        smtpServerGroup.registerString("host", "localhost");

        smtpServerGroup.registerLong("port", 25L, 1L, 65535L);

        smtpServerGroup.registerBoolean("authenabled", false);

        smtpServerGroup.registerString("username", "");

        smtpServerGroup.registerSecret("password");

        smtpLoggingGroup = ConfigurationStore.getSection("logging").getGroup("smtp");
        smtpLoggingGroup.addListener(this);

        smtpLoggingGroup.registerString("from", "PINsafe");

        smtpLoggingGroup.registerBoolean("senderrors", false);

        smtpLoggingGroup.registerString("toerrors", "");

        smtpLoggingGroup.registerString("subjecterrors", "PINsafe Error");

        smtpLoggingGroup.registerBoolean("sendpolicy", false);

        smtpLoggingGroup.registerString("topolicy", "");

        smtpLoggingGroup.registerString("subjectpolicy", "PINsafe Account Locked");
    }

    /**
     * The branch is picked by group.getName() alone, so any group whose name matches runs that
     * branch. The branch rereads every value it needs from the stored groups.
     */
    public String reloadConfiguration(ConfigurationGroup group)
    {
        //
        // XML Logger.
        //
        if(group.getName().equals("xml"))
        {
            // The kilobyte setting is scaled to bytes, for example 256 * 1024 = 262144.
            xmlAppender.setMaximumFileSize(xmlGroup.getLong("filesize") * 1024L);
            xmlAppender.setMaxBackupIndex(xmlGroup.getLong("files").intValue());

            xmlAppender.setThreshold(Level.toLevel(xmlLevelChoice.getValue()));

            // The debug flag turns the debug appender on or off without removing it from the root
            // logger.
            if(xmlGroup.getBoolean("debug"))
            {
                debugAppender.setThreshold(Level.DEBUG);
            }
            else
            {
                debugAppender.setThreshold(Level.OFF);
            }

            // activateOptions makes the appender take up the new size, backup count and file
            // settings.
            xmlAppender.activateOptions();
        }

        //
        // Syslog Logger.
        //
        if(group.getName().equals("syslog"))
        {
            String syslogHost = syslogGroup.getString("sysloghost");

            // An empty host keeps syslog OFF, whatever level has been chosen.
            if(syslogHost.length() > 0)
            {
                syslogAppender.setSyslogHost(syslogHost);
                syslogAppender.setFacility(syslogFacilityChoice.getValue());

                syslogAppender.setThreshold(Level.toLevel(syslogLevelChoice.getValue()));
            }
            else
            {
                syslogAppender.setThreshold(Level.OFF);
            }

            syslogAppender.activateOptions();
        }

        //
        // SMTP error and policy loggers.
        //
        if(group.getName().equals("smtp"))
        {
            String smtpTOError = smtpLoggingGroup.getString("toerrors");

            // Error emails need both the flag and a non-empty recipient list; otherwise the
            // appender is set to OFF.
            if(smtpLoggingGroup.getBoolean("senderrors") && (smtpTOError.length() > 0))
            {
                smtpAppender.setThreshold(Level.INFO);
                smtpAppender.setSMTPHost(smtpServerGroup.getString("host"));
                smtpAppender.setSMTPPort(smtpServerGroup.getLong("port").intValue());
                // Username and password are passed only when authentication is enabled, and null
                // otherwise.
                smtpAppender.setSMTPUsername(smtpServerGroup.getBoolean("authenabled") ? smtpServerGroup.getString("username") : null);
                smtpAppender.setSMTPPassword(smtpServerGroup.getBoolean("authenabled") ? smtpServerGroup.getSecret("password") : null);
                smtpAppender.setFrom(smtpLoggingGroup.getString("from"));
                smtpAppender.setTo(smtpTOError);
                smtpAppender.setSubject(smtpLoggingGroup.getString("subjecterrors"));
                smtpAppender.activateOptions();
            }
            else
            {
                smtpAppender.setThreshold(Level.OFF);
            }

            String smtpTOPolicy = smtpLoggingGroup.getString("topolicy");

            // Works like the error-email branch but uses the policy flag, recipients and subject,
            // with a WARN threshold.
            if(smtpLoggingGroup.getBoolean("sendpolicy") && (smtpTOPolicy.length() > 0))
            {
                policyAppender.setThreshold(Level.WARN);
                policyAppender.setSMTPHost(smtpServerGroup.getString("host"));
                policyAppender.setSMTPPort(smtpServerGroup.getLong("port").intValue());
                policyAppender.setSMTPUsername(smtpServerGroup.getBoolean("authenabled") ? smtpServerGroup.getString("username") : null);
                policyAppender.setSMTPPassword(smtpServerGroup.getBoolean("authenabled") ? smtpServerGroup.getSecret("password") : null);
                policyAppender.setFrom(smtpLoggingGroup.getString("from"));
                policyAppender.setTo(smtpTOPolicy);
                policyAppender.setSubject(smtpLoggingGroup.getString("subjectpolicy"));
                policyAppender.activateOptions();
            }
            else
            {
                policyAppender.setThreshold(Level.OFF);
            }
        }

        // Always returns null.
        return null;
    }

}
