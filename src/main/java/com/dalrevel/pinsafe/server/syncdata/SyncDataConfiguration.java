package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.ui.ConfigurationEditor;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Class for handling the configuration of data synchronization between system instances.
 * 
 *
 */
public class SyncDataConfiguration extends AbstractManagerImpl {

    /**
     * Logger
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger
            .getLogger(SyncDataConfiguration.class);

    /**
     * Synchronization section.
     */
    private ConfigurationSection syncSection;

    /**
     * Synchronization Config group.
     */
    private ConfigurationGroup syncConfigGroup;

    /**
     * Singleton instance of this class.
     */
    private static final SyncDataConfiguration instance = new SyncDataConfiguration();

    /**
     * It is true if synchronization must be enabled
     */
    private boolean configSync;

    /**
     * Host where the broker for message passing is located
     */
    private String syncHost;

    /**
     * Port where the broker for message passing is located
     */
    private String syncPort;

    /**
     * If true this instance will be a broker for synchronization on its ip address otherwise no.
     */
    private boolean syncBroker;

    /**
     * period for checking the state of the broker, in seconds
     */
    private long periodCheckStateBroker;

    /**
     * period used by the timer to perform a synchronization check
     */
    private long periodCheckStateSync;

    /**
     * password to encode/decode messages shared with the broker
     */
    private String secret;

    /**
     * It is true if configSync is changed
     */
    private boolean configSyncChanged = false;

    /**
     * It is true if data configuration (host/port) is changed
     */
    private boolean dataBrokerChanged = false;

    /**
     * It is true if configuration of broker is changed
     */
    private boolean isBrokerChanged = false;

    /**
     * Singleton pattern.
     *
     * @return the single instance variable of this class.
     */
    public static SyncDataConfiguration getInstance() {
        return instance;
    }

    /**
     * Private constructor.
     */
    private SyncDataConfiguration() {
        // Empty
    }

    /**
     * Initialise the synchronization link manager class.
     */
    public void init() {
        // init must run before the getters are used. Until then they return false, null or 0.
        syncSection = ConfigurationStore.getSection("synchronization");
        syncConfigGroup = syncSection.registerGroup("configurationparams");
        syncConfigGroup.registerBoolean("syncconfig", false);
        // The default host is resolved once, when the setting is registered.
        syncConfigGroup.registerString("synchost", getHostAddress());
        syncConfigGroup.registerString("syncport", "61616");
        syncConfigGroup.registerBoolean("isbroker", false);
        // Both periods are in seconds, default to 60 and must be at least 1.
        syncConfigGroup.registerLong("periodstatebroker", 60, 1, Long.MAX_VALUE);
        syncConfigGroup.registerLong("periodstatesync", 60, 1, Long.MAX_VALUE);
        syncConfigGroup.registerEncrypted("syncsecret");
        syncConfigGroup.addListener(this);
        // On the first load, host and port are never reported as changed because their old values
        // are null. The broker and configSync flags count as changed when set to true, since their
        // fields start out false.
        updateParams(syncConfigGroup);
    }

