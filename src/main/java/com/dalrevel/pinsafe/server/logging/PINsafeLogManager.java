package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.rolling.RollingFileAppender;
import org.apache.log4j.rolling.SizeBasedTriggeringPolicy;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;
import org.apache.log4j.xml.XMLLayout;

/**
 * Configures the various appenders used by PINsafe. There is only ever one instance of this class.
 */
public class PINsafeLogManager implements ConfigurationListener {

	private static PINsafeLogManager instance = null;

	private static final String[] LEVEL_OPTIONS = { "FATAL", "ERROR", "WARN", "INFO",
			"OFF" };

	private static final String[] EMAIL_TRIGGER_OPTIONS = { "OFF", "FATAL", "ERROR", "WARN",
			"COUNT" };

	private static final String[] SYSLOG_FACILITY_OPTIONS = { "KERN", "USER", "MAIL", "DAEMON",
			"AUTH", "SYSLOG", "LPR", "NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP", "LOCAL0", "LOCAL1",
			"LOCAL2", "LOCAL3", "LOCAL4", "LOCAL5", "LOCAL6", "LOCAL7" };

	private ConsoleAppender consoleAppender;

	private PINsafeRollingFileAppender debugAppender;

	private SMTPAppender policyAppender;

	private AsyncAppender policyAsyncAppender;

	private AsyncAppender serverAsyncAppender;

	private SMTPAppender smtpAppender;

	private ConfigurationGroup smtpLoggingGroup;

	private ConfigurationGroup smtpServerGroup;

	private List<SyslogAppender> syslogAppenders;

	private ConfigurationGroup syslogGroup;

	private ConfigurationList syslogList;

	private RollingFileAppender xmlAppender;

	private SizeBasedTriggeringPolicy xmlTriggeringPolicy;

	private ConfigurationGroup xmlGroup;

	private ConfigurationChoice xmlLevelChoice;

	/**
	 * Used to get the one and only instance of this class
	 *
	 * @return the instance
	 */
	public static PINsafeLogManager getInstance() {
		if (instance == null) {
			instance = new PINsafeLogManager();
		}

		return instance;
	}

	/**
	 * Private so that the single instance is only obtained through getInstance().
	 */
	private PINsafeLogManager() {
	}

	/**
	 * Stops asynchronous messaging, closes all the appenders and removes the appenders from the
	 * root logger.
	 */
	public void close() {
		// The two asynchronous appenders are detached from their loggers before they are closed,
		// so no further events are queued onto a closed appender.
		Logger rootLogger = Logger.getRootLogger();

		rootLogger.removeAppender(serverAsyncAppender);
		serverAsyncAppender.close();

		((Logger)PINsafeLogger.getLogger("com.dalrevel.pinsafe.policy")).
			removeAppender(policyAsyncAppender);
		policyAsyncAppender.close();

		xmlAppender.close();

		for (SyslogAppender appender : syslogAppenders) {
			appender.close();
		}

		smtpAppender.close();
		policyAppender.close();

		AuditLogger.getInstance().close();

		// The debug and console appenders are removed last, so they stay attached while every
		// other appender shuts down.
		rootLogger.removeAppender(debugAppender);
		rootLogger.removeAppender(consoleAppender);

		debugAppender.close();
		consoleAppender.close();
	}

