/*
 * Keeps the decoded product license in static fields shared by the whole process, with the default
 * values from reset until a license is decoded. getInstance creates the single instance, whose
 * constructor subscribes it to the "license" group of the "server" configuration section and marks
 * that group's "key" entry as encrypted. Each configuration reload calls decodeLicense, which
 * turns the stored key into an expiry date, module list, license number, client name and client
 * limit. The static getters only read those fields, so they return defaults until getInstance has
 * been called and a decode has run.
 */
package com.dalrevel.pinsafe.license;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.DESCodec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

/**
 * PINsafe license information.
 */
public class LicenseStore implements ConfigurationListener
{
    private static String _clientName;
    private static Date _expireDate;
    private static LicenseStore _license = null;
    private static String _licenseNumber;
    private static boolean _licenseValid;
    private static int _maxClients;
    private static int[] _validModules;
    private static ConfigurationGroup configGroup;

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(LicenseStore.class);

    /**
     * Passed to DESCodec.decrypt as the key for the license text.
     */
    private static final String secretKey = "<license-secret-key>";

    public static String getClientName()
    {
        logger.debugEntering();

        logger.debugLeaving(_clientName);

        return _clientName;
    }

    public static Date getExpiryDate()
    {
        logger.debugEntering();

        logger.debugLeaving(_expireDate);

        return _expireDate;
    }

    /**
     * The first call creates the instance and so registers the configuration listener; without it
     * no license is ever decoded.
     */
    public static LicenseStore getInstance()
    {
        logger.debugEntering();

        if(_license == null)
        {
            _license = new LicenseStore();
        }

        logger.debugLeaving(_license);

        return _license;
    }

    public static String getLicenseNumber()
    {
        logger.debugEntering();

        logger.debugLeaving(_licenseNumber);

        return _licenseNumber;
    }

    public static int getMaxClients()
    {
        logger.debugEntering();

        logger.debugLeaving(_maxClients);

        return _maxClients;
    }

    public static int[] getValidModules()
    {
        logger.debugEntering();

        logger.debugLeaving(_validModules);

        return _validModules;
    }

    public static boolean isValid()
    {
        logger.debugEntering();

        logger.debugLeaving(_licenseValid);

        return _licenseValid;
    }

    /**
     * Defaults mean no license: no expiry date, empty number and name, no modules, a limit of 5
     * clients and not valid.
     */
    private static void reset()
    {
        logger.debugEntering();

        _expireDate = null;
        _licenseNumber = "";
        _clientName = "";
        _maxClients = 5;
        _validModules = new int[0];
        _licenseValid = false;

        logger.debugLeaving();
    }

    private LicenseStore()
    {
        logger.debugEntering();

        configGroup = ConfigurationStore.getSection("server").getGroup("license");
        configGroup.addListener(this);
        configGroup.registerEncrypted("key");

        reset();

        logger.debugLeaving();
    }

    /**
     * Decodes Base64, then DES, then splits the text on ':' as
     * date:moduleCount:module…:number:name:maxClients, for example date:2:3:7:N1:Acme:50 gives
     * modules {3, 7} and 50 clients. StringTokenizer skips empty fields, so a blank field shifts
     * every later one. A missing field or a bad number throws, is caught and leaves the license
     * invalid with 5 clients, although fields parsed before the failure keep their values.
     */
    public synchronized void decodeLicense()
    {
        logger.debugEntering();

        reset();

        try
        {
            _licenseValid = false;

            String key = configGroup.getEncrypted("key");

            // An empty key is logged as a warning and leaves all defaults in place.
            if(key.length() == 0)
            {
                logger.warn("LOG_LICENSE_NOT_FOUND");
            }
            else
            {
                byte[] base64decoded = Base64.decodeBase64(key.getBytes("UTF8"));
                key = new String(base64decoded, "UTF8");

                byte[] desencrypted = DESCodec.decrypt(key.getBytes("8859_1"), secretKey);
                key = new String(desencrypted, "UTF8");

                StringTokenizer tokenizer = new StringTokenizer(key, ":");

                //
                // Decode the expiry date.
                //
                String datestring = tokenizer.nextToken();

                // MMddyy gives midnight, local time, at the start of that day, with the two-digit
                // year placed by SimpleDateFormat's century rule.
                SimpleDateFormat formatter = new SimpleDateFormat("MMddyy");

                _expireDate = formatter.parse(datestring);

                //
                // Decode the valid modules.
                //
                int numberOfModules = Integer.parseInt(tokenizer.nextToken());
                _validModules = new int[numberOfModules];

                for(int i = 0; i < numberOfModules; i++)
                {
                    _validModules[i] = Integer.parseInt(tokenizer.nextToken());
                }

                //
                // License number
                //
                _licenseNumber = tokenizer.nextToken();

                //
                // Client Name
                //
                _clientName = tokenizer.nextToken();

                //
                // Max number of clients
                //
                _maxClients = Integer.parseInt(tokenizer.nextToken());

                //
                // The license is valid until its expiry date; once expired the
                // client limit falls back to the default.
                //
                if(_expireDate.getTime() >= new Date().getTime())
                {
                    _licenseValid = true;
                    logger.info("LOG_LICENSE_VALID");
                }
                else
                {
                    _maxClients = 5;
                    logger.error("LOG_LICENSE_EXPIRED");
                }
            }
        }
        catch(Exception exception)
        {
            _maxClients = 5;
            logger.error("LOG_LICENSE_ERROR", exception);
        }

        logger.debugLeaving(null);
    }

    public String reloadConfiguration(ConfigurationGroup group)
    {
        logger.debugEntering(group);

        decodeLicense();

        logger.debugLeaving();

        return null;
    }
}
