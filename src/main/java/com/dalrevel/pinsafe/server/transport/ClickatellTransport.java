/*
 * Sends one SMS per call through a library transport object created just for that call. Username,
 * decrypted password, API id and protocol go into Properties. The library transport then runs
 * init, connect and send in that order, and it is disconnected in finally whatever happens. The
 * encoding choice is mapped to a numeric alphabet code for the message.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.IOException;
import java.util.Properties;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsException;
import org.marre.sms.SmsTextMessage;

/**
 * A transport for sending SMS via the Clickatell SMS gateway.
 * Uses the smsj Clickatell transport.
 */
public class ClickatellTransport extends AbstractPINsafeTransport {

    /**
     * Option lists for the two choices; sendMessageText compares the encoding value with "GSM", so
     * the spelling of these strings matters.
     */
    private static final String[] encodingOptions = { "GSM", "UCS2" };
    private static final String[] protocolOptions = { "http", "https" };
    
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ClickatellTransport.class);
        
    /**
     * Kept from the constructor: encoding is read through this field at send time, while protocol
     * is looked up again by name.
     */
    private ConfigurationChoice encodingChoice;
    private ConfigurationChoice protocolChoice;
    
    public ClickatellTransport(String identifier) {
        super(identifier);
        configGroup.registerString("username", "");
        configGroup.registerEncrypted("password");
        configGroup.registerString("apiid", "");
        encodingChoice = configGroup.getChoice("encoding");
        protocolChoice = configGroup.getChoice("protocol");
        encodingChoice.registerOptions(encodingOptions);
        protocolChoice.registerOptions(protocolOptions);
        super.registerConfig();
    }
    
    @Override
    public String getName() {
        return "clickatell";
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        boolean result = false;
        
        String user = configGroup.getString("username");
        String pass = configGroup.getEncrypted("password");
        String apiid = configGroup.getString("apiid");
        String protocol = configGroup.getChoice("protocol").getValue();
        
        // 0 = default GSM alphabet, 2 = UCS2
        int encoding ;
        // Only the exact value "GSM" selects 0; "UCS2", and any other value, selects 2.
        if (encodingChoice.getValue().equals("GSM")) {
            encoding = 0;
        } else {
            encoding = 2;
        }
    
        Properties props = new Properties();
        props.put("smsj.clickatell.username", user);
        props.put("smsj.clickatell.password", pass);
        props.put("smsj.clickatell.apiid", apiid);
        props.put("smsj.clickatell.protocol", protocol);
        
        // Fully qualified because this class has the same simple name; a new instance is made for
        // each send and never reused.
        org.marre.sms.transport.clickatell.ClickatellTransport trans = new org.marre.sms.transport.clickatell.ClickatellTransport();
        
        try {
            try {            
                trans.init(props);                
                trans.connect();
                SmsTextMessage sms = new SmsTextMessage(text, encoding, (byte) 1);
                trans.send(sms, new SmsAddress(destination), null);
                // result becomes true only when send returns without throwing. SmsException and
                // IOException are logged and leave it false, while other runtime exceptions
                // propagate once disconnect has run.
                result = true;
                
            } catch (SmsException x) {
                LOGGER.warn("LOG_CLICKATELL_FAIL", x);
            } catch (IOException x) {
                LOGGER.warn("LOG_CLICKATELL_FAIL", x);
            }
        } finally {
            try {
                // Disconnect runs even when init or connect failed, and its own errors are
                // swallowed so they never change the result.
                trans.disconnect();
            } catch (SmsException x) {
                // At least we tried
            } catch (IOException x) {
                // At least we tried
            }
        }

        return result;
    }

}
