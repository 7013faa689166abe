/*
 * Brings the server's services up in a fixed order when the Spring container hands this bean the
 * servlet context, and takes them down again when the container destroys it. setServletContext
 * stores the context and at once runs startAllServices. That method sets up paths, logging,
 * language and configuration before decoding the license and loading databases, pools,
 * repositories, peers, agents, RADIUS, jobs, transports, modes and sync messaging, then marks the
 * configuration valid and starts a background utility thread. destroy stops RADIUS and transports,
 * closes the current mode, interrupts that thread, shuts the session queue and closes logging,
 * sync messaging and the SMTP pool.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogManager;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.policy.BannedCredentialService;
import com.dalrevel.pinsafe.server.policy.PolicyChecker;
import com.dalrevel.pinsafe.server.radius.RadiusManager;
import com.dalrevel.pinsafe.server.reporting.PINsafeReporting;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.syncdata.SyncActiveMQManager;
import com.dalrevel.pinsafe.server.syncdata.SyncDataConfiguration;
import com.dalrevel.pinsafe.server.syncdata.SyncTypeConfigGroups;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.database.ConnectionPoolManager;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.migration.MigrationManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.utility.SecurityString;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.pinsafe.server.voice.VoiceChannelManager;
import com.dalrevel.pinsafe.utility.SMTPConnectionPoolFactory;
import com.dalrevel.pinsafe.utility.SmtpMailing;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Server loading/unloading and building
 */
@Component("Startup")
public final class Startup implements ServletContextAware, DisposableBean
{
    /**
     * The logger object.
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger
            .getLogger(Startup.class);

    /** Background utility thread started with the services. */
    private transient Thread util = null;

    /**
     * Set by setServletContext just before startAllServices runs; startAllServices dereferences it
     * for the real path, configuration loading and job scheduling, so it must be set first.
     */
    private ServletContext servletContext;

    /**
     * The server's unload method, called on server shut down (the Spring context calls it when it
     * closes).
     */
    public void destroy()
    {
        LOGGER.info("LOG_SHUTDOWN_STARTED");

        RadiusManager rm = RadiusManager.getInstance();
        rm.stopServer();

        PinsafeTransportManager stm = PinsafeTransportManager.getInstance();
        stm.unloadTransports();

        // The mode is checked for null so shutdown can go on when no mode was ever loaded.
        if (ModeManager.getMode() != null) {
            ModeManager.getMode().close();
        }

        // Null when startup threw before the utility thread was created; interrupt only signals
        // the thread and does not wait for it to end.
        if (util != null) {
            util.interrupt();
        }

        // Shut down the session queue
        SessionQueue.shutdown();

        // Completion is logged before the log manager is closed below, so the sync and SMTP
        // shutdowns that follow run after logging has been closed.
        LOGGER.info("LOG_SHUTDOWN_COMPLETE");

        PINsafeLogManager lm = PINsafeLogManager.getInstance();
        lm.close();

        SyncActiveMQManager.getInstance().shutDown();
        // An IOException from closing the SMTP pool is ignored so destroy returns normally.
        try {
			SMTPConnectionPoolFactory.getInstance().close();
		} catch (IOException e) {}
    }