	/**
	 * Creates the various appenders and registers the loggers.
	 *
	 * @throws java.io.IOException
	 */
	public void initialize()
			throws IOException {
		// createDebugAppenders must run before this method, because the xml reload below sets
		// debugAppender's threshold. The groups are registered before any appender is built
		// because those reloads read them.
		registerConfiguration();

		// Rolled files are renamed by date and indexed by PINsafeRollingPolicy, for the log viewer
		// and the log tidy job.
		xmlAppender = new RollingFileAppender();
		xmlAppender.setLayout(new XMLLayout());
		xmlAppender.setFile(PathStore.getPath("LogFile"));
		xmlAppender.setRollingPolicy(new PINsafeRollingPolicy());
		xmlTriggeringPolicy = new SizeBasedTriggeringPolicy();
		xmlAppender.setTriggeringPolicy(xmlTriggeringPolicy);
		xmlAppender.setEncoding("UTF-8");
		// The XML file stays silent until the xml reload sets the configured level.
		xmlAppender.setThreshold(Level.OFF);

		// Starts empty. The syslog reload creates one appender per configured host.
		syslogAppenders = new LinkedList<SyslogAppender>();

		PatternLayout smtpLayout = new PatternLayout(
				"%d{yyyy-MM-dd HH:mm:ss Z}: %-5p %x - %m\n");
		smtpAppender = new SMTPAppender();
		smtpAppender.setLayout(smtpLayout);
		// Replaced by the configured "count" when the smtp group is loaded.
		smtpAppender.setBufferSize(10);

		PatternLayout policyLayout = new PatternLayout(
				"Date: %d{yyyy-MM-dd HH:mm:ss Z}\nAgent: %x\nMessage: %m\n");
		policyAppender = new SMTPAppender(new WarnEvaluator());
		policyAppender.setLayout(policyLayout);
		policyAppender.setBufferSize(5);

		serverAsyncAppender = new AsyncAppender();
		// Events below INFO never reach the XML, email or syslog appenders, whatever their own
		// thresholds are.
		serverAsyncAppender.setThreshold(Level.INFO);

		policyAsyncAppender = new AsyncAppender();
		policyAsyncAppender.setThreshold(Level.WARN);

		// Manually initialise the appenders before assigning them to the loggers
		reloadConfiguration(xmlGroup, null, null);
		reloadConfiguration(syslogGroup, null, null);
		reloadConfiguration(smtpLoggingGroup, null, null);
		AuditLogger.getInstance().reloadConfiguration(smtpLoggingGroup, null, null);

		// Now add the appenders to the relevant loggers
		serverAsyncAppender.addAppender(xmlAppender);
		serverAsyncAppender.addAppender(smtpAppender);

		policyAsyncAppender.addAppender(policyAppender);

		Logger.getRootLogger().addAppender(serverAsyncAppender);

		((Logger)PINsafeLogger.getLogger("com.dalrevel.pinsafe.policy")).
			addAppender(policyAsyncAppender);
	}

	/**
	 * Creates the debug only appenders and connects them to the appropriate root logger.
	 *
	 * @throws java.io.IOException
	 */
	public void createDebugAppenders()
			throws IOException {
		XMLLayout xmlLayout = new XMLLayout();
		// Location info makes the debug file record the calling class and line. PINsafeLogger's
		// FQCN is what lets log4j find that caller.
		xmlLayout.setLocationInfo(true);
		debugAppender = new PINsafeRollingFileAppender(xmlLayout,
				PathStore.getPath("DebugLogFile"));
		debugAppender.setEncoding("UTF-8");
		// Overwritten by the xml group's "debug" flag each time that group is reloaded.
		debugAppender.setThreshold(Level.DEBUG);

		PatternLayout consoleLayout = new PatternLayout(
				"%-5p: %x %d{yyyy-MM-dd HH:mm:ss}\n%m\n");
		consoleAppender = new ConsoleAppender(consoleLayout);
		consoleAppender.setThreshold(Level.ERROR);

		Logger rootLogger = Logger.getRootLogger();
		rootLogger.addAppender(debugAppender);
		rootLogger.addAppender(consoleAppender);
	}

	/**
	 * Returns the current XML log file.
	 *
	 * @return
	 * @throws java.io.IOException
	 */
	public LogFileInfo getLatestLogFile()
			throws IOException {
		return LogLoader.getInstance().getLatestLogFile();
	}

	/**
	 * Returns the XML log file containing the given timestamp.
	 *
	 * @param timestamp
	 * @return
	 * @throws java.io.IOException
	 */
	public LogFileInfo getLogContaining(long timestamp)
			throws IOException {
		return LogLoader.getInstance().getLogContaining(timestamp);
	}

