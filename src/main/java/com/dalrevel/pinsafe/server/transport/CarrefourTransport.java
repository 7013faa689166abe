package com.dalrevel.pinsafe.server.transport;

/**
 * Sends SMS messages through an e-mail to SMS gateway,
 * prefixing destinations with the international prefix 00.
 */
public class CarrefourTransport extends SmtpSmsGateway {

    public CarrefourTransport(String identifier) {
        super(identifier);
        configGroup.registerString("domain", "faxsms.gateway.example");
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert) {
        // Replace line breaks so the message is sent as a single line
        text =  text.replaceAll("\n", " ");
        // Each break character is replaced on its own, so a CRLF pair becomes two spaces.
        text =  text.replaceAll("\r", " ");
        
        // Prefix the destination with the international prefix 00
        return super.sendMessageText("00" + destination, text, alert, true);
    }
	
}
