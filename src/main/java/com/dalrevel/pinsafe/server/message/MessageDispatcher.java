/*
 * Routes user notifications and one-time credentials to delivery transports through a lazily built
 * singleton, whose static methods each forward to a private action method. Alerts such as lock,
 * unlock, inactivity, PIN, credential, provisioning and reset notices are queued on the user's
 * alert transport. Security strings and one-time codes go to the string transport and may also be
 * copied to the alert transport. Most alert types are switched on or off by a boolean in the
 * transport/alerts group, which is fetched on first use. registerConfiguration must run before
 * anything reads the dual-channel, password or PIN groups, because those fields are assigned only
 * there.
 */
package com.dalrevel.pinsafe.server.message;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.ResetSession;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.ProvisioningUtil;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.utility.tuple.StringTuple;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is intended to be only a singleton class so the lazy
 * initialisation-on-demand holder idiom is used.
 */
public class MessageDispatcher implements ConfigurationListener {

    /**
     * The first four values are the options of the inboundrule choice registered in
     * registerConfiguration, with T_INBOUND_NONE as its default. The last two are setting names in
     * the same dual-channel group, read by getConfirmKey and getCallGap.
     */
    public static final String T_INBOUND_MATCH = "inboundmatch";
    public static final String T_INBOUND_MESSAGE = "inboundmessage";
    public static final String T_INBOUND_NONE = "inboundnone";
    public static final String T_INBOUND_CONFIRM = "inboundconfirm";
    public static final String T_INBOUND_CONFIRM_KEY = "inboundconfirmkey";
    public static final String T_INBOUND_CALL_GAP = "inboundcallgap";

    /**
     * The nested class, and so the instance, is only loaded on the first getInstance call. JVM
     * class initialisation makes that creation happen once, even with concurrent callers.
     */
    private static class Holder {

        private static MessageDispatcher instance = new MessageDispatcher();
    }

    public static MessageDispatcher getInstance() {
        return Holder.instance;
    }

    /**
     * A transport counts as present only when the tuple exists and both its transport id (a) and
     * its destination (b) are non-blank. For example, ("sms", " ") is rejected.
     */
    private static boolean hasTransport(final StringTuple transportTuple) {
        if (transportTuple == null) {
            return false;
        }
        return !stringIsEmpty(transportTuple.a()) && !stringIsEmpty(transportTuple.b());
    }

    public static boolean onDemandAuthentication() {
        return getInstance().isOnDemandAuthentication();
    }

    /**
     * Queues on the string transport, with the optional copy to the alert transport; the success
     * flag is dropped.
     */
    public static void queueStringsMessage(final PINsafeUser user, final PINsafeMessage message) {
        getInstance().actionQueueStringsMessage(user, message);
    }

    public static void sendAccountInactive(final PINsafeUser user) {
        getInstance().actionSendAccountInactive(user);
    }

    public static void sendAccountInactiveWarning(final PINsafeUser user, final int warningInterval) {
        getInstance().actionSendAccountInactiveWarning(user, warningInterval);
    }

    public static void sendAccountLocked(final PINsafeUser user) {
        getInstance().actionSendAccountLocked(user);
    }

    public static void sendAccountUnlocked(final PINsafeUser user) {
        getInstance().actionSendAccountUnlocked(user);
    }

    public static boolean sendCredentials(final PINsafeUser user, final String passwordText, final String pinText) {
        return getInstance().actionSendCredentials(user, passwordText, pinText);
    }

    public static void sendDeviceKey(final PINsafeUser user, final String deviceKey) {
        getInstance().actionSendDeviceKey(user, deviceKey);
    }

    public static boolean sendGenericMessage(final PINsafeUser user, final String message, final boolean useAlert) {
        return getInstance().actionSendGenericMessage(user, message, useAlert);
    }

    public static void sendPinChanged(final PINsafeUser user) {
        getInstance().actionSendPinChanged(user);
    }

    public static void sendPinChangeRequired(final PINsafeUser user) {
        getInstance().actionSendPinChangeRequired(user);
    }

    public static void sendPinExpiry(final PINsafeUser user, final int expiryInDays) {
        getInstance().actionSendPinExpiry(user, expiryInDays);
    }

    public static boolean sendProvisionCode(final PINsafeUser user, final boolean useAlert) {
        return getInstance().actionSendProvisionCode(user, useAlert);
    }

