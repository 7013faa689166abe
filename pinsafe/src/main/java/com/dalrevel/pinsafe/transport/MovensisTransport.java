package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An implementation of PINsafeTransport that uses the database
 * to send messages via movensis.
 * 
 *
 */
public class MovensisTransport extends AbstractDBTransport implements PINsafeTransport, ConfigurationListener {
	
	//Transport configuration keys
	private static final String T_DB_TRANSPORT_DRIVER = "jdbcdriver";
	private static final String T_DB_TRANSPORT_URI = "jdbcuri";
	private static final String T_DB_TRANSPORT_USERNAME = "dbusername";
	private static final String T_DB_TRANSPORT_PASSWORD = "dbpassword";
	private static final String T_DB_TRANSPORT_ORIGIN = "origin";
	
	/**
	 * Create a new instance of MovensisTransport with the given name.
	 * 
	 * @param name Name for the transport.
	 */
	public MovensisTransport(String name) {
		super(name);
		String tableName = "OUTBOUND";
		LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so the column order is fixed. The three "?"
		// placeholders are DESTINATION, MESSAGE and ORIGIN, in that order. This must match the
		// order of the values built in createMessageRecord. The other entries are literal SQL
		// values.
		columns.put("DESTINATION", "?");
		columns.put("MESSAGE", "?");
		columns.put("STATUS", "0");
		columns.put("PRIORITY", "0");
		columns.put("FIELD1", "''");
		columns.put("FIELD2", "'1104'");
		columns.put("ORIGIN", "?");
		columns.put("MESSAGEDATE", "''");
		super.createSqlStatement(tableName, columns);
		
		configGroup.registerString(T_DB_TRANSPORT_DRIVER, "oracle.jdbc.driver.OracleDriver");
		configGroup.registerString(T_DB_TRANSPORT_URI, "");
		configGroup.registerString(T_DB_TRANSPORT_USERNAME, "");
		configGroup.registerEncrypted(T_DB_TRANSPORT_PASSWORD);
		configGroup.registerString(T_DB_TRANSPORT_ORIGIN, "");
		// The keys are registered first so that the initial connection below can read them. The
		// listener is added after the first connect, and later configuration changes reconnect.
		registerConfig();
		//Initialise the database connection.
		reloadConfiguration(configGroup);
		configGroup.addListener(this);
	}

	
	
	//----------------------- Implementation of PINsafeTransport -------------
	
	/**
	 * Return the name used to identify this message transport type.
	 * 
	 * @return Returns "movensis".
	 */
	public String getName() {
		return "movensis";
	}
	
	/**
	 * Build the list of attributes for the SQL INSERT and call insertMessageRecord to store it.
	 * For movensis this consists of the destination, text and origin.
	 * 
	 * @param recipient The recipient of the message.
	 * @param messageText The message to send to the recipient.
	 * @param unicode
	 * @return Returns true if the message was successfully sent, false if sending was unsuccessful.
	 */
	protected boolean createMessageRecord(String recipient, String messageText, boolean unicode){
		// The values must stay in the placeholder order: recipient, message text, origin.
		List<String> values = new ArrayList<String>(3);
		values.add(recipient);
		values.add(messageText);
		values.add(configGroup.getString(T_DB_TRANSPORT_ORIGIN));
		return insertMessageRecord(values);
	}

	/**
	 * Reconnect to the database using the current configuration.
	 * 
	 * @param config The ConfigurationGroup containing the config.
	 * @return Returns an empty string ("") if the connection was set, else "ERROR".
	 */
	public String reloadConfiguration(ConfigurationGroup config) {
		boolean result = false;
		//(re)connect to the db.
		result = setConnection(configGroup.getString(T_DB_TRANSPORT_DRIVER), configGroup.getString(T_DB_TRANSPORT_URI), configGroup.getString(T_DB_TRANSPORT_USERNAME), configGroup.getEncrypted(T_DB_TRANSPORT_PASSWORD));
		if (result) {
			return "";
		} else {
			return "ERROR";
		}
	}
}
