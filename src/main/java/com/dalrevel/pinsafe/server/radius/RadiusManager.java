package com.dalrevel.pinsafe.server.radius;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.logging.RadiusLog;
import com.dalrevel.pinsafe.server.logging.RadiusLogFactory;
import com.dalrevel.pinsafe.server.radius.mschap.EAPMSChapPacket;
import com.dalrevel.pinsafe.server.radius.vendor.Vendor;
import com.dalrevel.pinsafe.server.radius.vendor.VendorManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.ipv4.AddressRange;
import com.calvilin.radserver3.RADIUSServer;
import com.calvilin.radserver3.RADIUSServerException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Handles Radius specific tasks for the server, i.e. administration of the radius server
 */
public final class RadiusManager implements ConfigurationListener {
    /**
     * Used to import Eap types into the configuration.
     */
    private static final String[] eapOptions   = { "none", "eapmd5", "leap", "eapmschap" };
    /**
     * Used to import authentication modes into the configuration: any, dual or single.
     */
    private static final String[] modeOptions  = { "any", "dual", "single" };
    /**
     * Default group
     */
    private static final String   defaultGroupString = "";
    /**
     * Static singleton instance.
     */
    private static RadiusManager  rm           = null;
    /**
     * Logger
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(RadiusManager.class);
    /**
     * Logging options available. None, failure, success, or both.
     */
    private static final String[] loggingOptions = { "none", "failure", "success", "both" };
    /**
     * Get an instance of the Radius manager.
     * 
     * @return the single instance of RadiusManager
     */
    public static RadiusManager getInstance()
    {
        // Created on the first call. Every later call returns the same instance, whose constructor
        // registers the configuration items and listeners below.
        if (rm == null) {
            rm = new RadiusManager();
        }
        return rm;
    }
    /**
     * Base group for the server.
     */
    ConfigurationGroup         serverConfigGroup;
    /**
     * List of Radius clients, i.e. a list of all PINsafe NAS's.
     */
    private final ConfigurationList nasList;
    private RADIUSServer            rs;
    private RadiusConfiguration     conf;
    private final VendorManager     vm;
    private final Map<String,LastRadAuthToken> loginTokens = new TreeMap<String, LastRadAuthToken>();
    private final Hashtable <String, Vendor> vendorClasses;
    /**
     * Register the Radius configuration and listeners.
     */
    private RadiusManager()
    {
        // Set up Radius stuff.
        serverConfigGroup = ConfigurationStore.getSection("radius").registerGroup("server");
        // Listeners are registered on the "server", "groups", "nas" and "peers" groups.
        // reloadConfiguration dispatches on exactly these group names.
        serverConfigGroup.addListener(this);
        
        ConfigurationGroup reposGroup = ConfigurationStore.getSection("repository").registerGroup("groups");
        reposGroup.addListener(this);
        
        vm = VendorManager.getInstance();
        String [] vendorList = vm.getVendorList();

        // default: disabled
        serverConfigGroup.registerBoolean("enabled", false);
        serverConfigGroup.registerString("hostip", "");
        // Ports are limited to 1..65535. The defaults are the standard RADIUS authentication and
        // accounting ports.
        serverConfigGroup.registerLong("authorizationport", 1812, 1, 65535);
        serverConfigGroup.registerLong("accountingport", 1813, 1, 65535);
        serverConfigGroup.registerLong("sessions", 50, 1, 500);
        // Time to live for a session
        serverConfigGroup.registerLong("radiusessionttl", 60, 1, 600);
        serverConfigGroup.registerBoolean("emptyattributes", false);
        serverConfigGroup.registerBoolean("radiusgroups", false);
        serverConfigGroup.registerString("radiusgroupword", "");
        //  Logging
        ConfigurationChoice loggingChoice = serverConfigGroup.getChoice("logging");
        loggingChoice.registerOptions(RadiusManager.loggingOptions);
        loggingChoice.setDefault("both");
        // debugging
        serverConfigGroup.registerBoolean("debug", false);
        
        // Register the nas section
        ConfigurationGroup nasConfigGroup = ConfigurationStore.getSection("radius").registerGroup("nas");
        nasConfigGroup.addListener(this);
        nasList = nasConfigGroup.getList("nas");
        // NAS entries are identified by their "name" item. Every per-agent lookup in this class
        // compares against it exactly and case sensitively.
        nasList.setNameItem("name");
        nasList.registerString("name", "");
        nasList.registerString("ip", "");
        nasList.registerEncrypted("secret");
        // "group" holds a name from the repository groups list. That is why group renames are
        // written back into this list in reloadConfiguration.
        nasList.registerLookup("group", "groups", "repository_groups_any_group");
        nasList.registerChoice("eaptype", eapOptions);

        nasList.registerChoice("authmode", modeOptions);
        nasList.registerChoice("vendor",vendorList);
        // New entries start in "any" mode, which canUseMode accepts for every channel.
        nasList.getBaseChoice("authmode").setValue("any");
        
        nasList.registerBoolean("returnwarn", false);
        nasList.registerBoolean("challengeresponse", false);
        nasList.registerBoolean("challengeresponseallowsblankpassword", false);
        nasList.registerBoolean("challengeresponseautosend", true);
        nasList.registerBoolean("challengeresponsealwayssend", true);
        nasList.registerBoolean("checkpasswordwithrepository", false);
        nasList.registerBoolean("onetouchenabled",false);
        nasList.registerBoolean("nonusersjustpassword", false);
        nasList.registerString("userattribute", "");
        nasList.registerBoolean("allowaltusername", false);
        nasList.registerString("altattributes", "");
        // 0 is both the default and the value getOtcTimeout reports when nothing is set.
        nasList.registerLong("otctimeout", 0L, 0L, 9999L);
        nasList.registerString("internalips", "");
        nasList.registerBoolean("usernameinchallenge", false);

        vendorClasses = new Hashtable<String,Vendor>();
        // Must follow the nasList registration, since setVendors reads each entry's "vendor"
        // choice.
        setVendors();
        
        // Register peer section so that changes reload the proxy list.
        ConfigurationGroup peerConfigGroup = ConfigurationStore.getSection("server").registerGroup("peers");
        peerConfigGroup.addListener(this);
    }
    /**
     * Check if alternate usernames are allowed for this NAS.
     * @param nasName String representing the NAS to check.
     * @return boolean value, true if alternate usernames are allowed, false otherwise.
     */
    public boolean allowAltUsernames(String nasName){
        // Scans forward, so with duplicate names the first matching entry decides. getAgentIndex
        // scans backward and picks the last.
        for(int g = 0; g < nasList.length(); g++){
            if(nasName.equals(nasList.getString(g, "name"))){
                return nasList.getBoolean(g, "allowaltusername");
            }
        }
        return false;
    }
    /**
     * Check if non-users can be authenticated.
     * @param agent Agent asking.
     * @return true if non-users may authenticate with just a password.
     */
    public boolean allownonusers(String agent){
        int agentIdx = getAgentIndex(agent);
        return nasList.getBoolean(agentIdx, "nonusersjustpassword");
    }
    /**
     * Check if mode applies to a particular agent.
     * @param agent String containing the name of the agent.
     * @param channel AuthenticationChannel that we're trying to check.
     * @return boolean
     */
    public boolean canUseMode(String agent, AuthenticationChannel channel)
    {
        int agentIdx = getAgentIndex(agent);
        if (agentIdx < 0)
            return false;
        String authMode = nasList.getSelectedChoice(agentIdx, "authmode");
        // "any" accepts every channel, "dual" accepts both DUAL and TOKEN, and "single" accepts
        // only SINGLE. Unknown agents and unknown modes give false.
        if (RadiusManager.modeOptions[0].compareToIgnoreCase(authMode) == 0)
            return true;
        if (RadiusManager.modeOptions[1].compareToIgnoreCase(authMode) == 0
            && channel == AuthenticationChannel.DUAL)
            return true;
        if (RadiusManager.modeOptions[1].compareToIgnoreCase(authMode) == 0
            && channel == AuthenticationChannel.TOKEN)
            return true;
        if (RadiusManager.modeOptions[2].compareToIgnoreCase(authMode) == 0
            && channel == AuthenticationChannel.SINGLE)
            return true;
        return false;
    }
    /**
     * Check if challenge/response can be used.
     * @param agent String containing the name of the agent.
     * @return boolean
     */
    public boolean challengeResponse(String agent)
    {
        int agentIdx = getAgentIndex(agent);
        return nasList.getBoolean(agentIdx, "challengeresponse");
    }
    /**
     * Check if password is required with challenge/response.
     * @param agent String containing the name of the agent.
     * @return boolean
     */
    public boolean challengeResponseRequiresPassword(String agent)
    {
        int agentIdx = getAgentIndex(agent);
        return !nasList.getBoolean(agentIdx, "challengeresponseallowsblankpassword");
    }
    /**
     * Check if the code can be sent with challenge/response.
     * @param agent String containing the name of the agent.
     * @return boolean
     */
    public boolean challengeResponseAutoSend(String agent)
    {
        int agentIdx = getAgentIndex(agent);
        return nasList.getBoolean(agentIdx, "challengeresponseautosend");
    }
    /**
     * Check if the code always is to be sent with challenge/response.
     * @param agent String containing the name of the agent.
     * @return boolean
     */
    public boolean challengeResponseAlwaysSend(String agent)
    {
        int agentIdx = getAgentIndex(agent);
        return nasList.getBoolean(agentIdx, "challengeresponsealwayssend");
    }
    /**
     * This method returns whether the password credential passed to the server should be
     * checked against the repository.
     * @param nas String containing the name of the agent.
     * @return boolean
     */
    public boolean checkPasswordWithRepository(String nas)
    {
        int agentIdx = getAgentIndex(nas);
        if(agentIdx < 0)
            return false;
        return nasList.getBoolean(agentIdx, "checkpasswordwithrepository");
    }

