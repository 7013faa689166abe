/*
 * Stand-in for the MessageMedia (M4U) SMS API client au.com.m4u.smsapi, not served by any
 * registry. Written from the callers in this project; only the members they use. It posts each
 * message as an HTML form to the gateway named by the system property au.com.m4u.smsapi.url
 * (http://localhost/smsapi when unset; https when secure mode is on) and reads a numeric status
 * code from the reply, 100 meaning accepted.
 */
package au.com.m4u.smsapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects messages with addMessage and sends them all with sendMessages.
 */
public class SmsInterface {
    /** Response code when the gateway cannot be reached. */
    public static final int CANNOT_CONNECT = -1;

    private final int version;
    private boolean secure;
    private String username;
    private String password;
    private int responseCode;
    private final List<String[]> messages = new ArrayList<String[]>();

    public SmsInterface(int version) {
        this.version = version;
    }

    public void useSecureMode(boolean secure) {
        this.secure = secure;
    }

    /**
     * Keeps the account details for sendMessages.
     *
     * @return false when a username or password is missing
     */
    public boolean connect(String username, String password, boolean debug) {
        if (username == null || "".equals(username) || password == null || "".equals(password)) {
            return false;
        }
        this.username = username;
        this.password = password;
        return true;
    }

    public void addMessage(String recipient, String text, long delay, int reference, short validity, boolean flash) {
        messages.add(new String[] { recipient, text, String.valueOf(delay), String.valueOf(reference),
                String.valueOf(validity), flash ? "1" : "0" });
    }

    /**
     * @return true if the gateway accepted every message
     */
    public boolean sendMessages() {
        String url = System.getProperty("au.com.m4u.smsapi.url", "http://localhost/smsapi");
        if (secure && url.startsWith("http:")) {
            url = "https:" + url.substring(5);
        }
        try {
            for (String[] m : messages) {
                String form = "version=" + version + "&username=" + enc(username) + "&password=" + enc(password)
                        + "&recipient=" + enc(m[0]) + "&message=" + enc(m[1]) + "&delay=" + m[2]
                        + "&reference=" + m[3] + "&validity=" + m[4] + "&flash=" + m[5];
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line = in.readLine();
                in.close();
                responseCode = Integer.parseInt(line == null ? "" : line.trim().split("\\s")[0]);
                if (responseCode != 100) {
                    return false;
                }
            }
            messages.clear();
            return true;
        } catch (IOException e) {
            responseCode = CANNOT_CONNECT;
        } catch (NumberFormatException e) {
            responseCode = CANNOT_CONNECT;
        }
        return false;
    }

    public int getResponseCode() {
        return responseCode;
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
