/*
 * Registers the server configuration section's groups and caches the server name, site id and EULA
 * flag read from them. Spring calls the @Autowired ServerStore method after construction. That
 * method registers items with defaults, subscribes this object to the versioninfo and servername
 * groups, and reads their current values. reloadConfiguration then refreshes the cached values
 * whenever either group reloads.
 */
package com.dalrevel.pinsafe.server.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class ServerStore implements ConfigurationListener {

    private String serverName;
    /**
     * Static so getSiteId works without an instance; a write from any instance changes the value
     * seen by all.
     */
    private static String siteId;
    private boolean acceptEula;

    public String getName() {
        return serverName;
    }

    public static String getSiteId() {
        return siteId;
    }

    public static String getVersion() {
        return "3.11.4.0";
    }

    public boolean isEULAAccepted() {
        return acceptEula;
    }

    static int instances = 0;

    @Autowired
    public void ServerStore(ConfigurationStore configurationStore) {
        ConfigurationSection configSection = ConfigurationStore.getSection("server");

        ConfigurationGroup configGroup = configSection.registerGroup("versioninfo");
        configGroup.registerString("version", "");
        // The version item is overwritten with the hard-coded getVersion string after
        // registration, and again on each reload, so the stored value tracks the running code.
        configGroup.setString("version", "3.11.4.0");
        configGroup.registerBoolean("accepteula", false);
        configGroup.addListener(this);
        acceptEula = configGroup.getBoolean("accepteula");

        configGroup = configSection.registerGroup("servername");
        configGroup.registerString("servername", "");
        configGroup.registerString("siteid", "");
        configGroup.addListener(this);
        serverName = configGroup.getString("servername");
        siteId = configGroup.getString("siteid");

        // These groups are registered here with no items.
        configSection.registerGroup("language");
        configSection.registerGroup("license");
        configSection.registerGroup("jobs");
        configSection.registerGroup("smtp");
        configSection.registerGroup("agents");
        configSection.registerGroup("peers");
        configSection.registerGroup("singlechannel");
        configSection.registerGroup("dualchannel");
        configSection.registerGroup("thirdparty");
        configSection.registerGroup("voicechannel");
    }

    @Override
    public void reloadConfiguration(ConfigurationGroup configGroup, List<String> errors, List<String> infoMessages) {

        if (configGroup.getName().equals("servername")) {
            String name = configGroup.getString("servername");
            // A null servername keeps the cached name, while siteId is replaced even when it is
            // null.
            if ((name != null)  && (!name.equals(serverName))) {
                serverName = name;
            }
            siteId = configGroup.getString("siteid");
        } else if (configGroup.getName().equals("versioninfo")) {
            configGroup.setString("version", "3.11.4.0");
            acceptEula = configGroup.getBoolean("accepteula");
        }
    }

}
