package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.transport.StopMessageSink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwivelStopManager implements StopManagerInterface, ConfigurationListener {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SwivelStopManager.class);

	private final ConfigurationGroup config;
	private final ConfigurationChoice transportChoice;
	private final ConfigurationList transportList;

	private String transportID = "NULL";
	private boolean process = false;
	private StopMessageSink messageSink;
	private Map<String, String> keywords;

	public SwivelStopManager(final ConfigurationSection section) {
		config = section.registerGroup("inboundstop");
		config.registerBoolean("stop", false);
		config.registerString("stopkey", "STOP");
		config.registerString("stopmessage", "Please contact to stop these messages ");

		final ConfigurationGroup generalGroup = section.registerGroup("general");
		generalGroup.addListener(this);
		transportList = generalGroup.getList("classes");

		transportChoice = config.getChoice("stoptrans");

		// Load the configuration values
		registerOptions();
		processKeywords();

		config.addListener(this);
	}

	@Override
	public String getTransportID() {
		return transportID;
	}

	@Override
	public boolean processStop() {
		return process;
	}

	@Override
	public StopMessageSink getMessageSink() {
		return messageSink;
	}

	/**
	 * 
	 * @param sink the sink that stop replies are queued on
	 */
	public void setMessageSink(final StopMessageSink sink) {
		messageSink = sink;
	}

	/**
	 * reloading the configuration
	 */
	public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors, final List<String> infoMessages) {
		LOGGER.info("Hello");
		processKeywords();
		registerOptions();

	}

	/**
	 *
	 * @param keyword the received stop keyword
	 * @return the reply text for the keyword, or null if it is not a stop keyword
	 */
	public String getMessage(final String keyword) {
		return keywords.get(keyword);
	}

	/**
	 * build the keyword map from the semicolon separated stop keys
	 */
	private void processKeywords() {
		process = config.getBoolean("stop");
		if (process) {
			keywords = new HashMap<String, String>();

			final String messgae = config.getString("stopmessage");
			final String[] list = config.getString("stopkey").split(";");
			for (int c = 0; c < list.length; c++) {
				keywords.put(list[c], messgae);
			}
			transportID = transportChoice.getValue();

		}

	}

	/**
	 * check the list length and register options from the list
	 */

	private void registerOptions() {
		transportChoice.clearOptions();

		for (int i = 1; i < transportList.length(); i++) {
			final String id = transportList.getString(i, "id");

			final String groupName = transportList.getLookup(i, "group");
			final String alertGroupName = transportList.getLookup(i, "alertgroup");

			// Only allow the transport to be used if it is a transport used for user alerts
			if ((groupName.length() > 0) || (alertGroupName.length() > 0)) {
				transportChoice.registerOption(id, true);
			}
		}
	}
}