	/**
	 * Returns the XML log file after the given one, or null after the current file.
	 */
	public LogFileInfo getNextLogFile(LogFileInfo current)
			throws IOException {
		return LogLoader.getInstance().getNextLogFile(current);
	}

	/**
	 * Returns the XML log file before the given one, or null before the earliest file.
	 */
	public LogFileInfo getPreviousLogFile(LogFileInfo current)
			throws IOException {
		return LogLoader.getInstance().getPreviousLogFile(current);
	}

	/**
	 * Schedules PINsafeLogTidy to run once a day, at midnight.
	 */
	public void scheduleLogTidy() {
		JobScheduler.getInstance().scheduleCronJob("LOG_TIDY", PINsafeLogTidy.class, "0 0 0 * * ?", null);
	}

	/**
	 * Registers each setting with its default and allowed range. This manager listens to every
	 * group, and reloadConfiguration tells the groups apart by name only.
	 */
	private void registerConfiguration() {
		xmlGroup = ConfigurationStore.getSection("logging").registerGroup("xml");
		xmlGroup.addListener(this);
		xmlLevelChoice = xmlGroup.getChoice("level");
		xmlLevelChoice.registerOptions(LEVEL_OPTIONS);
		xmlLevelChoice.setDefault("INFO");
		// "filesize" is in kilobytes: the default 256 becomes 262144 bytes once
		// reloadConfiguration multiplies it by 1024.
		xmlGroup.registerLong("filesize", 256, 1, 9007199254740991L);
		// No longer read: rolled files are aged by logcompressdays and logdeletedays below.
		xmlGroup.registerLong("files", 10, 0, Integer.MAX_VALUE);
		xmlGroup.registerBoolean("debug", false);
		// Read by PINsafeLogTidy. 0 turns compressing or deleting off.
		xmlGroup.registerLong("logcompressdays", 0, 0, Integer.MAX_VALUE);
		xmlGroup.registerLong("logdeletedays", 0, 0, Integer.MAX_VALUE);

		syslogGroup = ConfigurationStore.getSection("logging").registerGroup("syslog");
		syslogGroup.addListener(this);
		syslogList = syslogGroup.getList("syslogs");
		ConfigurationChoice sysloglevelChoice = syslogList.getBaseChoice("sysloglevel");
		sysloglevelChoice.registerOptions(LEVEL_OPTIONS);
		sysloglevelChoice.setDefault("OFF");
		syslogList.registerString("sysloghost", "");
		ConfigurationChoice facilityChoice = syslogList.getBaseChoice("syslogfacility");
		facilityChoice.registerOptions(SYSLOG_FACILITY_OPTIONS);
		facilityChoice.setDefault("LOCAL0");

		// Both this group and the logging group below are named "smtp", so a change to either one
		// rebuilds both email appenders.
		smtpServerGroup = ConfigurationStore.getSection("server").registerGroup("smtp");
		smtpServerGroup.addListener(this);
		smtpServerGroup.registerString("host", "localhost");
		smtpServerGroup.registerLong("port", 25, 1, 65535);
		smtpServerGroup.registerBoolean("authenabled", false);
		smtpServerGroup.registerString("username", "");
		smtpServerGroup.registerEncrypted("password");
		smtpServerGroup.registerLong("timeout", 10);
		smtpServerGroup.registerBoolean("smtpdebug", false);

		smtpLoggingGroup = ConfigurationStore.getSection("logging").registerGroup("smtp");
		smtpLoggingGroup.addListener(this);
		smtpLoggingGroup.registerString("from", "PINsafe");
		// "trigger" and "level" get no default here, so either value may be null when read back.
		smtpLoggingGroup.getChoice("trigger").registerOptions(EMAIL_TRIGGER_OPTIONS);
		smtpLoggingGroup.getChoice("level").registerOptions(LEVEL_OPTIONS);
		smtpLoggingGroup.registerLong("count", 10);
		smtpLoggingGroup.registerString("toerrors", "");
		smtpLoggingGroup.registerString("subjecterrors", "PINsafe Error");
		smtpLoggingGroup.registerBoolean("sendpolicy", false);
		smtpLoggingGroup.registerString("topolicy", "");
		smtpLoggingGroup.registerString("subjectpolicy", "PINsafe Account Locked");
	}