    public static boolean sendSiteId(final PINsafeUser user, final boolean useAlert) {
        return getInstance().actionSendSiteId(user, useAlert);
    }

    public static boolean sendResetCode(final PINsafeUser user, final boolean useAlert) {
        return getInstance().actionSendResetCode(user, useAlert);
    }

    /**
     * Creates strings only when the user has none unused, and does nothing for users without a
     * string transport.
     */
    public static boolean sendSecurityStrings(final PINsafeUser user) {
        return getInstance().actionSendSecurityStrings(user, false, false);
    }

    public static boolean sendSecurityStrings(final PINsafeUser user, final boolean forceSend) {
        return getInstance().actionSendSecurityStrings(user, forceSend, false);
    }

    /**
     * Used to create and send security strings message if they previously
     * weren't available.
     *
     * @param user the user to create strings for
     * @param forceSend true to create new strings even if unused ones remain
     * @param noTransport if the user has no transport specified, set to true to
     * still create the strings without sending them.
     * @return true if new strings were created.
     */
    public static boolean sendSecurityStrings(final PINsafeUser user, final boolean forceSend, final boolean noTransport) {
        return getInstance().actionSendSecurityStrings(user, forceSend, noTransport);
    }

    /**
     * Passes resetPassword as true, so the password becomes empty, or random when enforcepassword
     * is on.
     */
    public static boolean setAndSendCredentials(final PINsafeUser user) {
        return setAndSendCredentials(user, true);
    }

    public static boolean setAndSendCredentials(final PINsafeUser user, final boolean resetPassword) {
        return getInstance().actionSetAndSendCredentials(user, resetPassword);
    }

    public static boolean setAndSendCredentials(final PINsafeUser user, final String passwordText, final String pinText, final boolean pinless) {
        return getInstance().actionSetAndSendCredentials(user, passwordText, pinText, pinless, true);
    }

    public static boolean setAndSendCredentials(final PINsafeUser user, final String passwordText, final String pinText, final boolean pinless, final boolean resetPassword) {
        return getInstance().actionSetAndSendCredentials(user, passwordText, pinText, pinless, resetPassword);
    }

    /**
     * Whitespace-only text counts as empty, so " " fails the same way as null.
     */
    private static boolean stringIsEmpty(final String str) {
        return str == null || "".equals(str.trim());
    }

    /**
     * Reference to the provisionheaders list, fetched once by headerSet and reused on every
     * rebuild.
     */
    private ConfigurationList headerList = null;
    /**
     * registerConfiguration sets this to null, so getIdentifyingHeaders rebuilds it on first use
     * after that, as reloadConfiguration does.
     */
    private Set<String> headers = new TreeSet<>();
    private final PINsafeLogger logger = PINsafeLogger.getLogger(MessageDispatcher.class);

    /**
     * groupAlerts is filled lazily by getAlertsGroup. The other three are assigned only in
     * registerConfiguration and stay null until it runs.
     */
    private ConfigurationGroup groupAlerts;
    private ConfigurationGroup groupDualChannel;
    private ConfigurationGroup groupPassword;
    private ConfigurationGroup groupPin;

    private MessageDispatcher() {
    }

    private void actionQueueStringsMessage(final PINsafeUser user, final PINsafeMessage message) {
        queueStringsMessage(message, user);
    }

    /**
     * Each alert sender of this kind is a no-op when its alerts flag is false. A queueing failure
     * is logged but not returned.
     */
    private void actionSendAccountInactive(final PINsafeUser user) {
        if (getAlertsGroup().getBoolean("sendaccountinactive")) {
            queueAlertMessage(new AccountInactiveAlert(user.getUsername(), new Date()), user);
        }
    }

    /**
     * Needs both the alert switch and a positive sendaccountinactivewarning value. The configured
     * value only gates sending; the alert carries the caller's warningInterval.
     */
    private void actionSendAccountInactiveWarning(final PINsafeUser user, final int warningInterval) {
        final ConfigurationGroup alertsGroup = getAlertsGroup();
        if (alertsGroup.getBoolean("sendaccountinactive")
                && alertsGroup.getLong("sendaccountinactivewarning").intValue() > 0) {
            queueAlertMessage(new AccountInactiveWarning(user.getUsername(), warningInterval), user);
        }
    }

