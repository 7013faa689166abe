/*
 * Sends text messages through an SmsInterface client. The constructor registers the username,
 * encrypted password and secure-mode settings. Each send rereads those settings, opens a new
 * connection, queues a single message and submits it. If connecting or sending fails, it logs an
 * error and returns false.
 */
package com.dalrevel.pinsafe.server.transport;

import au.com.m4u.smsapi.SmsInterface;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

public class MessageMediaTransport extends AbstractPINsafeTransport {

    final static private String B_MESSAGE_MEDIA_SECURE = "secure";
    final static private String S_MESSAGE_MEDIA_USERNAME = "username";

    final static private String H_MESSAGE_MEDIA_PASSWORD = "password";

    final private static PINsafeLogger logger = PINsafeLogger.getLogger(MessageMediaTransport.class);

    private boolean secure;
    private String username;
    private String password ;

    public MessageMediaTransport(String name) {
        super(name);

        configGroup.registerString(S_MESSAGE_MEDIA_USERNAME, "");
        configGroup.registerEncrypted(H_MESSAGE_MEDIA_PASSWORD);
        // Secure mode defaults to true, while the username defaults to empty.
        configGroup.registerBoolean(B_MESSAGE_MEDIA_SECURE, true);

        registerConfig();
    }

    @Override
    public String getName() {
        // Returns a fixed identifier, whatever name was passed to the constructor.
        return "messagemedia";
    }

    private SmsInterface openConnection() {

        SmsInterface smsi = new SmsInterface(2);
        smsi.useSecureMode(secure);
        // A null result makes sendMessageText return false without queuing anything.
        if (!smsi.connect(username, password, false)) {
            logger.error("MESSAGE_MEDIA_CONNECT_FAILED");
            return null;
        }
        return smsi;
    }

    private void readConfig() {
        secure = configGroup.getBoolean(B_MESSAGE_MEDIA_SECURE);
        username = configGroup.getString(S_MESSAGE_MEDIA_USERNAME);
        password = configGroup.getEncrypted(H_MESSAGE_MEDIA_PASSWORD);
    }

    @Override
    protected boolean sendMessageText(String recipient, String message, boolean alert) {

        // Settings are read on every send, so each send uses the current configuration values.
        readConfig();
        SmsInterface smsi = openConnection();
        if(smsi == null) return false;

        int response; 

        // Carriage returns are dropped and each newline becomes a literal backslash followed by n,
        // so "a\r\nb" is sent as a\nb.
        message = message.replace("\r", "");
        message = message.replace("\n", "\\n");

        smsi.addMessage(recipient, //Recipient
                message,   //Send this text
                0L,      //Send now
                0,      //No reference num
                (short) 167,    //Route code
                false); //Flash SMS off

        if(!smsi.sendMessages()) { 
            // The response code is fetched only on failure, for the error log.
            response = smsi.getResponseCode();
            logger.error("MESSAGE_MEDIA_SEND_FAILED", response);
            return false;
        }

        return true;
    }
}
