/*
 * Connects the PINsafe server to the PositiveID device library so that some authentication actions
 * can require a recent device authentication. The constructor registers a "positiveid"
 * configuration section with a "session" group and a "devicepolicy" group. deleteUsers,
 * processData and setUsers each first call updateConfiguration, which points the library at the
 * server's chosen database, opens it and installs a policy that reads the "devicepolicy" group.
 * processData accepts or refuses an action from the chosen device's last authentication time,
 * session and source. setUsers adds missing users and their auto-allocated devices, within the
 * licensed user count.
 */
package com.dalrevel.pinsafe.server.thirdparty;

import com.pelnotor.pid.Device;
import com.pelnotor.pid.DevicePolicy;
import com.pelnotor.pid.DevicePolicyFactory;
import com.pelnotor.pid.DevicePolicyImpl;
import com.pelnotor.pid.InternalPidDatabaseFactory;
import com.pelnotor.pid.MsSqlDatabaseFactory;
import com.pelnotor.pid.MySqlDatabaseFactory;
import com.pelnotor.pid.PidConfiguration;
import com.pelnotor.pid.PidDatabase;
import com.pelnotor.pid.PidLicense;
import com.pelnotor.pid.ShippingDatabaseFactory;
import com.pelnotor.pid.SubDevice;
import com.pelnotor.pid.User;
import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of the {@link PinsafeThirdParty} interface that interfaces with PositiveID. This
 * class uses the PositiveID Java API.
 *
 */

