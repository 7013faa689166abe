/*
 * Holds the OATH token policy and keeps it in step with the "oathpolicies" group of a
 * configuration section. Construction sets defaults, registers each setting with its default and
 * allowed range, subscribes to the group and then reads the stored values back. Each later
 * reloadConfiguration call overwrites all six policy fields from the group.
 */
package com.dalrevel.pinsafe.server.oath;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;

import java.util.List;

public class ConfigXmlOathManager extends AbstractManagerImpl implements OathManagerInterface {

    private final ConfigurationSection oathSection;

    private ConfigurationGroup oathGroup;

    /**
     * Kept from initialise because reloadConfiguration reads the token type from this choice, not
     * from the group it is given.
     */
    ConfigurationChoice oathChoice;

    private String type;

    private String ocraSuite;

    private boolean requirePin;

    private int otpLength;

    private int errorWindowSize;

    private int syncWindowSize;

    /**
     * Holder is initialised only when getInstance first reads it, and class initialisation runs
     * once, so every caller gets the same instance.
     */
    private static class Holder {

        private static ConfigXmlOathManager instance = new ConfigXmlOathManager();
    }

    public static ConfigXmlOathManager getInstance() {
        return Holder.instance;
    }

    private final String[] oathTypes = new String[]{OathConfig.HOTP, OathConfig.TOTP};

    private String defaultOcraSuite = "OCRA-1:HOTP-SHA1-8:QN08-T1M";

    private ConfigXmlOathManager() {
        oathSection = ConfigurationStore.getSection("oath");
        initialise();
    }

    /**
     * Uses a supplied section instead of the store's "oath" section, and runs the same
     * registration against it.
     */
    protected ConfigXmlOathManager(ConfigurationSection s) {
        oathSection = s;
        initialise();
    }

    @Override
    public int getErrorWindowSize() {
        return errorWindowSize;
    }

    @Override
    public int getOtplength() {
        return otpLength;
    }

    @Override
    public int getSyncWindowSize() {
        return syncWindowSize;
    }

    @Override
    public String getTokenType() {
        return type;
    }

    /**
     * Initialise the OATH manager and register its configuration
     */
    private void initialise() {
        // The defaults must be set before registration because they are passed as the registered
        // default values, and each lies inside its range below: 6 in 5..8, 5 in 0..100, 10 in
        // 0..1000.
        otpLength = 6;
        errorWindowSize = 5;
        syncWindowSize = 10;
        type = OathConfig.HOTP;
        requirePin = false;
        ocraSuite = defaultOcraSuite;

        oathGroup = oathSection.registerGroup("oathpolicies");

        oathChoice = oathGroup.getChoice(OathConfig.TYPE);
        oathChoice.registerOptions(oathTypes);
        oathChoice.setDefault(type);
        oathGroup.registerLong(OathConfig.OTP_LENGTH, otpLength, 5, 8);
        oathGroup.registerLong(OathConfig.ERROR_WINDOW, errorWindowSize, 0, 100);
        oathGroup.registerLong(OathConfig.SYNC_WINDOW, syncWindowSize, 0, 1000);
        oathGroup.registerBoolean(OathConfig.REQUIRE_PIN, requirePin);
        oathGroup.registerString(OathConfig.OCRA_SUITE, defaultOcraSuite);

        // The token and user groups are registered with only a placeholder boolean, and this class
        // reads nothing from them.
        final ConfigurationGroup tokensGroup = oathSection.registerGroup("oathtokens");
        tokensGroup.registerBoolean("dummy", false);
        final ConfigurationGroup usersGroup = oathSection.registerGroup("oathusers");
        usersGroup.registerBoolean("dummy", false);

        // The listener brings in later edits, and the direct reload replaces the defaults with
        // whatever the store already holds; reloadConfiguration never reads the null lists.
        oathGroup.addListener(this);
        reloadConfiguration(oathGroup, null, null);
    }

    @Override
    public void reloadConfiguration(final ConfigurationGroup group, final List<String> errors, final List<String> infoMessages) {

        type = oathChoice.getValue();
        otpLength = group.getLong(OathConfig.OTP_LENGTH).intValue();
        errorWindowSize = group.getLong(OathConfig.ERROR_WINDOW).intValue();
        syncWindowSize = group.getLong(OathConfig.SYNC_WINDOW).intValue();
        requirePin = group.getBoolean(OathConfig.REQUIRE_PIN);
        ocraSuite = group.getString(OathConfig.OCRA_SUITE);
    }

    @Override
    public boolean requirePin() {
        return requirePin;
    }

    @Override
    public void requirePin(boolean pin) {
        // The setters change only this object and write nothing back to the group, so the next
        // reload overwrites them.
        requirePin = pin;
    }

    @Override
    public void setErrorWindowSize(int size) {
        errorWindowSize = size;
    }

    @Override
    public void setOtplength(int length) {
        otpLength = length;

    }

    @Override
    public void setSyncWindowSize(int size) {
        syncWindowSize = size;
    }

    @Override
    public void setTokenType(String type) {
        this.type = type;
    }

    @Override
    public String getOcraSuite() {
        return ocraSuite;
    }

    @Override
    public void setOcraSuite(String suite) {
        // read only, user cannot change ocra suite
    }

}