    private void actionSendAccountLocked(final PINsafeUser user) {
        if (getAlertsGroup().getBoolean("sendaccountlocked")) {
            queueAlertMessage(new AccountLockedAlert(user.getUsername(), new Date()), user);
        }
    }

    private void actionSendAccountUnlocked(final PINsafeUser user) {
        if (getAlertsGroup().getBoolean("sendaccountunlocked")) {
            queueAlertMessage(new AccountUnlockedAlert(user.getUsername(), new Date()), user);
        }
    }

    private boolean actionSendCredentials(final PINsafeUser user, final String passwordText, final String pinText) {
        return queueAlertMessage(new CredentialsAlert(user.getUsername(), passwordText, pinText), user);
    }

    private void actionSendDeviceKey(final PINsafeUser user, final String deviceKey) {
        if (getAlertsGroup().getBoolean("senddevicekey")) {
            queueAlertMessage(new DeviceKeyAlert(user.getUsername(), deviceKey), user);
        }
    }

    /**
     * useAlert picks the alert transport and queueAlertMessage; otherwise the string transport and
     * queueStringsMessage are used. A missing transport returns false here before either queue
     * method runs, so nothing is logged. The message is built with the transport id, and
     * queueMessage then sets its destination from the tuple.
     */
    private boolean actionSendGenericMessage(final PINsafeUser user, final String message, final boolean useAlert) {
        if (useAlert) {
            final StringTuple alertTransportTuple = UserTransportFacade.getInstance().getAlertTransportTuple(user.getUsername(), user.getServerName());
            if (!hasTransport(alertTransportTuple)) {
                return false;
            }
            final GenericMessage genericMessage = new GenericMessage(user.getUsername(), alertTransportTuple.a());
            genericMessage.setMessageText(message);
            return queueAlertMessage(genericMessage, user);
        }
        final StringTuple transportTuple = UserTransportFacade.getInstance().getStringTransportTuple(user.getUsername(), user.getServerName());
        if (!hasTransport(transportTuple)) {
            return false;
        }
        final GenericMessage genericMessage = new GenericMessage(user.getUsername(), transportTuple.a());
        genericMessage.setMessageText(message);
        return queueStringsMessage(genericMessage, user);
    }

    private void actionSendPinChanged(final PINsafeUser user) {
        if (getAlertsGroup().getBoolean("sendpinchanged")) {
            queueAlertMessage(new PinChangedAlert(user.getUsername(), new Date()), user);
        }
    }

    private void actionSendPinChangeRequired(final PINsafeUser user) {
        if (getAlertsGroup().getBoolean("sendpinchangerequired")) {
            queueAlertMessage(new PinChangeRequiredAlert(user.getUsername()), user);
        }
    }

    private void actionSendPinExpiry(final PINsafeUser user, final int expiryDays) {
        if (getAlertsGroup().getBoolean("sendpinexpiry")) {
            queueAlertMessage(new PinExpiryAlert(user.getUsername(), expiryDays), user);
        }
    }

    /**
     * Returns false with nothing queued when no provisioning session is created. Otherwise the
     * session's provision code and the server's siteid are sent as a QuickProvisionAlert on the
     * transport chosen by useAlert. actionSendSiteId follows the same steps but sends a
     * ManualProvisionAlert.
     */
    private boolean actionSendProvisionCode(final PINsafeUser user, final boolean useAlert) {
        final String username = user.getUsername();
        final ProvisionSession newSession = ProvisioningUtil.createProvisionSessionAndUpdate(username);
        if (newSession == null) {
            return false;
        }
        final String siteId = ConfigurationStore.getSection("server").registerGroup("servername").getString("siteid");
        return useAlert
                ? queueAlertMessage(new QuickProvisionAlert(username, siteId, newSession.getProvisionCode()), user)
                : queueStringsMessage(new QuickProvisionAlert(username, siteId, newSession.getProvisionCode()), user);
    }

    private boolean actionSendSiteId(final PINsafeUser user, final boolean useAlert) {
        final String username = user.getUsername();
        final ProvisionSession newSession = ProvisioningUtil.createProvisionSessionAndUpdate(username);
        if (newSession == null) {
            return false;
        }
        final String siteId = ConfigurationStore.getSection("server").registerGroup("servername").getString("siteid");
        return useAlert
                ? queueAlertMessage(new ManualProvisionAlert(username, siteId, newSession.getProvisionCode()), user)
                : queueStringsMessage(new ManualProvisionAlert(username, siteId, newSession.getProvisionCode()), user);
    }

