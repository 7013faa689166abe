package com.dalrevel.pinsafe.radius;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.ProxyTarget;
import com.calvilin.radserver3.RADIUSServer;
import com.calvilin.radserver3.RADIUSServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Class to hold RADIUS Server configuration.
 * <p>
 * Configuration is maintained by retrieving it from configuration files using the ConfigurationStore
 * singleton.
 */
public class RadiusConfiguration {

    /**
     * Loopback address passed to setServerInfo when no host IP is configured and the server runs
     * multihomed.
     */
    private static final String defaultHostIP = "127.0.0.1";

    private static final String defaultHostName = "pinsafe";

    // The one-time init items we record so that we can compare the values if the
    // menu is saved and we need to see if we're changing anything

    private int hostAccport = -1;

    private int hostAuthport = -1;

    private String hostIP = "";

    /**
     * The -1 and "" starting values lie outside the registered ranges, so oneTimeConfigChanged
     * reports a change until readOneTimeConfig has recorded real values.
     */
    private int maxSessions = -1;
    
    private RADIUSServer rs;

    // Configuration groups, lists and choices that we'll be working with
    
    ConfigurationGroup serverConfigGroup;
    
    ConfigurationChoice loggingChoice;
    
    private ConfigurationList nasList;
    
    private ConfigurationList proxyList;
    
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusConfiguration.class);

    /**
     * Our Constructor
     * 
     * @param rs the RADIUS server instance this object will operate on.
     */
    public RadiusConfiguration(RADIUSServer rs) {
        logger.debugEntering(rs);
        
        serverConfigGroup = ConfigurationStore.getSection("radius").getGroup("server");
        loggingChoice =  serverConfigGroup.getChoice("logging");
        
        nasList = ConfigurationStore.getSection("radius").getGroup("nas").getList("nas");
        proxyList = ConfigurationStore.getSection("server").getGroup("peers").getList("peers");
        
        this.rs = rs;
        logger.debugLeaving();
    }

    /**
     * Check if we need to apply one time considerations. 
     * <p>
     * Some RADIUS Server properties can't be changed once the server is running. If
     * our current configuration uses different values this method will indicate
     * that. The RADIUS Server should be shutdown and restarted if this is so.
     * 
     * @return true if the new configuration will require restarting the RADIUS Server.
     */
    public boolean oneTimeConfigChanged() {
        logger.debugEntering();
        boolean changed;
        // All four recorded values must still match the store; any single difference means the
        // server has to be stopped and started again.
        if (hostIP.equals(serverConfigGroup.getString("hostip"))
            && hostAuthport == serverConfigGroup.getLong("authorizationport").intValue()
            && hostAccport == serverConfigGroup.getLong("accountingport").intValue()
            && maxSessions == serverConfigGroup.getLong("sessions").intValue()) {
            changed = false;            
        } else {
            changed = true;
        }
        logger.debugLeaving(changed);
        return changed;
    }

    /**
     * Configure multiple time aspects of RADIUS. 
     */
    public void readConfig() {
        logger.debugEntering();
        
        // Debug is applied here as well as in readOneTimeConfig so it can be toggled without a
        // restart.
        if (serverConfigGroup.getBoolean("debug")) {
            rs.startDebug();
        } else {
            rs.stopDebug();
        }
        
        String value = loggingChoice.getValue();
        
        // Any other value, including "none", turns server logging off.
        if (value.equals("failure")) { 
            rs.setServerLogFailure();
        } else if (value.equals("success")) {    
            rs.setServerLogSuccess();
        } else if (value.equals("both")) {    
            rs.setServerLogAll();
        } else {    
            rs.setServerLogNone();
        }

        rs.allowEmptyAttributes(serverConfigGroup.getBoolean("emptyattributes"));

        logger.debugLeaving();
    }

    /**
     * Set our list of valid NAS'.
     * <p>
     * Each configured NAS with a name and an IP address is passed to the RADIUS Server
     * together with its shared secret.
     */
    public void readNASList() {
        logger.debugEntering();

        int length = nasList.length();
        ArrayList agents = new ArrayList(length);

        for (int i = 0; i < length; i++) {
            String name = nasList.getString(i, "name");
            String nasIP = nasList.getString(i, "ip");
            String secret = nasList.getSecret(i, "secret");
            // Entries missing a name or an IP are skipped without logging; an address that fails
            // to resolve is logged and skipped, and the remaining entries still load.
            if (name.length() > 0 && nasIP.length() > 0) {
                try {
                    InetAddress ip = InetAddress.getByName(nasIP);
                    agents.add(new NAS(ip, name, secret));
                } catch (Exception ex) {
                    logger.error("LOG_NAS_ERROR", name, ex);
                }
            }
        }

        try {
            // The whole list is handed over in one call, so an empty configuration passes an empty
            // array.
            rs.replaceNASList((NAS[]) agents.toArray(new NAS[agents.size()]));
        } catch (Exception ex) {
            logger.error("LOG_NAS_LIST_ERROR", ex);
        }
        logger.debugLeaving(null);
    }

    /**
     * Configure aspects of the RADIUS Server that are not allowed to change
     * once the server is running.
     * 
     * @throws UnknownHostException if the host IP address defined cannot be resolved.
     * @throws RADIUSServerException if the server information cannot be set. 
     */
    public void readOneTimeConfig() throws UnknownHostException, RADIUSServerException {

        logger.debugEntering();
        
        if (serverConfigGroup.getBoolean("debug")) {
            rs.startDebug();
        } else {
            rs.stopDebug();
        }
        
        hostAuthport = serverConfigGroup.getLong("authorizationport").intValue();
        hostAccport = serverConfigGroup.getLong("accountingport").intValue();
        
        // Ports are registered as 1 to 65535, so this normally holds; hostIP is only recorded
        // inside this branch.
        if (hostAuthport > 0 && hostAccport > 0) {
            hostIP = serverConfigGroup.getString("hostip");
            InetAddress ip;
            // An empty host IP selects multihome mode and the loopback address is supplied only as
            // the address argument.
            if (hostIP.length() == 0) {
                rs.setMultihome(true);
                ip = InetAddress.getByName(defaultHostIP);
            } else {
                rs.setMultihome(false);
                ip = InetAddress.getByName(hostIP);
            }
            rs.setServerInfo(ip, defaultHostName, hostAuthport, hostAccport);
        }
        
        maxSessions = serverConfigGroup.getLong("sessions").intValue();
        rs.setMaximumPackets(maxSessions);
        // The minimum is half the maximum, never below 1: 50 sessions give 25, 7 give 3, 1 gives 0
        // raised to 1.
        int min = maxSessions / 2;
        min = min < 1 ? 1 : min;
        rs.setMinimumPackets(min);
        
        logger.debugLeaving(null);
    }

    /**
     * Set our Proxy server list.
     * <p>
     * The configured peers are registered with the RADIUS Server as proxy targets.
     */
    public void readProxyList() {
        logger.debugEntering();
        try {
            // Existing targets are cleared first so removed peers do not linger; a failure here is
            // logged and adding continues.
            rs.clearProxyTarget();
        } catch (Exception ex) {
            logger.error("LOG_RADIUS_PROXY_ERROR", ex);
        }
        for (int i = 0; i < proxyList.length(); i++) {
            String name = proxyList.getString(i, "name");
            String host = proxyList.getString(i, "host");
            int authPort = proxyList.getLong(i, "radiusauthport").intValue();
            int accPort = proxyList.getLong(i, "radiusaccport").intValue();
            String secret = proxyList.getSecret(i, "secret");
            if (name.length() > 0 && host.length() > 0) {
                try {
                    InetAddress ip = InetAddress.getByName(host);
                    // Unresolvable hosts are dropped silently, while registration errors are
                    // logged; either way the loop moves on to the next peer.
                    rs.addProxyTarget(new ProxyTarget(name, ip, authPort, accPort, secret));
                } catch (UnknownHostException ex) {
                    // unresolvable hosts are skipped
                } catch (RADIUSServerException ex) {
                    logger.error("LOG_RADIUS_PROXY_ERROR", ex);
                }
            }
        }
        logger.debugLeaving();
    }
    
}
