/*
 * Sends one SMS by passing login, password, destination, text and flags to an HTTP GET gateway and
 * checking the reply. Each request carries an identifier built from a random number, the
 * destination goes through formatDestination, and the configured flash option applies only to
 * messages that are not alerts. A reply containing 200 counts as success; any other reply or a
 * failed request returns false after a warning, while a missing reply returns false without one.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;
import java.util.Random;

/**
 * HTTP request and parse driver for SMS-center SMS gateway
 */

public class Smscenter extends AbstractHttpGetTransport
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Smscenter.class);
    
    private static final String URL = "http://89.149.223.246/sms/send";
    private static final String T_SMS_CENTER_URL = "smscurl";
    private static final String B_SMSC_FLASH = "smscflash";
    
    private static final String T_SMSC_LOGIN = "smsclogin";
    private static final String H_SMSC_PWD = "smscpwd";
    private static final String T_SMSC_SENDER = "smscsender";    
    
    private Random randomGenerator;

    public Smscenter(String identifier)
    {
        super(identifier);
       
        configGroup.registerString(T_SMS_CENTER_URL, URL);
        configGroup.registerString(T_SMSC_LOGIN, "");
        configGroup.registerEncrypted(H_SMSC_PWD);
        configGroup.registerString(T_SMSC_SENDER, "");
        configGroup.registerBoolean(B_SMSC_FLASH, false);
        
        randomGenerator = new Random();
        
        // This should be last line
        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "smscenter";
    }
    
    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        String smscURL = new String(configGroup.getString(T_SMS_CENTER_URL));
        
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Identifiers run from id0 to id99999, so two sends can carry the same identifier.
        params.put("id", "id" + randomGenerator.nextInt(100000));
        params.put("login", configGroup.getString(T_SMSC_LOGIN));
        params.put("pwd", configGroup.getEncrypted(H_SMSC_PWD));
        params.put("number", formatDestination(destination));
        
        // flash is 0 only when the option is on and the message is not an alert; alerts, and every
        // message when the option is off, send 1.
        if (configGroup.getBoolean(B_SMSC_FLASH) && !alert)
            params.put("flash", "0");
        else
            params.put("flash", "1");
        
        params.put("text", text);
        String from = configGroup.getString(T_SMSC_SENDER);
        
        // The sender parameter is omitted when its setting is empty.
        if (!from.equalsIgnoreCase(""))
            params.put("sender", from);

        if (sendMessage(smscURL, params))
        {
            String res = getResponse();
            if (res !=null)
            {
                // The check matches 200 anywhere in the reply text, not only as a whole status
                // value.
                if (res.contains("200"))
                    return true;
                else
                    logger.warn("SMSCENTER_TRANSPORT_ERROR" + res);
            }    
            return false;
        }
        else
        {
            logger.warn("SMSCENTER_TRANSPORT_ERROR");
            return false;
        }
    }
}
