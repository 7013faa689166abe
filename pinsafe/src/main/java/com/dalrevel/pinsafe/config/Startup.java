package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.agent.AgentManager;
import com.dalrevel.pinsafe.job.JobScheduler;
import com.dalrevel.pinsafe.license.LicenseStore;
import com.dalrevel.pinsafe.logging.PINsafeLogManager;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.peer.PeerManager;
import com.dalrevel.pinsafe.policy.PolicyChecker;
import com.dalrevel.pinsafe.radius.RadiusManager;
import com.dalrevel.pinsafe.thirdParty.ThirdPartyManager;
import com.dalrevel.pinsafe.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.user.database.ConnectionPoolManager;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.migration.MigrationManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.utility.SecurityString;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * <p>
 * Class used to load all required components when the server is first
 * started, and to shut them down when the server stops.
 * </p>
 */
public final class Startup extends GenericServlet {
    
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(Startup.class);
    
	/**
     * <p>
     * Method used to shut down all components correctly on a graceful shutdown of
     * the server.
     * </p>
     */
    public void destroy() {
        // Network listeners stop first, so no new requests arrive while the user mode is being
        // closed.
        LOGGER.info("LOG_SHUTDOWN_STARTED");
        
        // Stop the Radius server
        RadiusManager.getInstance().stopServer();
        
        // Stop any transport listeners on their ports
        PinsafeTransportManager.getInstance().unloadTransports();
        
        // Close the user mode
        if (ModeManager.getMode() != null) {
            // A mode may not exist, so it is closed only when present.
            ModeManager.getMode().close();
        }
        
        // Logged before the log manager is closed. Closing the log manager is the final step, so
        // every earlier step can still log.
        LOGGER.info("LOG_SHUTDOWN_COMPLETE");
        
        // Shutdown and flush the system loggers
        PINsafeLogManager.getInstance().close();
    }
    
	/**
	 * Loads and starts all server components in order.
	 * 
	 * @throws ServletException If any of the components cannot be loaded.
	 */
	public void init() throws ServletException {
        LOGGER.debugEntering();
        PINsafeLogManager loggerManager;
        
        // Set up class to prod configuration file
        try {
            // Runs first. A failure here is wrapped in ServletException, which keeps the servlet
            // from being put into service.
            Config.load(getServletContext());
        } catch (Exception exception) {
            throw new ServletException(exception);
        }
        
        // Set up class to handle and store paths
        PathStore.getInstance().loadPaths(this.getServletContext().getRealPath("/"));
		
		
        // Create the debug loggers (debug appenders are built at startup,
        // regular appenders are built once the configuration has been loaded)
        try {
            loggerManager = PINsafeLogManager.getInstance();
            loggerManager.createDebugAppenders();
        } catch(Exception exception) {
            throw new ServletException(exception);
        }
    
        
        // Load the configuration parameters
        if (!ConfigurationStore.getInstance().loadParameters(this.getServletContext())) {
            // The language file, the server identity and the regular appenders are all loaded
            // after this point.
            throw new ServletException("Invalid configuration.");
        }
        
        // Load the language file
        LanguageStore.getInstance().loadLanguageFile();
        // Load the identity details for the server
        ServerStore.getInstance();

        // Build the fielded loggers
        try {
            // Regular appenders can only be built now that the configuration parameters are
            // loaded.
            loggerManager.createAppenders();
        } catch(Exception exception) {
            throw new ServletException(exception);
        }
        
        // Load the database components
        try {
            // Database components start in a fixed order: databases, connection pool,
            // repositories, then migration. Each step logs fatal and aborts startup on failure.
            DatabaseManager.getInstance().loadDatabases();
            LOGGER.info("LOG_DATABASE_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_DATABASE_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        try {
            ConnectionPoolManager.getInstance().initialisePool(false);
            LOGGER.info("LOG_POOL_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_POOL_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        try {
            RepositoryManager.getInstance().loadRepositories();
            LOGGER.info("LOG_REPOSITORY_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_REPOSITORY_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        try {
            MigrationManager.getInstance().rebuild();
            LOGGER.info("LOG_MIGRATION_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_MIGRATION_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        
        // Register the system configuration parameters
        try {
            // Configuration registrations happen before the license is decoded and before the
            // third-party, peer and agent managers load.
            SecurityString.registerConfiguraton();
            PolicyChecker.registerConfiguration();
            LOGGER.info("LOG_POLICY_CONFIG_REGISTERED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_POLICY_CONFIG_FAILED", exception);
            throw new ServletException(exception);
        }
        try {
            MessageDispatcher.registerConfiguration();
            LOGGER.info("LOG_MESSAGE_CONFIG_REGISTERED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_MESSAGE_CONFIG_FAILED", exception);
            throw new ServletException(exception);
        }
        
        // Build the license
        try {
            LicenseStore.getInstance().decodeLicense();
        } catch (Exception exception) {
            LOGGER.fatal("LOG_LICENSE_ERROR", exception);
            throw new ServletException(exception);
        }
        
        // Build the third-party objects
        try {
            ThirdPartyManager.getInstance().loadThirdParties();
            LOGGER.info("LOG_THIRD_PARTY_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_THIRD_PARTY_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        
        // Create and update peer handlers
        try {
            PeerManager.getInstance().loadPeers(false);    
            LOGGER.info("LOG_PEER_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_PEER_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }

        // Load the client application store
        try {
            AgentManager.getInstance().loadAgents();
            LOGGER.info("LOG_AGENT_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_AGENT_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        
        // Loads and creates the Single Channel query images
        if (SingleChannelStore.getInstance().loadPropertyFile()) {
            LOGGER.info("LOG_SINGLE_CHANNEL_STORE_STARTED");
        } else {
            LOGGER.fatal("LOG_SINGLE_CHANNEL_STORE_FAILED");
        }
        
        // Load the Radius server configuration
        try {
            // Loaded after the single-channel store, before the job scheduler and the modes.
            RadiusManager.getInstance().loadServerConfiguration();
            LOGGER.info("LOG_RADIUS_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_RADIUS_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        
        try {
            // Create the job scheduler
            JobScheduler.getInstance().scheduleJobs(getServletContext());
            LOGGER.info("LOG_JOB_SCHEDULER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_JOB_SCHEDULER_FAILED", exception);
            throw new ServletException(exception);
        }
        
       // Register standard and custom modes
        try {
            // Modes load last; destroy closes the mode only when one exists.
            ModeManager.getInstance().loadModes(null);
            LOGGER.info("LOG_MODE_MANAGER_STARTED");
        } catch (Exception exception) {
            LOGGER.fatal("LOG_MODE_MANAGER_FAILED", exception);
            throw new ServletException(exception);
        }
        
        LOGGER.debugLeaving();
	}
	
	/**
     * <p>
     * This method is required by the javax:servlet:GenericServlet class but as
     * the base servlet is never really invoked this method is effectively no-ops.
     * </p>
     * 
	 * @param servletRequest The ServletRequest request.
	 * @param servletResponse The ServletResponse response.
	 * @throws IOException
	 * @throws ServletException
	 */
	public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        // Requests are not handled here. This servlet exists for its init and destroy steps.
        LOGGER.debugEntering();
        
        LOGGER.debugLeaving();
    }
}