    /**
     * The reset session is saved through SessionQueue.updateSession before queueing. The code
     * therefore stays stored even when no transport accepts the message and false is returned.
     */
    private boolean actionSendResetCode(final PINsafeUser user, final boolean useAlert) {
        final String username = user.getUsername();
        final ResetSession newSession = SessionQueue.createResetSession(username, user);
        if (newSession == null) {
            return false;
        }
        logger.info("LOG_CREATE_RESETCODE", username);
        SessionQueue.updateSession(newSession);
        return useAlert
                ? queueAlertMessage(new ResetCodeAlert(username, newSession.getResetCode()), user)
                : queueStringsMessage(new ResetCodeAlert(username, newSession.getResetCode()), user);
    }

    /**
     * Does nothing in on-demand mode, or while unused strings remain unless forceSend is set. With
     * a string transport, the transport manager supplies the count: if it returns 5, five
     * passcodes are stored on the user and one message carrying all five is queued. With no
     * transport but noTransport true, one passcode is stored and nothing is sent. A count of 0 or
     * less returns false. Once strings are stored, the result is true whatever happens when
     * queueing.
     */
    private boolean actionSendSecurityStrings(final PINsafeUser user, final boolean forceSend, final boolean noTransport) {
        if ((!isOnDemandAuthentication() && (forceSend || user.getUnusedTransportStrings() == 0))) {
            final StringTuple transportTuple = UserTransportFacade.getInstance().getStringTransportTuple(user.getUsername(), user.getServerName());
            final boolean hasTransport = hasTransport(transportTuple);
            final PinsafeTransportManager transportManager = PinsafeTransportManager.getInstance();
            if (hasTransport || noTransport) {
                String transportID = null;
                int stringsToGenerate = 1;
                if (hasTransport) {
                    transportID = transportTuple.a();
                    stringsToGenerate = transportManager.getStringCount(transportID);
                }
                if (stringsToGenerate > 0) {
                    final String destination = hasTransport ? transportTuple.b() : null;
                    final String username = user.getUsername();
                    PINsafeMessage message = null;
                    final String[] passcodes;
                    // PINLESS users get codes of the configured otclength, sent in a
                    // OneTimeCodesMessage. Other users get strings created with the fixed value
                    // 10, sent in a SecurityStringsMessage. The user's message counter is raised
                    // only when a message is built.
                    if (user.getRights().contains(UserRight.PINLESS)) {
                        passcodes = Config.getSsg().create(
                                stringsToGenerate,
                                ConfigurationStore.getSection("policy").getGroup("pin").getLong("otclength"));
                        if (hasTransport) {
                            message = new OneTimeCodesMessage(username, destination, passcodes, user.incAndGetMsgCount());
                        }
                    } else {
                        passcodes = Config.getSsg().create(stringsToGenerate, 10);
                        if (hasTransport) {
                            message = new SecurityStringsMessage(username, destination, passcodes, user.incAndGetMsgCount());
                        }
                    }
                    user.setTransportStrings(passcodes);
                    logger.info("LOG_CREATE_SECURITY_STRINGS", username);
                    if (hasTransport) {
                        queueStringsMessage(message, user);
                    }
                    return true;
                }
            } else {
                // Reached only when there is no string transport and noTransport is false.
                logger.warn("LOG_NO_USER_TRANSPORT", user.getUsername());
            }
        }
        return false;
    }

    /**
     * With resetPassword false, the existing password (the first credential element) is kept. With
     * true, it becomes empty, or random when enforcepassword is on. Users who need no PIN, as
     * decided by AlwaysUsePinForSingleChannel, get an empty PIN. Others get a fresh PIN built from
     * the pinsize, maxrepeats and patternsok settings.
     */
    private boolean actionSetAndSendCredentials(final PINsafeUser user, final boolean resetPassword) {
        String password = resetPassword ? "" : user.getCredentials().a();
        if (groupPassword.getBoolean("enforcepassword") && resetPassword) {
            password = Utility.getRandomPassword();
            logger.info("LOG_PASSWORD_CREATED", user.getUsername());
        }
        final boolean pinless = !AlwaysUsePinForSingleChannel.userNeedsAPin(user.getRights());
        final String pin = !pinless
                ? Utility.getCompliantPIN(
                        groupPin.getLong("pinsize").intValue(),
                        groupPin.getLong("maxrepeats").intValue(),
                        groupPin.getBoolean("patternsok"))
                : "";
        logger.info("LOG_PIN_CREATED", user.getUsername());
        return actionSetAndSendCredentials(user, password, pin, pinless, resetPassword);
    }