	/**
	 * Used to refresh the changes to the configuration
	 *
	 * @param group The ConfigurationGroup that has been updated this will be the root group or
	 *              an updated child group to the root group
	 * @param errors The list to which errors are added
	 * @param infoMessages The list to which information messages are added
	 *
	 */

	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
		// This branch switches the debug threshold, so debugAppender must already exist.
		if (group.getName().equals("xml")) {
			// Kilobytes to bytes, e.g. 256 gives 262144.
			xmlTriggeringPolicy.setMaxFileSize(xmlGroup.getLong("filesize") * 1024);
			xmlAppender.setThreshold(Level.toLevel(xmlLevelChoice.getValue()));
			if (xmlGroup.getBoolean("debug")) {
				debugAppender.setThreshold(Level.DEBUG);
			} else {
				debugAppender.setThreshold(Level.OFF);
			}
			xmlAppender.activateOptions();
		}

		if (group.getName().equals("syslog")) {
			ConfigurationList syslogs = group.getList("syslogs");

			PatternLayout layout = new PatternLayout("PINsafe[%t]: %-5p %x - %m");
			// Appender i serves list entry i. Existing appenders are reconfigured in place, and
			// new ones are created only past the end of the list.
			for (int i = 0; i < syslogs.length(); i++) {
				String host = syslogs.getString(i, "sysloghost");

				// An entry with a blank or null host is deleted from the configuration rather than
				// kept as an idle appender.
				if (host != null && !host.trim().equals("")) {
					SyslogAppender appender;
					if (i < syslogAppenders.size()) {
						appender = syslogAppenders.get(i);
					} else {
						appender = new SyslogAppender();
						appender.setLayout(layout);
						syslogAppenders.add(appender);
						serverAsyncAppender.addAppender(appender);
					}

					appender.setSyslogHost(host);
					appender.setFacility(syslogs.getChoice(i, "syslogfacility").getValue());
					appender.setThreshold(Level.toLevel(syslogs.getChoice(i, "sysloglevel").getValue()));
					appender.activateOptions();
				} else {
					syslogs.deleteElement(i);
					i--;
				}
			}

			// Appenders beyond the remaining entries are detached from the async appender and
			// closed, so removed hosts stop receiving events.
			int oldSize = syslogs.length();
			while (oldSize < syslogAppenders.size()) {
				SyslogAppender appender = syslogAppenders.remove(oldSize);
				serverAsyncAppender.removeAppender(appender);
				appender.close();
			}
		}

