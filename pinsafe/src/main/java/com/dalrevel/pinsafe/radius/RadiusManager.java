package com.dalrevel.pinsafe.radius;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.logging.RadiusLog;
import com.dalrevel.pinsafe.logging.RadiusLogFactory;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.calvilin.radserver3.RADIUSServer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts, stops and configures RADIUS sub system from within PINsafe.
 */
public class RadiusManager implements ConfigurationListener {
	

    /**
     * Option strings for the eaptype choice; getAgentAuthType matches against "eapmd5" and "leap".
     */
    private static final String[] eapOptions = { "none", "eapmd5", "leap" };
    
	private RADIUSServer rs;
	private static RadiusManager rm = null;
	
	private RadiusConfiguration conf;
	
	/**
	 * Static, but only assigned in the constructor, so the static agent lookups require
	 * getInstance to have run first.
	 */
	private static ConfigurationList nasList;
    private static final String defaultGroupString = "POLICY";

    
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusManager.class);

	ConfigurationGroup serverConfigGroup;

    private static final String[] loggingOptions = { "none", "failure", "success", "both" };

    /**
     * Test if an agent uses EAP.
     * 
     * @param agentName the name of the agent to check.
     * @return true if the agent is a configured NAS.
     */
    public static boolean doesAgentUseEAP(String agentName) {
    	int agentIndex = getAgentIndex(agentName);
    	if (agentIndex >= 0) {
    		return true;
    	} else {
    	    return false;
    	}
    }
    
    /**
     * Get the RADIUS Access Type for an agent. 
     * <p>
     * The possible types are.
     * <ul>
     * <li>0 for no EAP or an unknown agent.
     * <li>4 for eapMD5.
     * <li>17 for LEAP.
     * </ul>
     * @param agentName the name of the agent to check.
     * @return the RADIUS Agent Type for the agent.
     */
    public static int getAgentAuthType(String agentName) {
    	if (!doesAgentUseEAP(agentName)) {
            return 0;
        }
        int agentIndex = getAgentIndex(agentName);
        if (agentIndex < 0) {
            return -1;
        }
        // Case-insensitive match; any other selection, including "none", gives 0.
        String config = nasList.getSelectedChoice(agentIndex, "eaptype");
        if ("eapmd5".compareToIgnoreCase(config) == 0) {
            return 4;
        } else if ("leap".compareToIgnoreCase(config) == 0) {
            return 17;
        } else {
            return 0;
        }
    }
    
    /**
     * Get the name of the Group to allow authentication against for a given 
     * Authentication Agent.
     * <p>
     * If the Agent has NULL or an empty string returned no group filtering will be 
     * done.
     * @param agentName the name of the agent to check.
     * @return the group to filter on, empty string if no filtering.
     */
    public static String getAgentGroup(String agentName) {
        int agentIndex = getAgentIndex(agentName);
        if (agentIndex < 0) {
            return "";
        }
        String group = nasList.getChoice(agentIndex, "group").getValue();
        // Both null and "-" mean no group filtering.
        if (group != null && !group.equals("-")) {
            return group;
        } else {
            return "";
        }
    }
    
    /**
     * Return a Set of all groups configured.
     * <p>
     * The set will contain all the groups that are configured for the
     * authentication agents.
     * @return a set of all groups in use by the authentication agents.
     */
    public static Set<String> getAgentGroups() {
        int length = nasList.length();
        Set<String> groups = new HashSet<String>(length);
        String group;
        // The set drops duplicates when several agents share a group; empty values are left out.
        for (int i=length-1; i>=0; i--) {
            group = nasList.getChoice(i, "group").getValue();
            if (group != null && group.length() > 0 && !group.equals("-")) {
               groups.add(group);
            }
        }
        return groups;
    }
    
    private static int getAgentIndex(String agentName) {
        int i;
        int length = nasList.length();
        
        // Searches from the last entry down, so with duplicate names the highest index wins. The
        // match is exact and case-sensitive, and a null name throws NullPointerException.
        for (i = length; i-- > 0;) {
            if (agentName.equals(nasList.getString(i, "name"))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The one and only access to this singleton object.
     * @return the RadiusManager object.
     */
    public static RadiusManager getInstance () {
        logger.debugEntering();
        if (rm == null) {
            rm = new RadiusManager();
        }
        logger.debugLeaving(rm);
        return rm;
    }

    private RadiusManager() {

        logger.debugEntering();
        

        // Configure the config file schema
        
        serverConfigGroup = ConfigurationStore.getSection("radius").getGroup("server");
        
        // We need to listen to changes to 'groups' too
        serverConfigGroup.addListener(this);
        // Repository group changes arrive as "groups" reloads and refresh the NAS group options.
        ConfigurationStore.getSection("repository").getGroup("groups").addListener(this);
        
        serverConfigGroup.registerBoolean("enabled", false);
        serverConfigGroup.registerString("hostip", "");
        serverConfigGroup.registerLong("authorizationport", 1812L, 1L, 65535L);
        serverConfigGroup.registerLong("accountingport", 1813L, 1L, 65535L);
        // Sessions become the server's maximum packet count; the minimum is derived from it in
        // RadiusConfiguration.
        serverConfigGroup.registerLong("sessions", 50L, 1L, 500L);
        serverConfigGroup.registerBoolean("emptyattributes", false);
        serverConfigGroup.registerBoolean("filterid", false);
        serverConfigGroup.registerBoolean("radiusgroups", false);
        serverConfigGroup.registerString("radiusgroupword", defaultGroupString);
    	ConfigurationChoice choice = serverConfigGroup.getChoice("logging");
    	choice.registerOptions(loggingOptions);
    	choice.setDefault("both");
        serverConfigGroup.registerBoolean("debug", false);
        
        ConfigurationGroup nasConfiguration = ConfigurationStore.getSection("radius").getGroup("nas");
        nasConfiguration.addListener(this);
        nasList = nasConfiguration.getList("nas");
        nasList.registerString("name", "");
        nasList.registerString("ip", "");
        nasList.registerSecret("secret");
        
        // On creation the choice list will have no "options".
        nasList.registerChoice("group", new String[0]);
        
        // Register the repository groups as options of the base choice.
        nasList.getBaseChoice("group").registerOptions(RepositoryManager.getRepositoryGroupsForDisplay(true));
        
        nasList.registerChoice("eaptype", eapOptions);
        
        // Load the group options for every configured NAS.
        setGroups();
        
        // When the proxy server peer configuration is changed we need to listen to that
        ConfigurationStore.getSection("server").getGroup("peers").addListener(this);

        logger.debugLeaving();
        
    }

    /**
     * Load server configuration from configuration store and either starts, stops or config the server as needed. 
     */
    public void loadServerConfiguration() {

        logger.debugEntering();
        
        // Order matters: disabled stops, no conf means not running so start, a changed
        // port/IP/session value needs a full restart, otherwise only the live settings are reread.
        if (!serverConfigGroup.getBoolean("enabled")) {
            stopServer();
        } else if (conf == null) {
            startServer();
        } else if (conf.oneTimeConfigChanged()) {
            stopServer();
            startServer();
        } else {
        	conf.readConfig();
        }
        
        logger.debugLeaving();
    }

    /**
     * Re-reads the configuration of the given group and completes the required configuration actions
     * so that the RADIUS server is configured to match the configuration being stored.
     * @param config the Group that is being re-loaded from the configuration files.
     * @return always null.
     */
    public String reloadConfiguration(ConfigurationGroup config) {
        logger.debugEntering(config);
        
        String groupName = config.getName();
        
        // Dispatch is by group name; unknown names are ignored. NAS changes refresh the group
        // options even while the server is stopped.
        if (groupName.equals("server")) {
            loadServerConfiguration();
        } else if (groupName.equals("nas")) {
            if (conf != null) {
                conf.readNASList();
            }
            setGroups();
        } else if (groupName.equals("peers")) {
            if (conf != null) {
                conf.readProxyList();
            }
        } else if (groupName.equals("groups")) {
            setGroups();
        } 

        logger.debugLeaving();
        return null;
    }
    
    void setGroups() {
        
        Map groups = RepositoryManager.getRepositoryGroupsForDisplay(true);

        // Load the group values - each NAS gets group and this list gives the options.
        
        nasList.getBaseChoice("group").registerOptions(groups);
        
        int length = nasList.length();
        for (int i=0; i<length; i++) {
            // Every NAS choice gets the same options map as the base choice.
            nasList.getChoice(i, "group").registerOptions(groups);
        }
        
        // Ensure any eaptype config knows how long the list is
        if (length > 0) {
            nasList.checkOptions(length - 1, "eaptype");
        }
    }
    
    private void startServer() {
        
        logger.debugEntering();
        
        try {
	        rs = new RADIUSServer();
	        
	        // Start SNMP
	        rs.startSNMP();
	        
	        // Disable Proxy
	        rs.setProxyCharacter('\0'); // Null char

	        // Set Log Factories
	        rs.setServerLogImplFactory(new RadiusLogFactory(RadiusLog.Type.SERVER));
	        rs.setDebugLogImplFactory(new RadiusLogFactory(RadiusLog.Type.DEBUG));
	        
	        // Config the RADIUS options
	        conf = new RadiusConfiguration(rs);
	        // One-time settings, NAS list and proxy targets are loaded before the servers start,
	        // so the first requests already see them.
	        conf.readOneTimeConfig();
	        conf.readConfig();
	        conf.readNASList();
	        conf.readProxyList();
	
	        // Set Implementation Factories
	        rs.setAccessImplFactory(new RadiusAccessFactory());
	        rs.setAccountingImplFactory(new RadiusAccountingFactory());
	        rs.setProxyImplFactory(new RadiusProxyFactory());
	        
	        // Implementation factories are set before this so no request reaches the server
	        // without them.
	        rs.startAuthenticationServer();
	        rs.startAccountingServer();
	        
	        // These values are applied only once the servers are running.
	        rs.setAcctDuplicateTTL(15);
	        rs.setAuthDuplicateTTL(15);
	        rs.setStateTTL(30);
        
        } catch (Exception ex) {
        
            logger.error("LOG_RADIUS_SERVER_START_FAILED", ex);
            
            // if config or startup fails leave nothing open.
            

            try { 
                // Clearing rs and conf makes the next enabled reload attempt a fresh start; errors
                // during this cleanup are ignored.
                if (rs != null) {
                    rs.stopServer();
                    rs.stopSNMP();
                }
            } catch (Exception e) {
               // NOP
            }
            rs = null;
            conf = null;
        }
        logger.debugLeaving(null);
    }

    /**
     * Shutdown the RADIUS Server.
     */
    public void stopServer() {

        logger.debugEntering();
        
        try {
            if (rs != null) {
                logger.info("LOG_RADIUS_SHUTDOWN");
                rs.stopServer();
                rs.stopSNMP();
            }
            // With conf null, the next enabled reload goes through startServer.
            rs = null;
            conf = null;
        } catch (Exception ex) {
            logger.warn("LOG_RADIUS_SHUTDOWN_FAILED", ex);
        }
        
        logger.debugLeaving(null);
    }
}
