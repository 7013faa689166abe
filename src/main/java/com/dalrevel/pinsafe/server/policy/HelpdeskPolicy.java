/*
 * Exposes the helpdesk permission switches, kept in the "helpdesk" group of the "policy"
 * configuration section, through static boolean queries. A lazily created singleton finds the
 * section and group on first use and registers each switch with its default. Every query then
 * reads its switch through getBooleanProperty, which falls back to a default when the group or the
 * value is absent.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

public class HelpdeskPolicy {
    private static HelpdeskPolicy instance;
    private ConfigurationGroup helpdeskGroup;
    protected ConfigurationSection policySection;

    public static HelpdeskPolicy getInstance() {
        if (instance == null) {
            instance = new HelpdeskPolicy();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Returns defVal when the policy section or helpdesk group cannot be found or the stored value
     * is null, so queries do not fail on missing configuration. The defaults that callers pass
     * match those registered in initialize, so change the two together.
     */
    private boolean getBooleanProperty(String item, boolean defVal) {
        if (getHelpdeskGroup() != null) {
            Boolean bValue = helpdeskGroup.getBoolean(item);
            if (bValue != null) {
                return bValue.booleanValue();
            } else {
                return defVal;
            }
        }
        return defVal;
    }

    public static boolean canAdministerXml() {
        return getInstance().getBooleanProperty("xmlhelpdeskflag", false);
    }

    /**
     * Inverted: helpdeskreset defaults to true, so this returns false unless the setting is turned
     * off.
     */
    public static boolean cannotResetPin() {
        return !getInstance().getBooleanProperty("helpdeskreset", true);
    }

    public static boolean helpdeskCanViewLogs() {
        return getInstance().getBooleanProperty("helpdesklogviewer", true);
    }

    public static boolean helpdeskCanViewReports() {
        return getInstance().getBooleanProperty("helpdeskreports", false);
    }

    public static boolean helpdeskCanViewStatus() {
        return getInstance().getBooleanProperty("helpdeskstatus", true);
    }

    public static boolean heldeskCanManageOathTokens() {
        return (getInstance().getBooleanProperty("helpdeskoath", true));
    }

    public static boolean isGlobal() {
        return getInstance().getBooleanProperty("globalhelpdeskflag", false);
    }

    /**
     * Always the opposite of isGlobal, so with no configuration a helpdesk is local.
     */
    public static boolean isLocal() {
        return !getInstance().getBooleanProperty("globalhelpdeskflag", false);
    }

    private ConfigurationSection getConfigSection() {
        if (policySection == null) {
            policySection = ConfigurationStore.getSection("policy");
        }
        return policySection;

    }

    /**
     * The group is looked up once and cached. If the policy section is missing the field stays
     * null, and a later call tries the lookup again.
     */
    private ConfigurationGroup getHelpdeskGroup() {
        if (helpdeskGroup == null) {
            getConfigSection();
            if (policySection != null) {
                helpdeskGroup = policySection.registerGroup("helpdesk");
            }
        }
        return helpdeskGroup;
    }

    /**
     * Registers each switch with the same default the query methods pass. It uses the field
     * directly, so it relies on getHelpdeskGroup having found the policy section.
     */
    public void initialize() {
        getHelpdeskGroup();

        this.helpdeskGroup.registerBoolean("globalhelpdeskflag", false);
        this.helpdeskGroup.registerBoolean("helpdeskreset", true);
        this.helpdeskGroup.registerBoolean("xmlhelpdeskflag", false);
        this.helpdeskGroup.registerBoolean("helpdeskstatus", true);
        this.helpdeskGroup.registerBoolean("helpdesklogviewer", true);
        this.helpdeskGroup.registerBoolean("helpdeskreports", false);
        this.helpdeskGroup.registerBoolean("helpdeskoath", true);
    }

    /**
     * Creating the singleton runs initialize, which does all the registration.
     */
    public static void registerConfiguration() {
        getInstance();
    }

}
