/*
 * Stand-in for the SMS library smsj (org.marre.sms), not served by any registry. Written from the
 * callers in this project and the Clickatell HTTP API (auth, sendmsg); only the members they use.
 * The API host is the property smsj.clickatell.host (in the init properties or a system property).
 */
package org.marre.sms.transport.clickatell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.marre.sms.SmsAddress;
import org.marre.sms.SmsException;
import org.marre.sms.SmsMessage;
import org.marre.sms.SmsTextMessage;

/**
 * Sends messages through the Clickatell HTTP API: connect opens a session with the account
 * details, send submits one message in that session.
 */
public class ClickatellTransport {
    private String username;
    private String password;
    private String apiId;
    private String baseUrl;
    private String sessionId;

    public void init(Properties props) throws SmsException {
        username = props.getProperty("smsj.clickatell.username");
        password = props.getProperty("smsj.clickatell.password");
        apiId = props.getProperty("smsj.clickatell.apiid");
        String protocol = props.getProperty("smsj.clickatell.protocol", "http");
        String host = props.getProperty("smsj.clickatell.host", System.getProperty("smsj.clickatell.host", "api.clickatell.com"));
        if (username == null || password == null || apiId == null) {
            throw new SmsException("Clickatell username, password and apiid are required");
        }
        baseUrl = protocol + "://" + host + "/http/";
    }

    public void connect() throws SmsException, IOException {
        String reply = request("auth", "user=" + enc(username) + "&password=" + enc(password) + "&api_id=" + enc(apiId));
        if (!reply.startsWith("OK:")) {
            throw new SmsException("Clickatell authentication failed: " + reply);
        }
        sessionId = reply.substring(3).trim();
    }

    /**
     * @return the message id given by Clickatell
     */
    public String send(SmsMessage msg, SmsAddress dest, SmsAddress sender) throws SmsException, IOException {
        if (sessionId == null) {
            throw new SmsException("Not connected");
        }
        StringBuilder query = new StringBuilder();
        query.append("session_id=").append(enc(sessionId));
        query.append("&to=").append(enc(dest.getAddress().replace("+", "")));
        if (sender != null) {
            query.append("&from=").append(enc(sender.getAddress()));
        }
        if (msg.getEncoding() == SmsTextMessage.ENCODING_UCS2) {
            StringBuilder hex = new StringBuilder();
            for (char c : msg.getText().toCharArray()) {
                hex.append(String.format("%04X", (int) c));
            }
            query.append("&unicode=1&text=").append(hex);
        } else {
            query.append("&text=").append(enc(msg.getText()));
        }
        if (msg instanceof SmsTextMessage && ((SmsTextMessage) msg).getMessageClass() == 0) {
            query.append("&msg_type=SMS_FLASH");
        }
        String reply = request("sendmsg", query.toString());
        if (!reply.startsWith("ID:")) {
            throw new SmsException("Clickatell refused the message: " + reply);
        }
        return reply.substring(3).trim();
    }

    public void disconnect() throws SmsException, IOException {
        sessionId = null;
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private String request(String command, String query) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + command + "?" + query).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Clickatell HTTP status " + conn.getResponseCode());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try {
            String line = in.readLine();
            return line == null ? "" : line.trim();
        } finally {
            in.close();
        }
    }
}
