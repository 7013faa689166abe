/*
 * Sends one SMS per call through the inherited HTTP sending path, passing credentials, endpoint,
 * contract, destination and text as request parameters to a configurable URL. The constructor
 * registers the settings, including certificate-error handling and an SSL protocol choice whose
 * options come from SwivelSSLSocketFactory. sendMessageText applies those two SSL settings before
 * each send.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.utility.ssl.SwivelSSLSocketFactory;

import java.util.LinkedHashMap;

/**
 * A PINsafe Transport component for sending SMS messages through an HTTP gateway.
 */
public class CaixabankTransport extends AbstractHttpGetTransport {
    private static final String T_CAIXA_URL = "url";
    private static final String DEFAULT_URL = "http://localhost/Oasis";
    private static final String T_CAIXA_USERNAME = "user";
    private static final String H_CAIXA_PASSWORD = "password";
    private static final String T_CAIXA_ENDPOINT = "endpoint";
    private static final String DEFAULT_ENDPOINT = "https://sms-gateway.example:440/wsAdapter/ws"; 
    /**
     * Parameter names for the destination and the text; unlike the setting keys above, they are
     * never registered as configuration.
     */
    private static final String T_CAIXA_DESTINATION = "infogsmdest"; 
    private static final String T_CAIXA_MESSAGE = "contentout"; 
    private static final String T_CAIXA_CONTRACT = "infoidcontract"; 
    private static final String B_IGNORE_CERT_ERRORS = "ignorecerterrors";
    private static final String C_PROTOCOL_TYPE = "sslprotocol";
    
    
    public CaixabankTransport(String identifier) {
        super(identifier);
        configGroup.registerString(T_CAIXA_URL, DEFAULT_URL);
        configGroup.registerString(T_CAIXA_USERNAME, "");
        configGroup.registerEncrypted(H_CAIXA_PASSWORD);
        configGroup.registerString(T_CAIXA_ENDPOINT, DEFAULT_ENDPOINT);
        configGroup.registerString(T_CAIXA_CONTRACT, "");
        configGroup.registerBoolean(B_IGNORE_CERT_ERRORS, false);
        // The protocol choice offers whatever protocols the socket factory reports, and its
        // options are registered before registerConfig runs.
        configGroup.getChoice(C_PROTOCOL_TYPE).registerOptions(SwivelSSLSocketFactory.getProtocols());
        registerConfig();
    }

    @Override
    public String getName() {
        return "caixabank";
    }

    @Override
    protected boolean sendMessageText(String destination, String text,
            boolean alert) {
        // The setting keys double as parameter names, and the LinkedHashMap keeps them in
        // insertion order; the password is decrypted at this point.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(T_CAIXA_USERNAME, configGroup.getString(T_CAIXA_USERNAME));
        params.put(H_CAIXA_PASSWORD, configGroup.getEncrypted(H_CAIXA_PASSWORD));
        params.put(T_CAIXA_ENDPOINT, configGroup.getString(T_CAIXA_ENDPOINT));
        params.put(T_CAIXA_CONTRACT, configGroup.getString(T_CAIXA_CONTRACT));
        params.put(T_CAIXA_DESTINATION, destination);
        params.put(T_CAIXA_MESSAGE, text);            
        
        // Both SSL settings are applied again on every call, before sendMessage, so a
        // configuration change takes effect on the next send.
        setIgnoreCertificateErrors(configGroup.getBoolean(B_IGNORE_CERT_ERRORS));
        setSslProtocol(configGroup.getChoice(C_PROTOCOL_TYPE).getValue());
        
        return sendMessage(configGroup.getString(T_CAIXA_URL), params);
    }

	
}