		if (group.getName().equals("smtp")) {
			String errorRecipients = smtpLoggingGroup.getString("toerrors");
			String triggerValue = smtpLoggingGroup.getChoice("trigger").getValue();
			String levelValue = smtpLoggingGroup.getChoice("level").getValue();

			// Both stay OFF unless set below, and an OFF threshold leaves the email appender
			// disabled.
			Level threshold = Level.OFF;
			Level maxLevel = Level.OFF;
			boolean countOnly = false;
			int count = smtpLoggingGroup.getLong("count").intValue();

			// "count" is both the number of events an email carries and, in COUNT mode, how many
			// events trigger one.
			if (count != smtpAppender.getBufferSize()) {
				smtpAppender.setBufferSize(count);
			}

			try {
				if (levelValue != null) {
					maxLevel = Level.toLevel(levelValue);
				}

				if (triggerValue != null) {
					// COUNT sends after every count events that pass the appender threshold, which
					// is set to "level"; the event's own level does not decide.
					if (triggerValue.equalsIgnoreCase(EMAIL_TRIGGER_OPTIONS[4])) {
						countOnly = true;
						threshold = maxLevel;
					} else {
						// This keeps the higher of trigger and level. Trigger WARN with level
						// ERROR gives ERROR. Trigger ERROR with level WARN gives ERROR, while WARN
						// events are still buffered into the email. OFF outranks every level, so a
						// trigger or level of OFF disables error emails.
						threshold = Level.toLevel(triggerValue);

						if (maxLevel.isGreaterOrEqual(threshold)) {
							threshold = maxLevel;
						}
					}
				}
			} catch (IllegalArgumentException iae) {
				// Do nothing as the values aren't assigned so they keep the defaults
			}

			// Error emails need both a threshold other than OFF and at least one recipient.
			if ((threshold != Level.OFF) && (errorRecipients.length() > 0)) {
				smtpAppender.setThreshold(maxLevel);
				// A new evaluator is made on every reload, so the COUNT tally restarts at zero.
				smtpAppender.setEvaluator(new SMTPLogEvaluator(threshold, countOnly, count));
				smtpAppender.setSMTPHost(smtpServerGroup.getString("host"));
				smtpAppender.setSMTPPort(smtpServerGroup.getLong("port").intValue());
				if (smtpServerGroup.getBoolean("authenabled")) {
					smtpAppender.setSMTPUsername(smtpServerGroup.getString("username"));
					smtpAppender.setSMTPPassword(smtpServerGroup.getEncrypted("password"));
				}
				smtpAppender.setFrom(smtpLoggingGroup.getString("from"));
				smtpAppender.setTo(errorRecipients);
				smtpAppender.setSubject(smtpLoggingGroup.getString("subjecterrors"));
				smtpAppender.activateOptions();
			} else {
				smtpAppender.setThreshold(Level.OFF);
			}

			String policyRecipients = smtpLoggingGroup.getString("topolicy");

			if (smtpLoggingGroup.getBoolean("sendpolicy") &&
					(policyRecipients.length() > 0)) {
				policyAppender.setThreshold(Level.WARN);
				policyAppender.setSMTPHost(smtpServerGroup.getString("host"));
				policyAppender.setSMTPPort(smtpServerGroup.getLong("port").intValue());
				if (smtpServerGroup.getBoolean("authenabled")) {
					policyAppender.setSMTPUsername(smtpServerGroup.getString("username"));
					policyAppender.setSMTPPassword(smtpServerGroup.getEncrypted("password"));
				}
				policyAppender.setFrom(smtpLoggingGroup.getString("from"));
				policyAppender.setTo(policyRecipients);
				policyAppender.setSubject(smtpLoggingGroup.getString("subjectpolicy"));
				policyAppender.activateOptions();
			} else {
				policyAppender.setThreshold(Level.OFF);
			}
		}
	}

	/**
	 * A class to facilitate the evaluation of whether or not to send the log file directly or
	 * whether to send it in a burst of multiple events.
	 */
	public class SMTPLogEvaluator implements TriggeringEventEvaluator {

		private final int triggerCount;

		private int eventCount;

		private final boolean triggerOnCount;

		private final Level triggerLevel;

		public SMTPLogEvaluator(Level triggerLevel, boolean triggerOnCount, int triggerCount) {
			this.triggerLevel = triggerLevel;
			this.triggerOnCount = triggerOnCount;
			this.triggerCount = triggerCount;

			eventCount = 0;
		}

		/**
		 * Evaluate whether the event will trigger an email. When triggering on count, an email
		 * is triggered once the number of events reaches or exceeds the trigger count, and the
		 * count is then reset.
		 *
		 * @param event
		 * @return
		 */
		@Override
		public boolean isTriggeringEvent(LoggingEvent event) {
			boolean returnValue;
			// In count mode every Nth event triggers, e.g. count 10 sends on the 10th, 20th and so
			// on. A count of zero or less triggers on every event.
			if (triggerOnCount) {
				eventCount++;

				if (eventCount >= triggerCount) {
					returnValue = true;
					eventCount = 0;
				} else {
					returnValue = false;
				}
			} else {
				// Any event at or above the trigger level triggers an email
				returnValue = event.getLevel().isGreaterOrEqual(triggerLevel);
			}

			return returnValue;
		}
	}
}