    /**
     * A null password or PIN is stored as empty. Credentials and activities are written before
     * sending, so stored values change even when no alert transport exists and false is returned.
     * CHANGEPIN_FIRST_LOGIN is set only for users with a PIN, and only when changeaftercreate is
     * on.
     */
    private boolean actionSetAndSendCredentials(final PINsafeUser user, final String passwordText, final String pinText, final boolean pinlessUser, final boolean resetPassword) {
        boolean success = true;
        String password = passwordText, pin = pinText;
        if (password == null) {
            password = "";
        }
        if (pin == null) {
            pin = "";
        }
        user.setCredentials(password, pin);
        if (resetPassword) {
            user.addActivity(Activity.PASSWORD_RESET);
        }
        user.addActivity(Activity.PIN_RESET);
        if (!pinlessUser && groupPin.getBoolean("changeaftercreate")) {
            user.setPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
        }
        logger.info("LOG_STORE_CREDENTIALS", user.getUsername());

        // Goes through the static sendCredentials, which queues a CredentialsAlert on the alert
        // transport without checking any alerts setting.
        success &= sendCredentials(user, password, pin);
        return success;
    }

    /**
     * After the first lookup, the same group object is returned each time.
     */
    public ConfigurationGroup getAlertsGroup() {
        if (groupAlerts == null) {
            groupAlerts = ConfigurationStore.getSection("transport").getGroup("alerts");
        }
        return groupAlerts;
    }

    public String getConfirmationCode() {
        return "1";
    }

    /**
     * Rebuilds the set when registerConfiguration has cleared it; otherwise returns the cached
     * set.
     */
    public Set<String> getIdentifyingHeaders() {
        if (headers == null) {
            headers = headerSet();
        }
        return headers;
    }

    /**
     * @return the configured inbound rule
     */
    public String getInboundRule() {
        // getMode reads the same choice.
        return groupDualChannel.getChoice("inboundrule").getValue();
    }

    public long getInboundTimeout() {
        return groupDualChannel.getLong("inboundtimeout");
    }

    /**
     * Each header is trimmed and collected in a TreeSet, so entries that match after trimming
     * collapse and the set is sorted. For example, " X-Id " and "X-Id" give one entry. The length
     * and every entry are read while holding the list's monitor.
     */
    private Set<String> headerSet() {
        if (headerList == null) {
            headerList = ConfigurationStore.getSection("transport").getGroup("provision").getList("provisionheaders");
        }
        final Set<String> s = new TreeSet<>();
        synchronized (headerList) {
            final int l = headerList.length();
            int i = 0;
            while (i < l) {
                s.add(headerList.getString(i++, "header").trim());
            }
        }
        return s;
    }

    /**
     * Reads the ondemand setting, which registerConfiguration registers with false as its default.
     */
    private Boolean isOnDemandAuthentication() {
        return groupDualChannel.getBoolean("ondemand");
    }

    /**
     * Fails when the user's alert transport tuple lacks an id or a destination. The
     * notransporterror setting decides whether that is logged as an error or as a warning.
     */
    private boolean queueAlertMessage(final PINsafeMessage message, final PINsafeUser user) {
        if (!queueMessage(message, UserTransportFacade.getInstance().getAlertTransportTuple(user.getUsername(), user.getServerName()))) {
            if (getAlertsGroup().getBoolean("notransporterror")) {
                logger.error("LOG_NO_ALERT_TRANSPORT", user.getUsername());
            } else {
                logger.warn("LOG_NO_ALERT_TRANSPORT", user.getUsername());
            }
            return false;
        }
        return true;
    }