    /**
     * Each step depends on the ones before it, for example full logging starts only after
     * configuration is loaded. A ServletException stops the sequence at that point, so later
     * services are not started and Config.setPinsafeValid(true) is not reached.
     */
    public void startAllServices() throws ServletException
    {

        // Paths are resolved from the web application's root directory on disk, as returned by the
        // servlet context.
        PathStore.getInstance().loadPaths(servletContext.getRealPath("/"));

        // Start up the various parts of PINsafe and check that everything was ok
        PINsafeLogManager lm;
        try {
            // Only debug appenders are created here; the same log manager is fully initialized
            // later, once configuration and language files are loaded.
            lm = PINsafeLogManager.getInstance();
            lm.createDebugAppenders();
        } catch (IOException x) {
            throw new ServletException(x);
        }

        LanguageStore.getInstance().loadDefaultLanguageFile();

        // Upgrade the data location if required
        DataLocationUpgrader.upgradeIfRequired();

        // A false result from loading the configuration aborts startup before any service is
        // started.
        if (!ConfigurationStore.load(servletContext)) {
            throw new ServletException("Invalid configuration.");
        }

        try {
            // Reflection failures while loading Config are wrapped so the caller sees a single
            // exception type.
            Config.load(servletContext);
        } catch (IllegalAccessException x) {
            throw new ServletException(x);
        } catch (InstantiationException x) {
            throw new ServletException(x);
        }

        // Reload language file if required
        LanguageStore.getInstance().loadConfigLanguageFile();

        // Register things to listen for configuration changes
        new Utility().registerConfiguration();

        try {
			// Logging is initialized after configuration listeners are registered, so it is set up
			// from the loaded configuration.
			lm.initialize();
		} catch (IOException x) {
			 throw new ServletException(x);
		}

        // Passed to the database, pool and mode loaders, which record problems in it rather than
        // throwing.
        List<String> errors = new LinkedList<String>();

        // The license is decoded before any database or repository is loaded.
        LicenseStore.getInstance().decodeLicense();

        DatabaseManager.getInstance().loadDatabases(errors);
        LOGGER.info("LOG_DATABASE_MANAGER_STARTED");

        ConnectionPoolManager.getInstance().initialisePool(false, errors);
        LOGGER.info("LOG_POOL_MANAGER_STARTED");

        RepositoryManager.getInstance().loadInitialRepositories();
        LOGGER.info("LOG_REPOSITORY_MANAGER_STARTED");

        MigrationManager.getInstance().rebuild();
        LOGGER.info("LOG_MIGRATION_MANAGER_STARTED");

        SecurityString.registerConfiguration();

        PolicyChecker.registerConfiguration();
        LOGGER.info("LOG_POLICY_CONFIG_REGISTERED");

        MessageDispatcher.getInstance().registerConfiguration();
        LOGGER.info("LOG_MESSAGE_CONFIG_REGISTERED");

        BannedCredentialService.getInstance().registerConfiguration();

        ThirdPartyManager.getInstance().loadThirdParties();
        LOGGER.info("LOG_THIRD_PARTY_MANAGER_STARTED");

        PeerManager.getInstance().loadPeers(false);
        LOGGER.info("LOG_PEER_MANAGER_STARTED");

        AgentManager.getInstance().loadAgents();
        LOGGER.info("LOG_AGENT_MANAGER_STARTED");

        // A failed bootstrap is logged as fatal, but startup continues with the remaining
        // services.
        if (SingleChannelStore.getInstance().bootstrap()) {
            LOGGER.info("LOG_SINGLE_CHANNEL_STORE_STARTED");
        } else {
            LOGGER.fatal("LOG_SINGLE_CHANNEL_STORE_FAILED");
        }

        RadiusManager.getInstance().loadServerConfiguration();
        LOGGER.info("LOG_RADIUS_MANAGER_STARTED");

        VoiceChannelManager.getInstance().start();

        try {
            // The scheduler gets the servlet context; a SchedulerException is logged and then
            // aborts startup.
            JobScheduler.getInstance().scheduleJobs(servletContext);
            LOGGER.info("LOG_JOB_SCHEDULER_STARTED");
        } catch (SchedulerException x) {
            LOGGER.fatal("LOG_JOB_SCHEDULER_FAILED", x);
            throw new ServletException(x);
        }

        // Only the singleton is obtained here; the returned manager is not kept.
        PinsafeTransportManager.getInstance();
        LOGGER.info("LOG_TRANSPORT_MANAGER_STARTED");

        ModeManager.getInstance().loadModes(null, errors);
        LOGGER.info("LOG_MODE_MANAGER_STARTED");

        PINsafeReporting.getInstance().configure();

        ConfigXmlOathManager.getInstance();
        LOGGER.info("LOG_OATH_MANAGER_STARTED");

        // Reached only when every earlier step returned without throwing; the sync and SMTP steps
        // below run after the server is already marked valid.
        Config.setPinsafeValid(true);

        // Run the utility thread
        util = new Thread(new Utility());
        // The thread reference is kept in util so destroy can interrupt it.
        util.start();
        
        // Sync configuration and group settings are initialized before the ActiveMQ manager
        // starts.
        SyncDataConfiguration.getInstance().init();
        SyncTypeConfigGroups.getInstance().init();
        SyncActiveMQManager.getInstance().startUp();
        
		SmtpMailing.getInstance();
    }

    public void setServletContext(ServletContext newServletContext)
    {
        // The context is stored before startAllServices runs because that method reads it.
        this.servletContext = newServletContext;        
        try {
			startAllServices();
		} catch (ServletException e) {
			// The exception is printed, not rethrown, so the container carries on with the server
			// left unmarked as valid.
			e.printStackTrace();
		}
    }
}
