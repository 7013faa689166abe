package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.File;
import java.util.ArrayList;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

/**
 * Class that starts a message broker to create a queue for synchronization
 *
 */
public class SyncBroker {

    // Logger
    private static final PINsafeLogger LOGGER = PINsafeLogger
            .getLogger(SyncBroker.class);

    // Broker name
    private static final String PINSAFE_BROKER_SYNC_NAME = "PINsafeBrokerSync";
    // URL to connect to broker
    private static final String URL_BROKER = "tcp://0.0.0.0:";
    // JMX flag
    private static final boolean USE_JMX = false;
    // Default user to send messages to the broker
    private static final String USER = "pinsafe";
    // Default password to connect to the broker
    private static final String PASSWORD = "<BROKER_PASSWORD>";

    // Broker service
    private BrokerService broker;

    /**
     * Set only after start completes, and cleared only by a stop that does not throw.
     */
    private boolean brokerActive = false;

    public SyncBroker() {
    }

    /**
     * Start a broker at the local system on port defined in configuration
     * @throws Exception Error raised trying to start the broker
     */
    public void start() throws Exception {
        // Each start builds a new BrokerService, so a running one must be stopped before calling
        // start again.
        this.broker = new BrokerService();
        this.broker.setDataDirectory(PathStore.getPath(PathStore.Paths.ActiveMQSyncPath));
        this.broker.setUseJmx(USE_JMX);
        this.broker.setBrokerName(PINSAFE_BROKER_SYNC_NAME);
        KahaDBPersistenceAdapter adaptor = new KahaDBPersistenceAdapter();
        // The persistent store sits in a subdirectory named after the broker, under the same sync
        // data path.
        adaptor.setDirectory(new File(PathStore.getPath(PathStore.Paths.ActiveMQSyncPath)
                + "/" + PINSAFE_BROKER_SYNC_NAME));
        this.broker.setPersistenceAdapter(adaptor);

        SimpleAuthenticationPlugin sap = new SimpleAuthenticationPlugin();
        // Clients must log in as this single user, who belongs to the "users" group.
        AuthenticationUser au = new AuthenticationUser(USER, PASSWORD, "users");
        ArrayList<AuthenticationUser> users = new ArrayList<AuthenticationUser>();
        users.add(au);
        sap.setUsers(users);

        BrokerPlugin plugin = new StatisticsBrokerPlugin();
        BrokerPlugin plugins[] = { plugin, sap };

        this.broker.setPlugins(plugins);

        this.broker.addConnector(URL_BROKER + SyncDataConfiguration.getInstance().getSyncPort());
        this.broker.start();
        // If start or waitUntilStarted throws, brokerActive stays false.
        this.broker.waitUntilStarted();
        // Shutdown goes through SyncActiveMQManager.shutDown instead of a JVM shutdown hook.
        this.broker.setUseShutdownHook(false);
        this.brokerActive = true;
        LOGGER.info("LOG_ACTIVEMQ_BROKER_STARTED");
    }

    /**
     * Stop the broker started previously
     */
    public void stop() {
        // broker is null if start has never been called.
        if(this.broker != null){
            try {
                this.broker.stop();
                this.broker.waitUntilStopped();
                this.brokerActive = false;
            } catch (Exception e) {
                LOGGER.error("LOG_ACTIVEMQ_ERROR_SHUTDOWN_BROKER", e);
            }
        }
    }

    public boolean isBrokerActive() {
        return this.brokerActive;
    }
}
