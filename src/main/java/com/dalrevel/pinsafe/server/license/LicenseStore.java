package com.dalrevel.pinsafe.server.license;

import com.cylalor.swivellicencekeyserver.domain.Entitlement;
import com.cylalor.swivellicencekeyserver.domain.EntitlementContainer;
import com.cylalor.swivellicencekeyserver.domain.EntitlementType;
import com.cylalor.swivellicencekeyserver.export.Decoder;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.ClientWrapper;
import com.dalrevel.pinsafe.server.rest.ClientXml;
import com.dalrevel.utility.des.DESCodec;
import com.dalrevel.utility.xml.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class LicenseStore implements ConfigurationListener {

    private final static String PRODUCT_NAME = "CoreUser";
    private final static String SENTRY_PRODUCT_NAME = "Sentry";
    public static final Long DEFAULT_NUMBER_OF_CORE_USERS = Long.valueOf(5);
    private static final String LKS_URL_PARAMETER_NAME = "lksUrl";
    private static String lksUrl = null;
    private LicenseData licenseData;

    private static class Holder {

        private static LicenseStore instance = new LicenseStore();
    }

    private static class LicenseData {

        private EntitlementContainer entitlementContainerDecoded;
        // licenceEntitlementsEnc and licenceKey, onlineLicence are not necessary.
        // They are just for keeping the entitlements and key from db to store them again
        // int case they have a problem
        private String licenceEntitlementsEnc;
        private String licenceKey;
        private boolean onlineLicence;
        private boolean errorDownladingLicenseUsingOldInfo;

        public LicenseData() {
            this.entitlementContainerDecoded = null;
            this.licenceEntitlementsEnc = null;
            this.licenceKey = null;
            this.onlineLicence = false;
            this.errorDownladingLicenseUsingOldInfo = false;
            reset();
        }

        private String getSiteId() {
            String siteId = null;
            if (serverGroup != null) {
                siteId = serverGroup.getString("siteid");
            }
            return siteId;
        }

        private String getOnlineEntitlements(Decoder decoder, String licenceKey,
                String currentEntitlements) {
            String entitlementsEnc = null;
            if (StringUtils.isNotBlank(licenceKey)) {
                try {
                    ClientWrapper clientLKS = new ClientWrapper(lksUrl, false);
                    entitlementsEnc =
                            ClientXml.getInstance().getEncryptedEntitlementsByLicenseKey(licenceKey, clientLKS);
                } catch (Exception e) {
                    LOGGER.error("LOG_LICENCE_ONLINE_ERROR", e.getMessage());
                }
            }
            if (StringUtils.isBlank(entitlementsEnc) && StringUtils.isNotBlank(currentEntitlements)) {
                // if there is a problem downloading the new license, the server uses the old one
                LOGGER.warn("LICENCE_KEY_ERROR_USING_OLD_INFO");
                this.errorDownladingLicenseUsingOldInfo = true;
                entitlementsEnc = currentEntitlements;
            }
            return entitlementsEnc;
        }

        public synchronized String decodeLicenseAndReturnSiteId() {
            reset();
            String siteId = getSiteId();
            // Get the configurations
            this.licenceKey = configGroup.getEncrypted("key");
            // If the site id is valid, try to decode
            if (StringUtils.isNotBlank(siteId)) {
                Decoder decoder = new Decoder(siteId);
                this.onlineLicence = configGroup.getBoolean("online_licence");
                this.licenceEntitlementsEnc = configGroup.getEncrypted("entitlements");
                // if it's online licence and the entitlements in db doesn't exist,
                // or is an old one and the server is downloading the new one
                // need to check if it's possible to connect to the server to download it
                if (this.onlineLicence) {
                    if (StringUtils.isNotBlank(licenceKey)) {
                        this.licenceEntitlementsEnc = getOnlineEntitlements(decoder, licenceKey, licenceEntitlementsEnc);
                    } else {
                        // licenceEntitlementsEnc will be empty and no decode should be try
                        this.errorDownladingLicenseUsingOldInfo = true;
                        LOGGER.error("LOG_LICENSE_KEY_EMPTY");
                    }
                }
                if (StringUtils.isBlank(licenceEntitlementsEnc)) {
                    LOGGER.warn("LOG_LICENSE_NOT_FOUND");
                } else {
                    try {
                        this.entitlementContainerDecoded = decoder.decodeObject(licenceEntitlementsEnc);
                    } catch (Exception e) {
                        // Error decrypting license; fall back to the old format below
                    }
                }
            } else {
                LOGGER.error("LOG_LICENCE_ERROR_NO_SITEID");
            }
            if (this.entitlementContainerDecoded == null) {
                try {
                    // If there are decoding errors, then try to translate them with the old pinsafe license format
                    this.entitlementContainerDecoded = translateOldLicense(licenceKey);
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error("LOG_LICENSE_ERROR");
                } catch (DESCodec.DecryptFailedException e) {
                    LOGGER.error("LOG_LICENSE_ERROR");
                } catch (ParseException e) {
                    LOGGER.error("LOG_LICENSE_ERROR");
                }
            }
            return siteId;
        }

        public boolean isEntitledToUseProductOnThisDate(String productName, Date date) {
            boolean isEntitled = false;
            if (this.entitlementContainerDecoded != null) {
                isEntitled = this.entitlementContainerDecoded.isEntitledToUseProductOnThisDate(productName, date);
            }
            return isEntitled;
        }

        public List<Entitlement> getEntitlementList() {
            List<Entitlement> entitlements = new ArrayList<Entitlement>();
            if (this.entitlementContainerDecoded != null) {
                entitlements = this.entitlementContainerDecoded.getEntitlementList();
            }
            return entitlements;
        }

        public boolean isValidCoreLicense() {
            return isEntitledToUseProductOnThisDate(PRODUCT_NAME, new Date());
        }

        public Long getNumberOfCoreUsers() {
            if (this.entitlementContainerDecoded != null) {
                Long countForProductOnThisDate =
                        this.entitlementContainerDecoded.getCountForProductOnThisDate(PRODUCT_NAME, new Date());
                if (countForProductOnThisDate > DEFAULT_NUMBER_OF_CORE_USERS) {
                    return countForProductOnThisDate;
                }
            }
            return DEFAULT_NUMBER_OF_CORE_USERS;
        }

        public List<Entitlement> getEntitlementsLicense() {
            return entitlementContainerDecoded.getEntitlementList();
        }

        public void reset() {
            this.entitlementContainerDecoded = null;
            this.licenceEntitlementsEnc = "";
            this.licenceKey = "";
            this.errorDownladingLicenseUsingOldInfo =
                    false;
        }

        public String getLicenceEntitlements() {
            return licenceEntitlementsEnc;
        }

        public String getLicenceKey() {
            return licenceKey;
        }

        public boolean isOnlineLicense() {
            return onlineLicence;
        }

        public boolean isErrorDownladingLicenseUsingOldInfo() {
            return errorDownladingLicenseUsingOldInfo;
        }
    }

    public static LicenseStore getInstance() {
        return Holder.instance;
    }

    private Date nextWarning = null;
    private static ConfigurationGroup configGroup;
    private static ConfigurationGroup serverGroup;
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(LicenseStore.class);
    // That's the key for the old license transformation
    private final static String secretKey = "OLD_LICENSE_KEY_PLACEHOLDER";
    // Constants
    private final static long MILLIS_PER_HOUR = 3600000;
    private final static long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    private final static long EXPIRY_WARNING_TIME = 4 * 7 * MILLIS_PER_DAY;
    private final static int DEFAULT_MAX_CLIENTS = 5;

    private LicenseStore() {
        configGroup = ConfigurationStore.getSection("server").registerGroup("license");
        configGroup.addListener(this);
        configGroup.registerEncrypted("key");
        configGroup.registerEncrypted("entitlements");
        configGroup.registerBoolean("online_licence", false);
        serverGroup = ConfigurationStore.getSection("server").registerGroup("servername");
        serverGroup.registerString("siteid", "");
        initLKSUrl();
        reset();
    }

    private void initLKSUrl() {
        Properties p = new Properties();
        InputStream settingsInputStream = null;
        try {
            settingsInputStream = new FileInputStream(new File(PathStore.getPath(PathStore.Paths.SettingsFile)));
            p.load(settingsInputStream);
            lksUrl = p.getProperty(LKS_URL_PARAMETER_NAME);
        } catch (IOException e) {
            // We can not initilize the SettingsStore, so we Log the error
            LOGGER.error("SETTINGS_FILE_ERROR", e);
        } finally {
            IOUtils.closeQuietly(settingsInputStream);
        }
    }

    private void checkWarning() {
        Date soonerToExpireDate = null;
        int daysLeft = 0;
        Boolean productIsExpiring = false;
        for (Entitlement entitlement : licenseData.getEntitlementList()) {
            Date date = new Date();
            // Check that pinsafe has valid end and start dates for the entitlement
            if (entitlement.getStartDate() != null && entitlement.getEndDate() != null) {
                int currentDaysLeft = (int) ((entitlement.getEndDate().getTime() - date.getTime()) / MILLIS_PER_DAY);
                // Check if the license is not expired and there are less than 7 days remaining
                if (date.before(entitlement.getEndDate()) && currentDaysLeft <= 7) {
                    productIsExpiring = true;
                    LOGGER.warn("LICENCE_EXPIRY_WARNING", entitlement.getType().getText(), currentDaysLeft);
                }
                // Choose to warn the user about the product that is going to expire before
                if (soonerToExpireDate == null || soonerToExpireDate.after(entitlement.getEndDate())) {
                    soonerToExpireDate = entitlement.getEndDate();
                    daysLeft = currentDaysLeft;
                }
            }
        }
        // By default, the next warning is set 4 weeks before than the closest product expiry
        if (soonerToExpireDate != null && nextWarning == null) {
            nextWarning = new Date(soonerToExpireDate.getTime() - EXPIRY_WARNING_TIME);
        }
        // When one product is expiring within 7 days, the next warning is set in a day
        // if the closest expiry is more than 7 days away, otherwise in an hour
        if (productIsExpiring) {
            if (daysLeft > 7) {
                nextWarning = new Date(new Date().getTime() + MILLIS_PER_DAY);
            } else {
                nextWarning = new Date(new Date().getTime() + MILLIS_PER_HOUR);
            }
        }
    }

    public void decodeLicense() {
        this.licenseData.decodeLicenseAndReturnSiteId();
    }

    public List<Entitlement> getEntitlementsLicense() {
        return this.licenseData.getEntitlementsLicense();
    }

    public boolean isOnlineLicense() {
        return this.licenseData.isOnlineLicense();
    }

    // Checks if there is a valid license.
    public boolean isValid() {
        boolean isValidCoreLicense = licenseData.isValidCoreLicense();
        if (isValidCoreLicense) {
            checkWarning();
        }
        return isValidCoreLicense;
    }

    @Override
    public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
        LicenseData newLicense = new LicenseData();
        String siteId = newLicense.decodeLicenseAndReturnSiteId();
        // there are already an error in decoding site id
        if (StringUtils.isBlank(siteId)) {
            errors.add(LanguageStore.getPhrase("LICENCE_ERROR_NO_SITEID"));
        }
        if (!newLicense.isValidCoreLicense()) {
            // If it's NOT online license, and the enncrypted text is empty, return an error
            // If it's ONLINE license, and the licenseKey is empty, return an error
            // if the entitlements or the key are wrong, return an error not valid license
            if (StringUtils.isBlank(newLicense.getLicenceEntitlements()) && !newLicense.isOnlineLicense()) {
                errors.add(LanguageStore.getPhrase("LICENCE_CONTENT_EMPTY"));
                // If there is an error in decoding site id or core user, none of the data can be saved or updated
                licenseData = newLicense;
            } else if (newLicense.isOnlineLicense() && StringUtils.isBlank(newLicense.getLicenceKey())) {
                errors.add(LanguageStore.getPhrase("LICENCE_KEY_EMPTY"));
                licenseData = newLicense;
            } else {
                errors.add(LanguageStore.getPhrase("LICENCE_NOT_VALID"));
                // If there is an error in decoding the license, the key and entitlements can be saved
                configGroup.setEncrypted("entitlements", licenseData.getLicenceEntitlements());
                configGroup.setEncrypted("key", licenseData.getLicenceKey());
            }
        } else {
            this.licenseData = newLicense;
            if (newLicense.isOnlineLicense()) {
                // When it's online license, the entitlements from the newLicence has been already read
                configGroup.setEncrypted("entitlements", this.licenseData.getLicenceEntitlements());
            }
            if (newLicense.isErrorDownladingLicenseUsingOldInfo()) {
                errors.add(LanguageStore.getPhrase("LICENCE_KEY_ERROR_USING_OLD_INFO"));
            }
            errors.addAll(getInfoLicenseToDisplay());
        }
    }

    public List<String> getInfoLicenseToDisplay() {
        List<String> entitlementInfo = new ArrayList<String>();
        for (Entitlement entitlement : this.licenseData.getEntitlementList()) {
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
            if (entitlement.getType().getText().equals(PRODUCT_NAME)) {
                entitlementInfo.add(LanguageStore.getPhrase("LICENCE_CORE_ENTITLEMENT", entitlement.getCount() == null ? "" : entitlement.getCount(),
                        entitlement.getStartDate() != null ? fmt.format(entitlement.getStartDate()) : "", entitlement.getEndDate() != null ? fmt.format(entitlement
                                .getEndDate())
                                : ""));
            } else if (entitlement.getType().getText().equals(SENTRY_PRODUCT_NAME)) {
                if (entitlement.getEndDate() != null && entitlement.getStartDate() != null) {
                    entitlementInfo.add(LanguageStore.getPhrase("LICENCE_ENTITLEMENT", entitlement.getType().getText(), entitlement.getCount() == null ? "" : entitlement
                            .getCount(), entitlement.getStartDate() != null ? fmt.format(entitlement.getStartDate()) : "", entitlement.getEndDate() != null ? fmt
                            .format(entitlement.getEndDate()) : ""));
                }
            }
        }
        return entitlementInfo;
    }

    // Used by the XM framework to obtain license information. Sentry is a product
    // rather than a feature so its handled separately
    public void addXmStatusLicenseInfo(Element xml) {
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (Entitlement entitlement : this.licenseData.getEntitlementList()) {
            if (entitlement.getEndDate() != null && entitlement.getStartDate() != null) {
                String expiryDateText = fmt.format(entitlement.getEndDate());
                if (entitlement.getType().getText().equals(SENTRY_PRODUCT_NAME)) {
                    String textToDisplay =
                            LanguageStore.getPhrase("license_product_expiry_date", entitlement.getType().getText());
                    xml.addContent(new Element("item", expiryDateText, new String[][] { {
                                    "display", textToDisplay } }));
                } else if (entitlement.getType().getText().equals(PRODUCT_NAME)) {
                    if (entitlement.getCount() != null) {
                        xml.addContent(new Element("item", entitlement.getCount().toString(),
                                new String[][] { { "name", "licensed_user_count" } }));
                    }
                    xml.addContent(new Element("item", expiryDateText, new String[][] { { "name", "license_expiry_date" } }));
                }
            }
        }
    }

    // Checks product is licensed
    public boolean productIsLicensed(String product) {
        if (licenseData != null && licenseData.isEntitledToUseProductOnThisDate(product, new Date())) {
            return true;
        }
        return false;
    }

    // Returns the number of licensed users for CoreUser. Returns the maximum of
    // license key, or default number
    public long getNumberOfCoreUsers() {
        return isValid() ? licenseData.getNumberOfCoreUsers().longValue() : DEFAULT_MAX_CLIENTS;
    }

    // Put it back to 5 users max if the license is invalid
    private void reset() {
        this.licenseData = new LicenseData();
    }

    public static EntitlementContainer translateOldLicense(String oldLicense) throws UnsupportedEncodingException, DESCodec.DecryptFailedException, ParseException {
        EntitlementContainer ec = new EntitlementContainer();
        EntitlementType coreType = new EntitlementType("CoreUser");
        // Decode ascii armouring and DES encryption
        String clearLicense = new String(Base64.decodeBase64(oldLicense.getBytes("UTF8")), "UTF8");
        clearLicense = new String(DESCodec.decrypt(clearLicense.getBytes("8859_1"), secretKey), "UTF8");
        // Decode values of license token
        String[] tokens = clearLicense.split(":");
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy");
        Date expiryDate = sdf.parse(tokens[0]);
        // User count is in the last token
        Long coreUsers = Long.valueOf(tokens[tokens.length - 1]);
        // Create license
        Date startDate = new Date();
        Entitlement e = new Entitlement(coreType, coreUsers, startDate, expiryDate, null, null);
        ec.getEntitlementList().add(e);
        ec.setUsers(coreUsers);
        return ec;
    }
}