public class PositiveID implements PinsafeThirdParty
{
	/**
	 * Device policy whose required sub-device types come from the "devicepolicy" configuration group.
	 */
	protected class ConfigDevicePolicyImpl extends DevicePolicyImpl
	{
		/**
		 * Reads the outer deviceGroup on each call, so the "devicepolicy" flags apply as currently
		 * configured; the key is the lower-cased type name, registered with default true in the
		 * constructor.
		 */
		protected boolean IsRequired(SubDevice.Type type)
		{
			return deviceGroup.getBoolean(type.toString().toLowerCase());
		}
	}

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PositiveID.class);

	private static final String T_PID_DB_SHIPPING = "ShippingDatabase";
	private static final String T_PID_DB_MYSQL = "MySQL5Database";
	private static final String T_PID_DB_MSSQL = "MSSqlDatabase";
	
	private ConfigurationGroup configGroup;
	private ConfigurationGroup deviceGroup;
	
	/**
	 * Shared library configuration; updateConfiguration resets its database factory, JDBC settings
	 * and device policy before each use.
	 */
	private PidConfiguration pidConfiguration = PidConfiguration.getInstance();
	
	/**
	 * Configure this instance's configuration record.
	 */
	public PositiveID()
	{	
		ConfigurationSection section = ConfigurationStore.getSection("positiveid");
		
		configGroup = section.registerGroup("session");		
		// Number of devices setUsers creates for each newly added user; the default 0 creates
		// none.
		configGroup.registerLong("autodevices", 0, 0, Long.MAX_VALUE);
		// Seconds a device authentication stays usable; processData multiplies it by 1000, so the
		// default 120 allows two minutes.
		configGroup.registerLong("timeout", 120, 1, Long.MAX_VALUE);
		
		// Actions for which the device check is applied
		configGroup.registerBoolean("checkchangepin", true);
		configGroup.registerBoolean("checklogin", true);
		configGroup.registerBoolean("checkreset", false);
		configGroup.registerBoolean("checkresetcode", false);
		configGroup.registerBoolean("checksecuritystrings", false);
		configGroup.registerBoolean("checksessionstart", false);
		
		// These flags make processData refuse unless a source, a DeviceID or a SessionID is
		// supplied and matched.
		configGroup.registerBoolean("sourcematch", false);
		configGroup.registerBoolean("devicematch", false);
		configGroup.registerBoolean("sessionmatch", false);

		deviceGroup = section.registerGroup("devicepolicy");

		// One flag per sub-device type, all on by default, read back by
		// ConfigDevicePolicyImpl.IsRequired.
		for (SubDevice.Type t : SubDevice.Type.values())
		{
			deviceGroup.registerBoolean(t.toString().toLowerCase(), true);
		}

		// Selects and opens the library database at construction, before any user or data call.
		updateConfiguration();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void checkLicense(String licenseKey)
	{
		// An empty key is only logged as not found; nothing is decoded.
		if (licenseKey.length() > 0)
		{
			PidLicense licensing = PidLicense.getInstance();
			licensing.decodeLicense(licenseKey);
			if (licensing.isValid())
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
				logger.info("LOG_POSITIVEID_LICENSE_VALID",
						licensing.getClientName(), 
						String.valueOf(licensing.getMaxUsers()),
						dateFormat.format(licensing.getExpiryDate()));
			}
			else
			{
				logger.error("LOG_POSITIVEID_LICENSE_INVALID");
			}
		}
		else
		{
			logger.warn("LOG_POSITIVEID_LICENSE_NOTFOUND");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deleteUsers(String serverName, Set<String> users)
	{
		this.updateConfiguration();

		PidDatabase pidDatabase = pidConfiguration.createPidDatabase();
		
		for (String user : users)
		{
			User pidUser = pidDatabase.getUser(user);
			
			if (pidUser != null)
			{
				// Devices are removed before their user; a name with no library user is skipped.
				Set<? extends Device> devices = pidUser.getDevices();
				
				for (Device d : devices)
				{
					pidDatabase.removeDevice(d);
				}
				
				pidDatabase.removeUser(pidUser);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void disable()
	{
		ConfigurationStore.getSection("positiveid").setHidden(true);
		pidConfiguration.setEnabled(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void enable()
	{		
		ConfigurationStore.getSection("positiveid").setHidden(false);
		pidConfiguration.setEnabled(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public PinsafeThirdPartyResult processData(String source, String username, AuthenticationAction action, String data)
	{
		PinsafeThirdPartyResult result = null;
		
		this.updateConfiguration();

		PidDatabase pidDatabase = pidConfiguration.createPidDatabase();
		
		// A user unknown to the library passes only when no data is supplied; any data, even
		// empty, is refused.
		User pidUser = pidDatabase.getUser(username);
		if (pidUser == null)
		{
			if (data == null)
			{
				result = new PinsafeThirdPartyResult(true, "");
			}
			else
			{
				result = new PinsafeThirdPartyResult(false, "");
			}
			return result;
        }
		
		// Provisioning actions always pass; each other listed action passes only when its check
		// flag is off, and an action not listed here goes on to the device checks.
		if (   (action == AuthenticationAction.PROVISION)
			|| (action == AuthenticationAction.PROVISION_CODE)
        	|| (action == AuthenticationAction.CHANGE_PIN   && !configGroup.getBoolean("checkchangepin"))
        	|| (action == AuthenticationAction.LOGIN        && !configGroup.getBoolean("checklogin"))
        	|| (action == AuthenticationAction.SECURITY_STRINGS && !configGroup.getBoolean("checksecuritystrings"))
        	|| (action == AuthenticationAction.SESSION_START && !configGroup.getBoolean("checksessionstart"))
        	|| (action == AuthenticationAction.RESET        && !configGroup.getBoolean("checkreset"))
        	|| (action == AuthenticationAction.RESET_CODE   && !configGroup.getBoolean("checkresetcode")))
        {	
			
			result = new PinsafeThirdPartyResult(true, "");
			return result;
        }
		
		long sessionTimeout = configGroup.getLong("timeout");
		boolean requireSourceMatch = configGroup.getBoolean("sourcematch");		
		boolean requireDeviceMatch = configGroup.getBoolean("devicematch");
		boolean requireSessionMatch = configGroup.getBoolean("sessionmatch");

		// With sourcematch on, an empty or null source fails before any device lookup.
		if (requireSourceMatch && (source == null || source.length() == 0))
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}

		int deviceID = -1;
		String sessionID = "";

		// Optional device and session IDs embedded in the data
		
		if (data != null && data.length() > 0)
		{
			// The offset 10 is the length of "<DeviceID>": for "<DeviceID>42</DeviceID>", i is 0,
			// j is 12 and substring(10, 12) is "42". An empty or non-numeric value throws
			// NumberFormatException and the action is refused.
			int i = data.indexOf("<DeviceID>");
			int j = data.indexOf("</DeviceID>");
			
			if (i >= 0 && j >= i + 10)
			{
				try
				{
					deviceID = Integer.valueOf(data.substring(i + 10, j));
				}
				catch (NumberFormatException e)
				{
					result = new PinsafeThirdPartyResult(false, "");
					return result;
				}
			}
			
			// The offset 11 is the length of "<SessionID>"; an empty value leaves sessionID empty,
			// which counts as no session.
			i = data.indexOf("<SessionID>");
			j = data.indexOf("</SessionID>");
			
			if (i >= 0 && j >= i + 11)
			{
				sessionID = data.substring(i + 11, j);
			}
		}
		
		// -1 and the empty string mean "not supplied", so a required but missing value refuses
		// here.
		if ((requireDeviceMatch && deviceID == -1) || (requireSessionMatch && sessionID.length() == 0))
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}
		
		Set<? extends Device> devices = pidUser.getDevices();
		
		if (devices == null || devices.size() == 0)
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}
		
		Device device = null;
		
		if (deviceID == -1)
		{
			// Starting from 0 means a device whose last auth time is 0 or less is never picked; if
			// none is later, device stays null and the check below refuses.
			long time = 0;
			
			// Use the most recently authenticated device
			for (Device d : devices)
			{
				long lastAuthTime = d.getLastAuthTime();
				
				if (lastAuthTime > time)
				{
					time = lastAuthTime;
					device = d;
				}
			}
		}
		else
		{
			device = pidDatabase.getDevice(deviceID, true);
			
			if (device == null)
			{
				result = new PinsafeThirdPartyResult(false, "");
				return result;
			}
			
			// The named device must belong to this user, not just exist.
			if (!devices.contains(device))
			{
				result = new PinsafeThirdPartyResult(false, "");
				return result;
			}
		}
		
		if (device == null)
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}

		if (sessionID.length() > 0)
		{
			// Session matching applies whenever a SessionID was supplied, even with sessionmatch
			// off.
			if (!device.getLastAuthSessionID().equals(sessionID))
			{
				result = new PinsafeThirdPartyResult(false, "");
				return result;
			}
		}
		
		// For a last auth at 1,000,000 ms and timeout 120, the window ends at 1,120,000 ms; any
		// later call is refused.
		if (device.getLastAuthTime() + (sessionTimeout * 1000) < System.currentTimeMillis())
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}
		
		// Source matching is checked only when sourcematch is on, after the time check.
		if (requireSourceMatch && !device.getLastAuthSource().equals(source))
		{
			result = new PinsafeThirdPartyResult(false, "");
			return result;
		}

		// The device's last-authentication record is overwritten with 0 and empty strings just
		// before the action is accepted.
		device.setLastAuth(0, "", "");
		
		result = new PinsafeThirdPartyResult(true, "");
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	synchronized public void setUsers(String serverName, Set<String> users)
	{
		// The method is synchronized, so concurrent setUsers calls add users one at a time.
		this.updateConfiguration();
	
		PidDatabase pidDatabase = pidConfiguration.createPidDatabase();
		
		Set<? extends User> currentPidUsers = pidDatabase.getUsers();

		if (currentPidUsers == null)
		{
			currentPidUsers = new TreeSet<User>();
		}

		// Strip out users that have already been created
		for (User u : currentPidUsers)
		{
			// Removes already-existing names from the caller's set, so that set must be modifiable
			// and is changed for the caller.
			if (users.contains(u.getUsername()))
			{
				users.remove(u.getUsername());
			}
		}

		// The count starts from existing library users, so the license limit covers them too.
		int count = currentPidUsers.size();
        int maxUsers = PidLicense.getInstance().getMaxUsers();

        Mode mode = ModeManager.getMode();
		
		for(String username : users)
		{
			User pidUser = pidDatabase.addUser(username);
			
			// A user the database did not add gets no devices and does not count toward the limit.
			if (pidUser == null)
			{
				continue;
			}
	
			long autoDevices = configGroup.getLong("autodevices");
			
			// Each device is created, attached to the user, and its registration key is sent
			// through MessageDispatcher; the server user is closed in finally even if sending
			// fails.
			while (autoDevices > 0)
			{
				Device d = pidDatabase.addDevice();
				pidUser.associateDevice(d);
	
		      	PINsafeUser user = mode.getUser(username);
		      	try
		      	{
		      		MessageDispatcher.sendDeviceKey(
		      				user, d.generateRegistrationKey());
		      	}
		      	finally
		      	{
		      		user.close();
		      	}

				logger.info("LOG_DEVICE_AUTO_ALLOCATED", username, String.valueOf(d.getID()));

				--autoDevices;
			}
			
            // The limit is checked after a user is added: with maxUsers 10 and 10 existing users,
            // the first new user is still created, count becomes 11, the violation is logged and
            // the loop stops.
            ++count;
            if (count > maxUsers)
            {
                logger.error("LOG_POSITIVEID_LICENSE_VIOLATION");
                break;
            }
		}
	}
	
	/**
	 * Update PositiveID with configuration changes.
	 */
	private void updateConfiguration()
	{
		ConfigurationGroup dbGroup = 
			ConfigurationStore.getSection("database").getGroup("general");

		// The chosen value is matched against each list entry's "id" to find its class and JDBC
		// settings.
		ConfigurationChoice dbs = dbGroup.getChoice("database");
		String dbType = dbs.getValue();
		ConfigurationList dbList = dbGroup.getList("classes");
		
		// Stays true when no entry matches or the class name ends with none of the three known
		// suffixes, which selects the internal factory.
		boolean	useInternal = true;
		
		for (int idx = 0; idx < dbList.length(); idx++)
		{
			if (dbList.getString(idx, "id").equals(dbType))
			{
				String dbClass = dbList.getString(idx, "class");
				
				if (dbClass.endsWith(T_PID_DB_MYSQL))
				{
					useInternal = false;
					pidConfiguration.setPidDatabaseFactory(MySqlDatabaseFactory.getInstance());
				}
				else if (dbClass.endsWith(T_PID_DB_MSSQL))
				{
					useInternal = false;
					pidConfiguration.setPidDatabaseFactory(MsSqlDatabaseFactory.getInstance());
				}
				else if (dbClass.endsWith(T_PID_DB_SHIPPING))
				{
					useInternal = false;
					pidConfiguration.setPidDatabaseFactory(ShippingDatabaseFactory.getInstance());
				}
				
				if (!useInternal)
				{
					pidConfiguration.setJdbcDriver(dbList.getString(idx, "driver"));
					pidConfiguration.setJdbcURL(dbList.getString(idx, "url"));
					pidConfiguration.setJdbcUsername(dbList.getString(idx, "username"));
					// The password is read with getEncrypted, unlike the other JDBC fields.
					pidConfiguration.setJdbcPassword(dbList.getEncrypted(idx, "password"));
				}
				
				break;
			}
		}
			
		if (useInternal)
		{
			// derby.system.home is set only when unset, so a value given at startup is kept;
			// otherwise it becomes the server's database path.
			if (System.getProperty("derby.system.home") == null)
			{
				System.setProperty("derby.system.home", PathStore.getPath(PathStore.Paths.DatabasePath));
			}		
			pidConfiguration.setPidDatabaseFactory(
					InternalPidDatabaseFactory.getInstance());
		}
		
    	PidDatabase pidDatabase = pidConfiguration.createPidDatabase();
		// The database is opened on every configuration update, that is, on every user or data
		// call.
		pidDatabase.open();

		// Each policy the library requests is a new ConfigDevicePolicyImpl, so flag changes reach
		// it without re-registration.
		DevicePolicyFactory f = new DevicePolicyFactory()
		{
			public DevicePolicy createPolicy() { return new ConfigDevicePolicyImpl(); }
		};
		pidConfiguration.setDevicePolicyFactory(f);

		pidConfiguration.setEnabled(true);
	}
}
