/*
 * Stand-in for an Asterisk server's manager interface (AMI), for tests and runs on this machine.
 * Not taken from Asterisk: written from the AMI line protocol as the asterisk-java client uses it
 * (Challenge/Login with MD5 key, CoreSettings, Ping, Status, Originate, Logoff). It places no
 * calls: each Originate is recorded and answered as queued.
 *
 * Run: java -cp <classes> amiserver.AmiServer [port [username [secret]]]
 * (defaults 5038, voice_admin, ASTERISK_PASSWORD_PLACEHOLDER; listens on 127.0.0.1 only).
 */
package amiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A manager-interface server on 127.0.0.1 that accepts one account.
 */
public class AmiServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final String username;
    private final String secret;
    private final List<Map<String, String>> originates = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean running = true;

    public AmiServer(int port, String username, String secret) throws IOException {
        this.username = username;
        this.secret = secret;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "ami-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the Originate actions received so far, each as its header lines (several Variable
     *         lines joined by ',')
     */
    public List<Map<String, String>> getOriginates() {
        synchronized (originates) {
            return new ArrayList<Map<String, String>>(originates);
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        serverSocket.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "ami-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            write(out, "Asterisk Call Manager/1.1\r\n");
            String challenge = null;
            boolean loggedIn = false;
            Map<String, String> action;
            while ((action = readAction(in)) != null) {
                String name = action.getOrDefault("action", "").toLowerCase();
                String id = action.get("actionid");
                StringBuilder reply = new StringBuilder();
                if ("challenge".equals(name)) {
                    challenge = UUID.randomUUID().toString().replace("-", "").substring(0, 9);
                    reply.append(response("Success", id)).append("Challenge: ").append(challenge).append("\r\n\r\n");
                } else if ("login".equals(name)) {
                    String expected = challenge == null ? null : md5(challenge + secret);
                    loggedIn = username.equals(action.get("username"))
                            && (secret.equals(action.get("secret")) || (expected != null && expected.equals(action.get("key"))));
                    if (loggedIn) {
                        reply.append(response("Success", id)).append("Message: Authentication accepted\r\n\r\n");
                        reply.append("Event: FullyBooted\r\nPrivilege: system,all\r\nStatus: Fully Booted\r\n\r\n");
                    } else {
                        reply.append(response("Error", id)).append("Message: Authentication failed\r\n\r\n");
                    }
                } else if ("logoff".equals(name)) {
                    write(out, response("Goodbye", id) + "Message: Thanks for all the fish.\r\n\r\n");
                    break;
                } else if (!loggedIn) {
                    reply.append(response("Error", id)).append("Message: Permission denied\r\n\r\n");
                } else if ("ping".equals(name)) {
                    reply.append(response("Success", id)).append("Ping: Pong\r\n\r\n");
                } else if ("coresettings".equals(name)) {
                    reply.append(response("Success", id)).append("AMIversion: 1.1\r\nAsteriskVersion: 1.8.0\r\nSystemName: \r\n"
                            + "CoreMaxCalls: 0\r\nCoreMaxLoadAvg: 0.000000\r\nCoreRunUser: \r\nCoreRunGroup: \r\n"
                            + "CoreMaxFilehandles: 0\r\nCoreRealTimeEnabled: No\r\nCoreCDRenabled: No\r\nCoreHTTPenabled: No\r\n\r\n");
                } else if ("status".equals(name)) {
                    reply.append(response("Success", id)).append("Message: Channel status will follow\r\n\r\n");
                    reply.append("Event: StatusComplete\r\n").append(id == null ? "" : "ActionID: " + id + "\r\n").append("Items: 0\r\n\r\n");
                } else if ("originate".equals(name)) {
                    originates.add(action);
                    reply.append(response("Success", id)).append("Message: Originate successfully queued\r\n\r\n");
                } else {
                    reply.append(response("Error", id)).append("Message: Invalid/unknown command\r\n\r\n");
                }
                write(out, reply.toString());
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed either way
            }
        }
    }

    private static String response(String status, String id) {
        return "Response: " + status + "\r\n" + (id == null ? "" : "ActionID: " + id + "\r\n");
    }

    /**
     * Reads header lines up to a blank line; keys in lower case, repeated keys joined by ','.
     */
    private static Map<String, String> readAction(BufferedReader in) throws IOException {
        Map<String, String> action = new LinkedHashMap<String, String>();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                if (action.isEmpty()) {
                    continue;
                }
                return action;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                action.merge(key, value, (a, b) -> a + "," + b);
            }
        }
        return null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5038;
        String user = args.length > 1 ? args[1] : "voice_admin";
        String secret = args.length > 2 ? args[2] : "ASTERISK_PASSWORD_PLACEHOLDER";
        AmiServer server = new AmiServer(port, user, secret);
        System.out.println("AMI stand-in listening on 127.0.0.1:" + server.getPort());
        int printed = 0;
        while (true) {
            Thread.sleep(1000);
            List<Map<String, String>> received = server.getOriginates();
            for (; printed < received.size(); printed++) {
                System.out.println("originate: " + received.get(printed));
            }
        }
    }
}