    /**
     * The tuple's first element picks the transport, and its second becomes the message
     * destination, replacing whatever the constructor set.
     */
    private boolean queueMessage(final PINsafeMessage message, final StringTuple transportTuple) {
        if (hasTransport(transportTuple)) {
            message.setDestination(transportTuple.b());
            PinsafeTransportManager.getInstance().queueMessage(transportTuple.a(), message);
            return true;
        }
        return false;
    }

    /**
     * The copy-to-alert flag is looked up for the string transport before queueing. Once the
     * message is on the string transport, it is queued again on the alert transport only when that
     * is a different transport. A failed copy only logs a warning, and the result stays true.
     */
    private boolean queueStringsMessage(final PINsafeMessage message, final PINsafeUser user) {
        final PinsafeTransportManager transportManager = PinsafeTransportManager.getInstance();
        final StringTuple transportTuple = UserTransportFacade.getInstance().getStringTransportTuple(user.getUsername(), user.getServerName());
        final String transportID = transportTuple.a();
        boolean copyToAlert = transportManager.isCopyToAlert(transportID);
        if (!queueMessage(message, transportTuple)) {
            if (getAlertsGroup().getBoolean("notransporterror")) {
                logger.error("LOG_NO_ALERT_TRANSPORT", user.getUsername());
            } else {
                logger.warn("LOG_NO_ALERT_TRANSPORT", user.getUsername());
            }
            return false;
        }
        if (copyToAlert) {
            final StringTuple alertTransportTuple = UserTransportFacade.getInstance().getAlertTransportTuple(user.getUsername(), user.getServerName());
            if (alertTransportTuple != null
                    && !transportID.equals(alertTransportTuple.a())) {
                if (!queueMessage(message, alertTransportTuple)) {
                    logger.warn("LOG_COPY_TO_ALERT_TRANSPORT_FAILED", user.getUsername());
                }
            }
        }
        return true;
    }

    /**
     * Registers the dual-channel settings with their defaults, offers the four inbound options for
     * inboundrule with none as default, and binds the password and PIN policy groups.
     */
    public void registerConfiguration() {
        final ConfigurationSection section = ConfigurationStore.getSection("server");
        groupDualChannel = section.registerGroup("dualchannel");
        groupDualChannel.registerBoolean("ondemand", false);
        groupDualChannel.registerBoolean("messageondemand", false);
        groupDualChannel.registerBoolean("allowusername", true);
        groupDualChannel.registerBoolean("allowaltusername", false);
        groupDualChannel.registerString("altattributes", "");
        groupDualChannel.registerBoolean("multipleauth", false);
        groupDualChannel.registerBoolean("dcimage", true);
        final String[] inboundOptions = {T_INBOUND_NONE, T_INBOUND_MATCH, T_INBOUND_MESSAGE, T_INBOUND_CONFIRM};
        final ConfigurationChoice inbound = groupDualChannel.getChoice("inboundrule");
        inbound.registerOptions(inboundOptions);
        inbound.setDefault(T_INBOUND_NONE);
        groupDualChannel.registerString(T_INBOUND_CONFIRM_KEY, "1");
        groupDualChannel.registerLong(T_INBOUND_CALL_GAP, 10, 0, 100);
        groupDualChannel.registerLong("inboundtimeout", 500, 0, 30000);
        groupDualChannel.registerString("corsdomainallowed", "");
        final ConfigurationSection policySection = ConfigurationStore.getSection("policy");
        groupPassword = policySection.registerGroup("password");
        groupPin = policySection.registerGroup("pin");
        headers = null;
    }

    public String getMode() {
        return groupDualChannel.getChoice("inboundrule").getValue();
    }

    /**
     * The stored long is narrowed with intValue.
     */
    public int getCallGap() {
        return groupDualChannel.getLong(T_INBOUND_CALL_GAP).intValue();
    }

    public String getConfirmKey() {
        return groupDualChannel.getString(T_INBOUND_CONFIRM_KEY);
    }

    /**
     * Runs for any reloaded group. It invalidates the current mode's fingerprints when a mode is
     * set, then rebuilds the header set at once instead of waiting for the next
     * getIdentifyingHeaders call.
     */
    @Override
    public void reloadConfiguration(final ConfigurationGroup g, final List<String> markedReadOnly, final List<String> changeMessages) {
        final Mode mode = ModeManager.getMode();
        if (mode != null) {
            mode.invalidateFingerprints();
        }
        headers = headerSet();
    }
}