    public boolean isOneTouchEnabled(String nas)
    {
        int agentIdx = getAgentIndex(nas);
        if(agentIdx < 0){
            return false;
        }
        return nasList.getBoolean(agentIdx, "onetouchenabled");
    }
    /**
     * Check to see whether an agent uses EAP.
     * @param agent String containing the name of the agent.
     * @return true if an agent uses EAP
     */
    public boolean doesAgentUseEAP(String agent)
    {
        // True for any configured NAS, whatever its eaptype. getAgentAuthType then picks the
        // actual type, with "none" giving 0.
        int agentIdx = getAgentIndex(agent);
        return agentIdx >= 0;
    }
    /**
     * Get type of authentication for agent.
     * 
     * @param agent
     *            String containing the name of the agent.
     * @return the EAP type number, 0 for plain RADIUS auth.
     */
    public int getAgentAuthType(String agent)
    {
        if (!doesAgentUseEAP(agent))
            return 0; // use plain RADIUS auth
        int agentIdx = getAgentIndex(agent);
        if (agentIdx < 0)
            return -1;

        String authType = nasList.getSelectedChoice(agentIdx, "eaptype");
        // These are the standard EAP method type numbers: 4 MD5-Challenge, 17 LEAP, 25 PEAP, 26
        // EAP-MSCHAPv2. Any other choice falls back to 0, plain RADIUS.
        if (RadiusManager.eapOptions[1].compareToIgnoreCase(authType) == 0) {
            return 4;
        }
        else if (RadiusManager.eapOptions[2].compareToIgnoreCase(authType) == 0) {
            return 17;
        }
        else if ("peap".compareToIgnoreCase(authType) == 0) {
            return 25;
        }
        else if ("eapmschap".compareToIgnoreCase(authType) == 0) {
            return EAPMSChapPacket.TYPE_EAP_MSCHAP_V2;
        }
        else {
            return 0;
        }
        
    }
    /**
     * Get the RadiusGroup an agent belongs to.
     * @param agent String containing the name of the agent.
     * @return String containing the group name.
     */
    public String getAgentGroup(String agent)
    {
        // Unknown agents and entries without a group both map to the empty default group.
        int agentIdx = getAgentIndex(agent);
        if (agentIdx < 0)
            return RadiusManager.defaultGroupString;
        String group = nasList.getLookup(agentIdx, "group");
        if (group == null)
            return RadiusManager.defaultGroupString;
        return group;
    }
    /**
     * Get the list of NAS groups.
     * @return a list of NAS groups. 
     */
    public Set<String> getAgentGroups()
    {
        int nAgents = nasList.length();
        Set<String> s = new HashSet<String>(nAgents);
        // Counts down from the last index. Null and empty groups are left out and the set
        // collapses duplicates, so groups "a", "", "a", "b" give {a, b}.
        for (nAgents--; nAgents >= 0; nAgents--) {
            String g = nasList.getLookup(nAgents, "group");
            if (g != null && g.length() > 0) {
                s.add(g);
            }
        }
        return s;
    }
    /**
     * Get the index of an agent.
     * @param agent String containing name of agent.
     * @return index of the agent.
     */
    private int getAgentIndex(String agent)
    {
        // Scans from the end, so a duplicated name resolves to the last entry. -1 means no NAS has
        // that name.
        int g = nasList.length();
        while (g-- > 0) {
            if (agent.equals(nasList.getString(g, "name"))) {
                return g;
            }
        }
        return -1;
    }
    /**
     * Get the list of alternative usernames from the User Lookup
     * 
     * @param nasName the agent to check for.
     * @return a list of usernames, or null if no lookup exists.
     */
    public Set<String> getAlternateUsernames(String nasName){
        for(int g = 0; g < nasList.length(); g++){
            if(nasName.equals(nasList.getString(g, "name"))){
                if(!nasList.getBoolean(g, "allowaltusername")){
                    return null;
                }else{
                    Set<String> names = new TreeSet<String>();
                    String namestring = nasList.getString(g, "altattributes");
                    if(namestring == null || "".equals(namestring)){
                        return null;
                    }
                    // Separators are comma or semicolon, empty pieces are dropped, and pieces are
                    // not trimmed. "uid,,mail;cn" gives the sorted set {cn, mail, uid}. If every
                    // piece is empty, an empty set is returned, not null.
                    String[] namelist = namestring.split(",|;");
                    for(String name : namelist){
                        if(name != null && !"".equals(name)){
                            names.add(name);
                        }
                    }
                    return names;
                }
            }
        }
        return null;
    }
    /**
     * Get the last login from this source address for the named user.
     * 
     * @param name String containing the username.
     * @param addr   IP address of the request.
     * @return LastRadAuth
     */
    public LastRadAuthToken getLastLogin(String name, InetAddress addr)
    {
        if (name == null || "".equals(name.trim()))
            return null;

        // Keys are trimmed and lowercased to match setLastLogin, so "Bob " and "bob" share one
        // entry.
        name = name.trim().toLowerCase();
        if (! loginTokens.containsKey(name))
            return null;
        
        LastRadAuthToken token = loginTokens.get(name);
        // A null address skips the address check and returns the stored token. Otherwise the token
        // is returned only when it was recorded from the same address.
        if (addr == null || token == null)
            return token;
        // A token stored without an address never matches a specific address.
        if (token.getSourceAddress() == null)
            return null;
        return token.getSourceAddress().equals(addr)
            ? token
            : null;
    }
    /**
     * Get the One Time Code timeout for the NAS.
     * @param nasId the name field of the nas to query.
     * @return the configured timeout, or 0 if none is set.
     */
    public long getOtcTimeout(String nasId){
        if(nasId == null || nasId.length() <= 0){
            return 0L;
        }
        int g = nasList.length();
        while (g-- > 0) {
            if (nasId.equals(nasList.getString(g, "name"))) {
                // Only the last entry with this name is consulted, as in getAgentIndex.
                Long timeout = nasList.getLong(g, "otctimeout");
                return timeout == null ? 0L : timeout.longValue();
            }
        }
        return 0L;
    }
    /**
     * Get the username for repository for the NAS.
     * 
     * @param nasName
     *            the name field of the nas to query.
     * @return the attribute name field in the repository.
     */
    public String getUsernameForRepository(String nasName){
        if(nasName == null || nasName.length() <= 0){
            return null;
        }
        int g = nasList.length();
        while (g-- > 0) {
            if (nasName.equals(nasList.getString(g, "name"))) {
                if(!nasList.getBoolean(g, "checkpasswordwithrepository")){
                    return null;
                }else{
                    String attrName = nasList.getString(g, "userattribute");
                    return attrName == null || "".equals(attrName)
                        ? null
                        : attrName;
                }
            }
        }
        return null;
    }
    public Vendor getVendor(String nas)
    {
        return vendorClasses.containsKey(nas)
            ? vendorClasses.get(nas)
            : null;
    }
    /**
     * Check if a client IP address is internal.
     * 
     * @param clientIp InetAddress of the client.
     * @param nasID String containing the NAS ID.
     * @return boolean
     */
    public boolean isInternal(InetAddress clientIp, String nasID){
        if(nasID == null || "".equals(nasID)){
            return false;
        }
        String subnetString = null;
        int g = nasList.length();
        while (g-- > 0) {
            if (nasID.equals(nasList.getString(g, "name"))) {
                subnetString = nasList.getString(g, "internalips");
                break;
            }
        }
        // An empty internalips value, or a name that matches no NAS, makes every client internal.
        if(subnetString == null || "".equals(subnetString)){
            return true;
        }
        // Ranges are separated by ';' only. The first range containing the client returns true. A
        // range that fails to parse is logged and skipped, so a list of only unparsable ranges
        // makes every client external.
        String[] subnets = subnetString.split(";");
        for(String subnet : subnets){
            try{
                AddressRange range = new AddressRange(subnet);
                if (! range.contains(clientIp)){
                    continue;
                }
                return true;
            }catch(UnknownHostException e){
                LOGGER.warn("RADIUS_INVALID_SUBNET", subnet);
            }
        }
        return false;
    }
    /**
     * Load/reload the configuration for the server.
     */
    public void loadServerConfiguration()
    {
        if (serverConfigGroup.getBoolean("enabled")) {
            // A null conf means the server is not running: either it was never started, it was
            // stopped, or a start failed.
            if (conf == null) // i.e. radius is possibly inactive
                this.startServer();
            else if (conf.oneTimeConfigChanged()) {
                // critical values in the configuration of radius have changed and we need to
                // restart it
                this.stopServer();
                this.startServer();
            }
            else
                conf.readConfig();
        }
        else
            stopServer(); // will stop radius if it is running otherwise no effect
    }
    /**
     * Reload a configuration section, for which this listener has been registered, then
     * reload the vendor configuration.
     */
    @Override
    public void reloadConfiguration(ConfigurationGroup g, List<String> errors, List<String> infoMessages)
    {
        String groupName = g.getName();
        if (groupName.equals("server")) {
            loadServerConfiguration();
        }
        else if (groupName.equals("nas")) {
            // NAS and peer changes are applied only while the server runs. startServer reads both
            // lists on every start anyway.
            if (conf != null)
                conf.readNASList();
        }
        else if (groupName.equals("peers")) {
            if (conf != null)
                conf.readProxyList();
        }
        else if (groupName.equals("groups")) {
            // A renamed repository group is carried over to every NAS entry that referenced the
            // old name.
            RepositoryManager repMgr = RepositoryManager.getInstance();
            for( int idx = 0; idx < nasList.length(); idx++ ) {
                String oldName = nasList.getLookup(idx,"group");
                String newName = repMgr.getNewGroupName(oldName);
                if(! oldName.equals(newName)) {
                    nasList.setLookup(idx, "group", newName);
                }
            }
        }
        // Runs after every reload, whichever group changed, so the vendor map follows the current
        // NAS list.
        vm.reloadConfiguration();
        setVendors();
        
    }
    /**
     * Add the user's name to the challenge.
     * @param nasId the name of the nas.
     * @return true if username should be sent in the challenge.
     */
    public boolean sendUsernameWithChallenge(String nasId){
        if(nasId == null || nasId.length() <= 0){
            return false;
        }
        int g = nasList.length();
        while (g-- > 0) {
            if (nasId.equals(nasList.getString(g, "name"))) {
                Boolean send = nasList.getBoolean(g, "usernameinchallenge");
                return send == null ? false : send.booleanValue();
            }
        }
        return false;
    }
    /**
     * Set the last login for this source address for the named user. 
     * @param name String containing the username.
     * @param addr   IP address of the request.
     */
    public void setLastLogin(String name, InetAddress addr, Date login){
        if (name == null || "".equals(name.trim()))
            return;

        LastRadAuthToken token = new LastRadAuthToken(name, addr, login);
        // Stored under the trimmed lowercase name, one token per user. A later login replaces the
        // earlier one whatever its address.
        loginTokens.put(name.trim().toLowerCase(), token);    
    }
    void setVendors()
    {
        // Rebuilt from scratch and keyed by NAS name. A NAS whose vendor lookup returns null or
        // throws is left out, and getVendor returns null for it.
        vendorClasses.clear();
        int count = nasList.length();
        for( int i = 0; i < count; i++) {
            String nas = nasList.getString(i, "name");
            String name = nasList.getChoice(i, "vendor").getValue();
            
            try {
                Vendor v = vm.getVendorClass(name);
                if(v != null) {
                    vendorClasses.put(nas,v);
                }
            }catch(Exception x) {
                // Do nothing
            }
        }
    }
    /**
     * Check if the agent can signal the warning for PIN change.
     * @param agent String containing the name of the agent.
     * @return boolean, true if agent can signal warning.
     */
    public boolean signalChangePin(String agent)
    {
        int agentIdx = getAgentIndex(agent);
        return nasList.getBoolean(agentIdx, "returnwarn");
    }
    /**
     * Starts the radius server.
     */
    private void startServer()
    {
        Exception exception;
        try {
            // The steps run in order. A RADIUSServerException or IOException abandons the rest,
            // and the cleanup below stops whatever was created.
            this.rs = new RADIUSServer();
            this.rs.startSNMP();

            this.rs.setProxyCharacter('\0'); // make sure we don't proxy anything anywhere
            this.rs.setServerLogImplFactory( new RadiusLogFactory(RadiusLog.Type.SERVER));
            this.rs.setDebugLogImplFactory(  new RadiusLogFactory(RadiusLog.Type.DEBUG));
            
            this.conf = new RadiusConfiguration(rs);
            conf.readOneTimeConfig();
            conf.readConfig();
            conf.readNASList();
            conf.readProxyList();

            this.rs.setAccessImplFactory(new RadiusAccessFactory());
            this.rs.setAccountingImplFactory(new RadiusAccountingFactory());

            this.rs.setProxyImplFactory(new RadiusProxyFactory());

            this.rs.startAuthenticationServer();
            this.rs.startAccountingServer();

            // duplicate detection TTL is fixed here rather than read from config
            this.rs.setAcctDuplicateTTL(15);
            this.rs.setAuthDuplicateTTL(15);
            
            exception = null;
        }
        catch (RADIUSServerException x) {
            exception = x;
        }
        catch (IOException x) {
            exception = x;
        }
        // On failure both rs and conf are cleared, so the next loadServerConfiguration sees conf
        // as null and attempts a fresh start.
        if (exception != null) {
            LOGGER.error("LOG_RADIUS_SERVER_START_FAILED", exception);
            try {
                if (rs != null) {
                    rs.stopServer();
                    rs.stopSNMP();
                }
            }
            catch (RADIUSServerException x) {
                LOGGER.error("LOG_RADIUS_SERVER_START_FAILED", x);
            }
            this.rs = null;
            this.conf = null;
        }
    }
    /**
     * Stops the Radius server.
     * 
     */
    public void stopServer()
    {
        try {
            if (this.rs != null) {
                LOGGER.info("LOG_RADIUS_SHUTDOWN");
                rs.stopServer();
                this.rs.stopSNMP();
            }
            // Both fields are cleared even when no server was running. If stopping throws, they
            // keep their values.
            rs = null;
            conf = null;
        }
        catch (RADIUSServerException x) {
            LOGGER.warn("LOG_RADIUS_SHUTDOWN_FAILED", x);
        }
    }
    /**
     * Simple data structure to contain details of a token login.
     */
    public class LastRadAuthToken{
        private final String username;
        private final Date loginTime;
        private final InetAddress sourceAddr;

        private LastRadAuthToken(String name, InetAddress addr, Date login){
            this.username = name;
            this.sourceAddr = addr;
            this.loginTime = login;
        }

        /**
         * @return the loginTime
         */
        public Date getLoginTime(){
            return loginTime;
        }
        /**
         * @return the sourceAddr
         */
        public InetAddress getSourceAddress(){
            return sourceAddr;
        }
        /**
         * @return the username
         */
        public String getUsername(){
            return username;
        }
    }
}