    /**
     * Return host address and if it is not possible return "localhost" as default
     */
    private String getHostAddress() {
        String host = "localhost";
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.warn("LOG_SYNC_HOSTADDRESS_DEFAULTED", e);
        }
        return host;
    }

    /**
     * Return the configSync as boolean value.
     */
    public boolean isConfigSync() {
        return configSync;
    }

    /**
     * Return the host
     */
    public String getSyncHost() {
        return syncHost;
    }

    /**
     * Return the port
     */
    public String getSyncPort() {
        return syncPort;
    }

    /**
     * Return true if config sync has been changed.
     */
    public boolean isConfigSyncChanged() {
        return configSyncChanged;
    }

    /**
     * Return true if its configured as a sync broker
     */
    public boolean isSyncBroker() {
        return syncBroker;
    }

    /**
     * Return the period for checking the broker state
     */
    public long getPeriodCheckStateBroker() {
        return periodCheckStateBroker;
    }

    /**
     * Return the period for checking the synchronization state
     */
    public long getPeriodCheckStateSync() {
        return periodCheckStateSync;
    }

    /**
     * Return the password to encrypt the messages
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Method used to reload configuration (ConfigSync, Host, Port or Broker).
     * The connections for synchronization are reloaded
     *
     * @param group ConfigurationGroup where configuration is set
     * @param errors List to store error messages
     * @param infoMessages List to store info messages
     */
    @Override
    public void reloadConfiguration(ConfigurationGroup group, List<String> errors,
                                    List<String> infoMessages) {
        updateParams(group);
        // Changes to the secret or to the periods alone are stored, but they trigger no reload.
        if (configSyncChanged || dataBrokerChanged || isBrokerChanged) {
            SyncActiveMQManager.getInstance().reloadDataConfiguration("PINsafe.Sync.Config", configSyncChanged, dataBrokerChanged,
                isBrokerChanged, new ConfigurationEditor(), errors, infoMessages);
        }
    }

    /**
     * Update params related with host
     */
    private boolean updateHostAndCheckIfIsChanged(ConfigurationGroup group) {
        String oldSyncHost = syncHost;
        syncHost = group.getString("synchost");
        // A null old value means the first load, which is not counted as a change.
        return oldSyncHost != null && !oldSyncHost.equals(syncHost);
    }

    /**
     * Update params related with port
     */
    private boolean updatePortAndCheckIfIsChanged(ConfigurationGroup group) {
        String oldSyncPort = syncPort;
        syncPort = group.getString("syncport");
        return oldSyncPort != null && !oldSyncPort.equals(syncPort);
    }

    /**
     * Update params related with broker
     */
    private void updateIsBrokerAndCheckIfIsChanged(ConfigurationGroup group, boolean portChanged) {
        // The Boolean is unboxed when compared with the primitive, so != compares values.
        Boolean oldSyncIsBroker = syncBroker;
        syncBroker = group.getBoolean("isbroker");
        // A port change also counts as a broker change, because the local broker listens on that
        // port.
        isBrokerChanged = (oldSyncIsBroker != syncBroker || portChanged);
    }

    /**
     * Update params related with period check for broker state
     */
    private void updatePeriodCheckStateBroker(ConfigurationGroup group) {
        periodCheckStateBroker = group.getLong("periodstatebroker");
    }

    /**
     * Update params related with period check for synchronization state
     */
    private void updatePeriodCheckStateSync(ConfigurationGroup group) {
        periodCheckStateSync = group.getLong("periodstatesync");
    }

    /**
     * Update params related with configuration synchronization
     */
    private void updateIsConfigSyncAndCheckIsChanged(ConfigurationGroup group) {
        boolean oldconfigSync = configSync;
        configSync = group.getBoolean("syncconfig");
        configSyncChanged = oldconfigSync != configSync;
    }

    /**
     * Update synchronization configuration data and check configuration changes that affects to connections.
     *
     * @param group group where configuration is set
     */
    private void updateParams(ConfigurationGroup group) {
        // Order matters here. The port result feeds the broker check, and dataBrokerChanged is
        // computed last from host and port.
        secret = group.getEncrypted("syncsecret");
        updateIsConfigSyncAndCheckIsChanged(group);
        boolean syncHostChanged = updateHostAndCheckIfIsChanged(group);
        boolean syncPortChanged = updatePortAndCheckIfIsChanged(group);
        updateIsBrokerAndCheckIfIsChanged(group, syncPortChanged);
        updatePeriodCheckStateBroker(group);
        updatePeriodCheckStateSync(group);
        // For example, a port change from 61616 to 61617 sets both dataBrokerChanged and
        // isBrokerChanged.
        dataBrokerChanged = syncHostChanged || syncPortChanged;
    }
}
