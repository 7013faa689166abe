package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to start up connections the active MQ synchronization manager.
 * 
 *
 */
public class SyncActiveMQManager {
    /** Logger */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncActiveMQManager.class);

    /**
     * The singleton is created eagerly. Constructing it creates the broker object but does not
     * start it.
     */
    private static final SyncActiveMQManager instance = new SyncActiveMQManager();

    private SyncBroker broker;

    private Map<String, SyncStatus> syncStatusByTopic = new HashMap<String, SyncStatus>();

    public static SyncActiveMQManager getInstance() {
        return instance;
    }

    private SyncActiveMQManager() {
        this.broker = new SyncBroker();
    }

    public boolean isBrokerActive() {
        return this.broker.isBrokerActive();
    }

    /**
     * Returns null for a topic that has never been updated.
     */
    public SyncStatus getStatusSyncByTopic(String nameTopic) {
        return this.syncStatusByTopic.get(nameTopic);
    }

    public void updateStatusSyncTopic(String nameTopic, Map<String,Boolean> syncStatusInfo) {
        // Each update replaces the topic's status with a new object stamped now. The caller's map
        // is stored as given.
        SyncStatus syncStatus = new SyncStatus();
        syncStatus.setSyncStatusInfo(syncStatusInfo);
        syncStatus.setLastCheck(new Date());
        this.syncStatusByTopic.put(nameTopic, syncStatus);
    }

    /**
     * Start up the ActiveMQ environment on application startUp
     */
    public void startUp() {
        // The broker is started first. When this instance is configured as the broker, the topic
        // connections then have something to connect to.
        startBrokerIfNeeded(null, null);
        createConnections(null, null);
    }

    /**
     * Create the connection related to the different topic for synchronization
     * @param errors List to store error messages
     * @param infoMessages List to store info messages
     */
    private void createConnections(List<String> errors, List<String> infoMessages) {
        for (SyncTopic syncTopic : SyncTopic.values()) {
            syncTopic.createConnections(errors, infoMessages);
        }
    }

    /**
     * Start broker for synchronization it is needed
     * @param errors List to store error messages
     * @param infoMessages List to store info messages
     */
    public void startBrokerIfNeeded(List<String> errors, List<String> infoMessages) {
        // This does nothing unless isbroker is set. A start failure is recorded and logged rather
        // than thrown, so startup carries on.
        if (SyncDataConfiguration.getInstance().isSyncBroker()) {
            try {
                this.broker.start();
                SyncUtils.insertMessage(infoMessages, LanguageStore.getPhrase("LOG_ACTIVEMQ_BROKER_STARTED"));
            } catch (Exception e) {
                SyncUtils.insertMessage(errors, LanguageStore.getPhrase("LOG_ACTIVEMQ_MSGERROR_STARTING_BROKER"));
                LOGGER.error("LOG_ACTIVEMQ_ERROR_STARTING_BROKER", e);
            }
        }
    }

    /**
     * Reload all connection related to data synchronization if the
     * configuration (host or port) is changed
     * @param nameTopic String with the topic for synchronization
     * @param configSyncChanged Boolean that indicates if config sync has been changed
     * @param dataBrokerChanged Boolean that indicates if the data for synchronization has been changed
     * @param isBrokerChanged Boolean that indicates if the broker is changed
     * @param synchronizationManager synchronization manager of the caller
     * @param errors List to store error messages
     * @param infoMessages List to store info messages
     */
    public void reloadDataConfiguration(String nameTopic, boolean configSyncChanged, boolean dataBrokerChanged, boolean isBrokerChanged,
                                        SynchronizationManager synchronizationManager, List<String> errors, List<String> infoMessages) {
        // The old broker is stopped before a new one starts, because each start binds the same
        // configured port.
        if (isBrokerChanged) {
            if (SyncDataConfiguration.getInstance().isSyncBroker()) {
                stopBrokerIfActive();
                startBrokerIfNeeded(errors, infoMessages);
            } else {
                stopBrokerIfActive();
            }
        }
        // Every topic is reloaded, not only the one named by nameTopic.
        for (SyncTopic syncTopic : SyncTopic.values()) {
            syncTopic.reload(isBrokerChanged, dataBrokerChanged, errors, infoMessages);
        }
    }

    /**
     * Close/delete all topic publishers/subscribers for synchronization
     */
    private void deletePublishSubscriberAllTopics(boolean unsubscribe) {
        for (SyncTopic syncTopic : SyncTopic.values()) {
            syncTopic.stopConnections();
        }
    }

    /**
     * Stop publishers/subscribers connections and broker if needed
     * This operation will be called on application shut down
     */
    public void shutDown() {
        // Connections are closed before the broker stops.
        deletePublishSubscriberAllTopics(false);
        stopBrokerIfActive();
    }

    /**
     * Stop broker
     */
    private void stopBrokerIfActive() {
        // Relies on the broker's own flag, which is set only after a completed start.
        if (isBrokerActive()) {
            this.broker.stop();
        }
    }
}
