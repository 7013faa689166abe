/*
 * Sends a message text by posting the destination, the text and a random id to a configurable URL
 * through the inherited sendMessage. The constructor registers the url setting with its default
 * before the base class registers the configuration.
 */
package com.dalrevel.pinsafe.server.transport.test;

import com.dalrevel.pinsafe.server.transport.AbstractHttpTransport;

import java.util.LinkedHashMap;
import java.util.UUID;

public class HttpTestTransport extends AbstractHttpTransport {

    private static final String T_TEST_URL = "url";
    private static final String URL = "http://192.168.0.224/TestTransport/Send.aspx";

    public HttpTestTransport(String transportName) { 
        super(transportName);
        configGroup.registerString(T_TEST_URL, URL);

        // Registers all the configuration
        super.registerConfig();
    }

    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        String testUrl = new String(configGroup.getString(T_TEST_URL));
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("destination", destination);
        params.put("text", text);
        // A fresh random UUID is made per call, so each send carries a distinct id.
        params.put("id", UUID.randomUUID().toString());
        return sendMessage(testUrl, params);
    }

    @Override
    public String getName() {
        return "httptest";
    }
}
