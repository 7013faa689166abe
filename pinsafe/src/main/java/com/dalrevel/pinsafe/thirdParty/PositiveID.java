/*
 * Gates authentication steps on a recent device authentication recorded in the Positive ID
 * database. The constructor registers the session and device-policy settings, opens the database
 * and installs a policy factory whose policies read the device-policy group. processData looks up
 * the user and skips the check for actions switched off in configuration. Otherwise it reads an
 * optional device and session ID from the application data and picks a device. It accepts only if
 * that device's last authentication is recent and matches the requested session and source, then
 * clears that record. setUsers brings the database users in line with a given name set and
 * auto-allocates devices to new users.
 */
package com.dalrevel.pinsafe.thirdParty;

import com.pelnotor.pid.DeviceImpl;
import com.pelnotor.pid.DevicePolicyImpl;
import com.pelnotor.pid.DevicePolicyImplFactory;
import com.pelnotor.pid.PidConfiguration;
import com.pelnotor.pid.PidDatabaseImpl;
import com.pelnotor.pid.PidLicense;
import com.pelnotor.pid.SubDevice;
import com.pelnotor.pid.UserImpl;
import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class PositiveID implements PinsafeThirdParty
{
  private static final PINsafeLogger                      logger      = PINsafeLogger
                                                                          .getLogger(PositiveID.class);
  /**
   * Shared library configuration singleton; every method here reaches the Positive ID database and
   * the enabled flag through it.
   */
  PidConfiguration                  pidConfiguration = PidConfiguration.getInstance();
  private ConfigurationGroup        configGroup;
  private ConfigurationGroup        deviceGroup;

  public PositiveID()
  {
    logger.debugEntering();

    // load configuration
    configGroup = ConfigurationStore.getSection("positiveid").getGroup("session");
    // Number of devices setUsers creates, and sends a registration key for, for each newly added
    // user; 0 allocates none.
    configGroup.registerLong("autodevices", 0l, 0l, Long.MAX_VALUE);
    // Seconds a device's last authentication stays usable in processData; the minimum is 1, and
    // the default 120 means 120000 ms.
    configGroup.registerLong("timeout", 120l, 1l, Long.MAX_VALUE);
    // These flags choose which Auth actions processData checks; with the defaults only CHANGEPIN
    // and LOGIN are checked, and the other listed actions pass straight through.
    configGroup.registerBoolean("checkchangepin", true);
    configGroup.registerBoolean("checklogin", true);
    configGroup.registerBoolean("checkreset", false);
    configGroup.registerBoolean("checkresetcode", false);
    configGroup.registerBoolean("checksecuritystrings", false);
    configGroup.registerBoolean("checksessionstart", false);
    // sourcematch requires a non-empty source equal to the device's last auth source, devicematch
    // requires a DeviceID in the application data, and sessionmatch requires a SessionID.
    configGroup.registerBoolean("sourcematch", false);
    configGroup.registerBoolean("devicematch", false);
    configGroup.registerBoolean("sessionmatch", false);

    deviceGroup = ConfigurationStore.getSection("positiveid").getGroup("devicepolicy");

    // One flag per sub-device type, named by the lowercased type and defaulting to true;
    // ConfigDevicePolicyImpl reads these to tell the library whether that type is required.
    for (SubDevice.Type type : SubDevice.Type.values())
    {
      deviceGroup.registerBoolean(type.toString().toLowerCase(), true);
    }

    // initialize Positive ID
    PidDatabaseImpl dbImpl = pidConfiguration.createPidDatabaseImpl();
    dbImpl.open();
    // The factory makes the library build its device policies from this class's configuration.
    DevicePolicyImplFactory factory = new DevicePolicyImplFactory()
    {
      public DevicePolicyImpl createPolicyImpl()
      {
        return new ConfigDevicePolicyImpl();
      }
    };
    pidConfiguration.setDevicePolicyFactory(factory);
    pidConfiguration.setEnabled(true);

    logger.debugLeaving();
  }

  public void checkLicense(String licenseKey)
  {
    logger.debugEntering(licenseKey);

    // An empty key only logs a warning; a non-empty key is decoded into the shared PidLicense,
    // whose max user count later caps setUsers.
    if (licenseKey.length() > 0)
    {
      PidLicense thisLicense = PidLicense.getInstance();
      thisLicense.decodeLicense(licenseKey);
      if (thisLicense.isValid())
      {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy");
        logger.info("LOG_POSITIVEID_LICENSE_VALID", thisLicense.getClientName(),
            String.valueOf(thisLicense.getMaxUsers()), f.format(thisLicense.getExpiryDate()));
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
    logger.debugLeaving();
  }

  public PinsafeThirdPartyResult processData(String source, String userID, Auth.Action action,
      String appData)
  {
    logger.debugEntering(source, userID, action, appData);

    Set<DeviceImpl> devices;
    DeviceImpl singleDevice = null;
    PinsafeThirdPartyResult returnValue = null;
    // -1 means no device was named in the application data; it also stays -1 when the DeviceID
    // text is not a number.
    int deviceID = -1;
    String sessionID = "";

    // get user information
    PidDatabaseImpl dbImpl = pidConfiguration.createPidDatabaseImpl();
    UserImpl user = dbImpl.getUser(userID);
    // A user unknown to the database passes only when no application data was sent for this third
    // party; sending data for an unenrolled user fails.
    if (user == null)
    {
      // user has no device to check
      if (appData == null)
      {
        returnValue = new PinsafeThirdPartyResult(true, "");
      }
      else
      {
        returnValue = new PinsafeThirdPartyResult(false, "");
      }
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // don't check third party
    if (action == Auth.Action.CHANGEPIN && !configGroup.getBoolean("checkchangepin")
        || action == Auth.Action.LOGIN && !configGroup.getBoolean("checklogin")
        || action == Auth.Action.SECURITYSTRINGS && !configGroup.getBoolean("checksecuritystrings")
        || action == Auth.Action.SESSIONSTART && !configGroup.getBoolean("checksessionstart")
        || action == Auth.Action.RESET && !configGroup.getBoolean("checkreset")
        || action == Auth.Action.RESETCODE && !configGroup.getBoolean("checkresetcode"))
    {
      // Reached when the action's check flag is off; any action not named in the condition goes on
      // to the device checks.
      returnValue = new PinsafeThirdPartyResult(true, "");
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // what matching do we do?
    long timeout = configGroup.getLong("timeout");
    boolean sourceMatch = configGroup.getBoolean("sourcematch");
    boolean deviceMatch = configGroup.getBoolean("devicematch");
    boolean sessionMatch = configGroup.getBoolean("sessionmatch");

    // source check
    if (sourceMatch && (source == null || source.length() == 0))
    {
      // With source matching on, a missing or empty source fails before the application data is
      // read.
      returnValue = new PinsafeThirdPartyResult(false, "");
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // determine properties from the application data
    if (appData != null && appData.length() > 0)
    {
      // Tags are found by plain text search; the +10 and +11 offsets skip the opening tags, so
      // "<DeviceID>42</DeviceID>" gives 42, and a value that fails to parse is ignored.
      int start = appData.indexOf("<DeviceID>");
      int stop = appData.indexOf("</DeviceID>");
      if (start >= 0 && stop > 0)
        try
        {
          deviceID = Integer.valueOf(appData.substring(start + 10, stop));
        }
        catch (Exception ex)
        {
          // do nothing
        }
      // The SessionID is taken verbatim, and it is empty if the two tags are adjacent.
      start = appData.indexOf("<SessionID>");
      stop = appData.indexOf("</SessionID>");
      if (start >= 0 && stop > 0)
        sessionID = appData.substring(start + 11, stop);
    }

    // deviceID and SessionID must be present if matching is required
    if (deviceMatch && deviceID == -1 || sessionMatch && sessionID.length() == 0)
    {
      // Reached when matching is on but the value was missing or could not be parsed.
      returnValue = new PinsafeThirdPartyResult(false, "");
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // No devices
    devices = user.getDevices();
    // A known user without any device fails.
    if (devices == null || devices.size() == 0)
    {
      returnValue = new PinsafeThirdPartyResult(false, "");
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // determine the device in question
    if (deviceID == -1)
    {
      // select the latest
      long time = 0;
      // Picks the device with the largest last auth time; a device with time 0, such as one
      // cleared after a successful check, is never picked, so if every device has time 0
      // singleDevice stays null and the test below fails.
      for (DeviceImpl thisDevice : devices)
      {
        long temp = thisDevice.getLastAuthTime();
        if (temp > time)
        {
          singleDevice = thisDevice;
          time = temp;
        }
      }
    }
    else
    {
      // select the requested
      singleDevice = dbImpl.getDevice(deviceID, true);
      // The named device must exist and belong to this user; the ID of another user's device
      // fails.
      if (singleDevice == null || !devices.contains(singleDevice))
      {
        returnValue = new PinsafeThirdPartyResult(false, "");
        logger.debugLeaving(returnValue);
        return returnValue;
      }
    }

    // test if a valid device is found
    if (singleDevice == null
        || sessionID.length() > 0 && !singleDevice.getLastAuthSessionID().equals(sessionID)
        || singleDevice.getLastAuthTime() + 1000l * timeout < System.currentTimeMillis()
        || sourceMatch && !singleDevice.getLastAuthSource().equals(source))
    {
      // Fails when no device was chosen, when a given session ID differs from the device's last
      // one, or when source matching is on and the source differs. It also fails when the last
      // auth is older than timeout seconds: with timeout 120 and a last auth at time T, it fails
      // once now is past T + 120000 ms.
      returnValue = new PinsafeThirdPartyResult(false, "");
      logger.debugLeaving(returnValue);
      return returnValue;
    }

    // reset authentication details
    singleDevice.setLastAuth(0, "", "");

    // Clearing the device's last auth before returning makes each device authentication usable
    // once; a second call finds time 0 and fails the timeout test.
    returnValue = new PinsafeThirdPartyResult(true, "");
    logger.debugLeaving(returnValue);
    return returnValue;
  }

  /**
   * Synchronized so two syncs cannot interleave removals and additions. Names of users already in
   * the database are removed from the caller's newUsers set, so afterwards it holds only the names
   * that were added or attempted.
   */
  public synchronized void setUsers(String encryptedUserName, HashSet<String> newUsers)
  {
    logger.debugEntering(newUsers);

    // update users in Positive ID database
    UserImpl user;
    DeviceImpl newDevice;

    // get Positive ID database
    PidDatabaseImpl dbImpl = pidConfiguration.createPidDatabaseImpl();

    // remove users from database
    Set<UserImpl> oldUsers = dbImpl.getUsers();
    // Users whose names are absent from newUsers are deleted together with all their devices.
    for (UserImpl thisUser : oldUsers)
    {
      if (newUsers.contains(thisUser.getUsername()))
        newUsers.remove(thisUser.getUsername());
      else
      {
        // remove user from database
        Set<DeviceImpl> devices = thisUser.getDevices();
        for (DeviceImpl thisDevice : devices)
        {
          dbImpl.removeDevice(thisDevice);
        }
        dbImpl.removeUser(thisUser);
      }
    }

    // add new users to database
    int currentUsers = oldUsers.size();
    int maxUsers = PidLicense.getInstance().getMaxUsers();
    for (String userName : newUsers)
    {
      // add user to database
      user = dbImpl.addUser(userName);
      // A null from addUser skips the name without counting it toward the license limit.
      if (user == null)
        continue;

      // add devices to user
      long autoDevices = configGroup.getLong("autodevices");

      // Each auto-allocated device is created, tied to the user, and its registration key is sent
      // through MessageDispatcher.
      while (autoDevices > 0)
      {
        autoDevices--;
        newDevice = dbImpl.addDevice();
        user.associateDevice(newDevice);

        // send device key
        PINsafeUser thisUser = ModeManager.getMode().getUser(userName);
        // The PINsafe user is closed in finally even if sending the key throws; the exception
        // still escapes and ends setUsers.
        try
        {
          MessageDispatcher.sendDeviceKey(thisUser, newDevice.generateRegistrationKey());
        } finally
        {
          thisUser.close();
        }

        logger.info("LOG_DEVICE_AUTO_ALLOCATED", userName, String.valueOf(newDevice.getID()));
      }

      currentUsers++;
      // The limit is tested after a user and its devices are added, so that user stays: with
      // maxUsers 10 and a starting count of 10, the first new user is added, the count becomes 11,
      // and the loop stops.
      if (currentUsers > maxUsers)
      {
        logger.error("LOG_POSITIVEID_LICENSE_VIOLATION");
        break;
      }
    }

    logger.debugLeaving();
  }

  public void disable()
  {
    // disable and enable hide or show the positiveid configuration section and flip the library's
    // enabled flag together.
    ConfigurationStore.getSection("positiveid").setHidden(true);
    pidConfiguration.setEnabled(false);
  }

  public void enable()
  {
    ConfigurationStore.getSection("positiveid").setHidden(false);
    pidConfiguration.setEnabled(true);
  }


  // Defines which devices are required
  protected class ConfigDevicePolicyImpl extends DevicePolicyImpl
  {
    /**
     * Called by the library for each sub-device type; it reads the flag registered in the
     * constructor, so a devicepolicy setting decides whether that sub-device is required.
     */
    protected boolean IsRequired(SubDevice.Type type)
    {
      return deviceGroup.getBoolean(type.toString().toLowerCase());
    }
  }
}
