/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A RADIUS server (RFC 2865 authentication, RFC 2866 accounting) on UDP. Requests are taken
 * only from the clients in the NAS list, checked with their secret, and handed to the
 * AccessImpl / AccountingImpl made by the factories; a ProxyImpl may forward them to a proxy
 * target. A state object set with an Access-Challenge is found again through the State
 * attribute of the answering request, until its time to live runs out. Answers to repeated
 * requests (same client, port, identifier and authenticator) are sent again from a cache.
 */
public class RADIUSServer {
    private static final int PROXY_TIMEOUT_MS = 3000;
    private static final int PROXY_TRIES = 3;

    private InetAddress serverAddress;
    private String serverName = "";
    private int authPort = 1812;
    private int acctPort = 1813;
    private boolean multihome;

    private volatile Map<InetAddress, NAS> nasList = new HashMap<>();
    private final Map<String, ProxyTarget> proxyTargets = new ConcurrentHashMap<>();
    private volatile char proxyCharacter;

    private AccessImplFactory accessFactory;
    private AccountingImplFactory accountingFactory;
    private ProxyImplFactory proxyFactory;
    private LogImplFactory serverLogFactory;
    private LogImplFactory debugLogFactory;
    private LogImpl serverLog;
    private LogImpl debugLog;
    private volatile boolean debug;
    private volatile boolean logSuccess = true;
    private volatile boolean logFailure = true;
    private volatile boolean allowEmptyAttributes;

    private int maximumPackets = 50;
    private int minimumPackets = 1;
    private volatile int stateTTL = 60;
    private volatile int authDuplicateTTL;
    private volatile int acctDuplicateTTL;

    private final Map<String, Expiring> states = new ConcurrentHashMap<>();
    private final Map<String, Expiring> duplicates = new ConcurrentHashMap<>();
    private final AtomicInteger proxyId = new AtomicInteger();

    private DatagramSocket authSocket;
    private DatagramSocket acctSocket;
    private ThreadPoolExecutor workers;

    /** A kept value (state object or cached answer) and when it expires. */
    private static final class Expiring {
        final long expires;
        volatile Object value;

        Expiring(Object value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    public RADIUSServer() {
    }

    /*
     * Settings
     */

    public void setServerInfo(InetAddress address, String name, int authPort, int acctPort) throws RADIUSServerException {
        if (authPort < 1 || authPort > 65535 || acctPort < 1 || acctPort > 65535) {
            throw new RADIUSServerException("Invalid port " + authPort + "/" + acctPort);
        }
        this.serverAddress = address;
        this.serverName = name;
        this.authPort = authPort;
        this.acctPort = acctPort;
    }

    /** True: listen on every local address; false: only on the server address. */
    public void setMultihome(boolean multihome) {
        this.multihome = multihome;
    }

    public void replaceNASList(NAS[] list) throws RADIUSServerException {
        if (list == null) {
            throw new RADIUSServerException("No NAS list");
        }
        Map<InetAddress, NAS> map = new HashMap<>();
        for (NAS nas : list) {
            map.put(nas.address, nas);
        }
        nasList = map;
    }

    public void addProxyTarget(ProxyTarget target) throws RADIUSServerException {
        if (target == null || target.name == null || target.address == null) {
            throw new RADIUSServerException("Incomplete proxy target");
        }
        proxyTargets.put(target.name, target);
    }

    public void clearProxyTarget() throws RADIUSServerException {
        proxyTargets.clear();
    }

    /** User names holding this character are forwarded to the proxy target named by the part after it; 0 turns this off. */
    public void setProxyCharacter(char c) {
        proxyCharacter = c;
    }

    public void setAccessImplFactory(AccessImplFactory factory) {
        accessFactory = factory;
    }

    public void setAccountingImplFactory(AccountingImplFactory factory) {
        accountingFactory = factory;
    }

    public void setProxyImplFactory(ProxyImplFactory factory) {
        proxyFactory = factory;
    }

    public synchronized void setServerLogImplFactory(LogImplFactory factory) {
        serverLogFactory = factory;
        serverLog = openLog(factory, serverLog);
    }

    public synchronized void setDebugLogImplFactory(LogImplFactory factory) {
        debugLogFactory = factory;
        debugLog = openLog(factory, debugLog);
    }

    private static LogImpl openLog(LogImplFactory factory, LogImpl old) {
        if (old != null) {
            old.close();
        }
        if (factory == null) {
            return null;
        }
        LogImpl log = factory.createLogImpl();
        log.open();
        return log;
    }

    public void startDebug() {
        debug = true;
    }

    public void stopDebug() {
        debug = false;
    }

    public void setServerLogAll() {
        logSuccess = true;
        logFailure = true;
    }

    public void setServerLogSuccess() {
        logSuccess = true;
        logFailure = false;
    }

    public void setServerLogFailure() {
        logSuccess = false;
        logFailure = true;
    }

    public void setServerLogNone() {
        logSuccess = false;
        logFailure = false;
    }

    /** Whether attributes with an empty value are sent in answers. */
    public void allowEmptyAttributes(boolean allow) {
        allowEmptyAttributes = allow;
    }

    /** Most requests handled at once (and waiting); more are dropped (the client sends them again). */
    public synchronized void setMaximumPackets(int n) {
        maximumPackets = Math.max(1, n);
        if (workers != null) {
            workers.setMaximumPoolSize(Math.max(maximumPackets, workers.getCorePoolSize()));
        }
    }

    /** Worker threads kept ready. */
    public synchronized void setMinimumPackets(int n) {
        minimumPackets = Math.max(1, n);
        if (workers != null) {
            workers.setCorePoolSize(Math.min(minimumPackets, workers.getMaximumPoolSize()));
        }
    }

    /** Seconds a state object waits for the request answering its Access-Challenge. */
    public void setStateTTL(int seconds) {
        stateTTL = seconds;
    }

    /** Seconds an answer is kept for a repeated Access-Request. */
    public void setAuthDuplicateTTL(int seconds) {
        authDuplicateTTL = seconds;
    }

    /** Seconds an answer is kept for a repeated Accounting-Request. */
    public void setAcctDuplicateTTL(int seconds) {
        acctDuplicateTTL = seconds;
    }

    /** SNMP is not offered by this server. */
    public void startSNMP() {
    }

    public void stopSNMP() {
    }

    /*
     * Start and stop
     */

    public synchronized void startAuthenticationServer() throws IOException, RADIUSServerException {
        if (authSocket != null) {
            throw new RADIUSServerException("Authentication server already running");
        }
        authSocket = open(authPort);
        listen(authSocket, false, "radius-auth-" + authPort);
    }

    public synchronized void startAccountingServer() throws IOException, RADIUSServerException {
        if (acctSocket != null) {
            throw new RADIUSServerException("Accounting server already running");
        }
        acctSocket = open(acctPort);
        listen(acctSocket, true, "radius-acct-" + acctPort);
    }

    public synchronized void stopAuthenticationServer() {
        if (authSocket != null) {
            authSocket.close();
            authSocket = null;
        }
    }

    public synchronized void stopAccountingServer() {
        if (acctSocket != null) {
            acctSocket.close();
            acctSocket = null;
        }
    }

    /** Stops both listeners and the workers and closes the logs. */
    public synchronized void stopServer() throws RADIUSServerException {
        stopAuthenticationServer();
        stopAccountingServer();
        if (workers != null) {
            workers.shutdown();
            workers = null;
        }
        states.clear();
        duplicates.clear();
        serverLog = openLog(null, serverLog);
        debugLog = openLog(null, debugLog);
    }

    private DatagramSocket open(int port) throws IOException {
        if (workers == null) {
            int max = Math.max(maximumPackets, minimumPackets);
            workers = new ThreadPoolExecutor(minimumPackets, max, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(max), r -> {
                    Thread t = new Thread(r, "radius-worker");
                    t.setDaemon(true);
                    return t;
                });
        }
        if (serverLog == null && serverLogFactory != null) {
            serverLog = openLog(serverLogFactory, null);
        }
        if (debugLog == null && debugLogFactory != null) {
            debugLog = openLog(debugLogFactory, null);
        }
        InetSocketAddress bind = multihome || serverAddress == null
            ? new InetSocketAddress(port)
            : new InetSocketAddress(serverAddress, port);
        DatagramSocket socket = new DatagramSocket(bind);
        logServer(serverName + " listening on " + bind);
        return socket;
    }

    private void listen(DatagramSocket socket, boolean accounting, String name) {
        ThreadPoolExecutor pool = workers;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[Packet.MAX_LENGTH];
            while (!socket.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(dp);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        logDebug("receive failed: " + e);
                    }
                    continue;
                }
                byte[] data = Arrays.copyOf(dp.getData(), dp.getLength());
                InetAddress from = dp.getAddress();
                int port = dp.getPort();
                try {
                    pool.execute(() -> handle(socket, accounting, data, from, port));
                } catch (RejectedExecutionException e) {
                    logDebug("busy, request from " + from.getHostAddress() + " dropped");
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /*
     * Requests
     */

    private void handle(DatagramSocket socket, boolean accounting, byte[] data, InetAddress from, int port) {
        NAS nas = nasList.get(from);
        if (nas == null) {
            logServer("Request from unknown client " + from.getHostAddress() + " ignored");
            return;
        }
        Packet req;
        try {
            req = Packet.decode(data, data.length);
        } catch (RADIUSException e) {
            logDebug("Malformed packet from " + nas.NASIdentifier + ": " + e.getMessage());
            return;
        }
        if (req.code != (accounting ? Packet.ACCOUNTING_REQUEST : Packet.ACCESS_REQUEST)) {
            logDebug("Unexpected packet code " + req.code + " from " + nas.NASIdentifier);
            return;
        }
        if (accounting ? !Packet.accountingRequestValid(req.raw, nas.secret)
            : !Packet.messageAuthenticatorValid(req.raw, req.authenticator, nas.secret)
              || (req.attributes.exists(Packet.EAP_MESSAGE) && !req.attributes.exists(Packet.MESSAGE_AUTHENTICATOR))) {
            logServer("Request from " + nas.NASIdentifier + " failed the authenticator check (wrong secret?), ignored");
            return;
        }
        if (debug) {
            logDebug("Received " + describe(req));
        }
        long now = System.currentTimeMillis();
        states.values().removeIf(e -> e.expires < now);
        duplicates.values().removeIf(e -> e.expires < now);
        int ttl = accounting ? acctDuplicateTTL : authDuplicateTTL;
        String key = from.getHostAddress() + ":" + port + ":" + req.id + ":" + hex(req.authenticator);
        Expiring entry = null;
        if (ttl > 0) {
            entry = new Expiring(null, now + ttl * 1000L);
            Expiring seen = duplicates.putIfAbsent(key, entry);
            if (seen != null) {
                if (seen.value != null) {
                    send(socket, (byte[]) seen.value, from, port);
                }
                logDebug("Repeated request " + req.id + " from " + nas.NASIdentifier);
                return;
            }
        }
        byte[] answer;
        try {
            answer = accounting ? handleAccounting(nas, from, req) : handleAccess(nas, from, req);
        } catch (RuntimeException e) {
            logServer("Request " + req.id + " from " + nas.NASIdentifier + " failed: " + e);
            answer = null;
        }
        if (answer != null) {
            if (entry != null) {
                entry.value = answer;
            }
            send(socket, answer, from, port);
        }
    }

    private byte[] handleAccess(NAS nas, InetAddress from, Packet req) {
        ProxyImpl proxy = proxyFactory == null ? null : proxyFactory.createProxyImpl();
        ProxyInfo pi = new ProxyInfo(nas, from, req);
        if (proxy != null) {
            proxy.logs(serverLog, debugLog);
            try {
                proxy.changeRequest(pi);
            } catch (AccessRejectException e) {
                return reject(nas, req, e.getAttributeList(), e.getMessage());
            } catch (AccessDropException e) {
                logServer("Request for " + pi.getName() + " dropped: " + e.getMessage());
                return null;
            }
        }
        ProxyTarget target = proxyTarget(pi);
        if (target != null) {
            return forward(target, nas, req, proxy, pi, false);
        }

        Object stateObject = null;
        byte[] state = req.attributes.get(Packet.STATE);
        if (state != null) {
            Expiring e = states.remove(hex(state));
            if (e != null && e.expires >= System.currentTimeMillis()) {
                stateObject = e.value;
            }
        }
        AuthInfo ai = new AuthInfo(nas, from, req, stateObject);
        if (accessFactory == null) {
            logServer("No access handler; request for " + ai.getUserName() + " dropped");
            return null;
        }
        AccessImpl impl = accessFactory.createAccessImpl();
        impl.logs(serverLog, debugLog);
        try {
            impl.authenticate(ai);
        } catch (AccessRejectException e) {
            return reject(nas, req, e.getAttributeList(), e.getMessage());
        } catch (AccessDropException e) {
            logServer("Request for " + ai.getUserName() + " from " + nas.NASIdentifier + " dropped: " + e.getMessage());
            return null;
        }
        int code = ai.getResponseType();
        if (code == Packet.ACCESS_REJECT) {
            return reject(nas, req, ai.getResponseAttributes(), null);
        }
        AttributeList attrs = new AttributeList();
        attrs.addAll(ai.getResponseAttributes());
        if (code == Packet.ACCESS_CHALLENGE && ai.isStateSet()) {
            byte[] newState = ai.getNewState();
            states.put(hex(newState), new Expiring(ai.getNewStateObject(), System.currentTimeMillis() + stateTTL * 1000L));
            attrs.remove(Packet.STATE);
            attrs.addAttribute(new Attribute(Packet.STATE, newState));
        }
        if (code == Packet.ACCESS_ACCEPT && logSuccess) {
            logServer("Access-Accept for " + ai.getUserName() + " from " + nas.NASIdentifier);
        } else if (code == Packet.ACCESS_CHALLENGE) {
            logDebug("Access-Challenge for " + ai.getUserName() + " from " + nas.NASIdentifier);
        }
        return response(code, nas, req, attrs);
    }

    /** Access-Reject; an EAP conversation gets EAP-Failure (RFC 3579 2.6.3) unless an EAP packet is there already. */
    private byte[] reject(NAS nas, Packet req, AttributeList given, String reason) {
        AttributeList attrs = new AttributeList();
        attrs.addAll(given);
        byte[] eap = req.attributes.concat(Packet.EAP_MESSAGE);
        if (eap != null && !attrs.exists(Packet.EAP_MESSAGE)) {
            int id = eap.length > 1 ? eap[1] & 0xFF : 0;
            attrs.addAll(new EAPPacket().createFailure(id));
        }
        if (logFailure) {
            logServer("Access-Reject for " + req.attributes.getStringAttribute(1) + " from " + nas.NASIdentifier
                + (reason == null || reason.isEmpty() ? "" : ": " + reason));
        }
        return response(Packet.ACCESS_REJECT, nas, req, attrs);
    }

    private byte[] handleAccounting(NAS nas, InetAddress from, Packet req) {
        ProxyImpl proxy = proxyFactory == null ? null : proxyFactory.createProxyImpl();
        ProxyInfo pi = new ProxyInfo(nas, from, req);
        if (proxy != null) {
            proxy.logs(serverLog, debugLog);
            try {
                proxy.changeRequest(pi);
            } catch (AccessRejectException | AccessDropException e) {
                logServer("Accounting request from " + nas.NASIdentifier + " not answered: " + e.getMessage());
                return null;
            }
        }
        ProxyTarget target = proxyTarget(pi);
        if (target != null) {
            return forward(target, nas, req, proxy, pi, true);
        }
        if (accountingFactory != null) {
            AccountingImpl impl = accountingFactory.createAccountingImpl();
            impl.logs(serverLog, debugLog);
            try {
                impl.accounting(new AccountingInfo(nas, from, req));
            } catch (AccessRejectException | AccessDropException e) {
                logServer("Accounting request from " + nas.NASIdentifier + " not answered: " + e.getMessage());
                return null;
            }
        }
        return response(Packet.ACCOUNTING_RESPONSE, nas, req, new AttributeList());
    }

    private byte[] response(int code, NAS nas, Packet req, AttributeList attrs) {
        // Proxy-State attributes are sent back unchanged (RFC 2865 5.33)
        for (Attribute a : req.attributes.attributes) {
            if (a.type == 33) {
                attrs.addAttribute(a);
            }
        }
        byte[] p = Packet.encodeResponse(code, req.id, req.authenticator, attrs, nas.secret, allowEmptyAttributes);
        if (debug) {
            try {
                logDebug("Sending " + describe(Packet.decode(p, p.length)));
            } catch (RADIUSException e) {
                logDebug("Sending " + p.length + " bytes");
            }
        }
        return p;
    }

    /*
     * Proxy
     */

    private ProxyTarget proxyTarget(ProxyInfo pi) {
        String name = pi.getTransparentProxy();
        if (name == null && proxyCharacter != 0 && pi.getName() != null) {
            int pos = pi.getName().lastIndexOf(proxyCharacter);
            if (pos >= 0) {
                name = pi.getName().substring(pos + 1);
            }
        }
        if (name == null) {
            return null;
        }
        ProxyTarget t = proxyTargets.get(name);
        if (t == null && pi.getTransparentProxy() != null) {
            logServer("Unknown proxy target " + name + "; request handled here");
        }
        return t;
    }

    /** Sends the request on to the target with its secret and relays the answer to the client. */
    private byte[] forward(ProxyTarget t, NAS nas, Packet req, ProxyImpl proxy, ProxyInfo pi, boolean accounting) {
        byte[] auth = Packet.random(16);
        AttributeList attrs = new AttributeList();
        for (Attribute a : req.attributes.attributes) {
            if (a.type == Packet.USER_PASSWORD) {
                byte[] plain = pi.trim(Packet.decodePassword(a.value, nas.secret, req.authenticator));
                attrs.addAttribute(new Attribute(a.type, Packet.encodePassword(plain, t.secret, auth)));
            } else if (a.type != Packet.MESSAGE_AUTHENTICATOR) {
                attrs.addAttribute(a);
            }
        }
        if (req.attributes.exists(3) && !req.attributes.exists(60)) {
            // the CHAP challenge was our client's authenticator (RFC 2865 5.40)
            attrs.addAttribute(new Attribute(60, req.authenticator));
        }
        int id = proxyId.getAndIncrement() & 0xFF;
        byte[] out = Packet.encodeRequest(req.code, id, auth, attrs, t.secret);
        byte[] sentAuth = Arrays.copyOfRange(out, 4, 20);
        int port = accounting ? t.acctPort : t.authPort;
        Packet reply = null;
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(PROXY_TIMEOUT_MS);
            byte[] buf = new byte[Packet.MAX_LENGTH];
            for (int attempt = 0; attempt < PROXY_TRIES && reply == null; attempt++) {
                s.send(new DatagramPacket(out, out.length, t.address, port));
                try {
                    while (reply == null) {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        s.receive(dp);
                        byte[] raw = Arrays.copyOf(dp.getData(), dp.getLength());
                        if (dp.getAddress().equals(t.address) && raw.length >= 20 && (raw[1] & 0xFF) == id
                            && Packet.responseValid(raw, sentAuth, t.secret)) {
                            reply = Packet.decode(raw, raw.length);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    logDebug("No answer from proxy target " + t.name);
                }
            }
        } catch (IOException | RADIUSException e) {
            logServer("Proxy to " + t.name + " failed: " + e.getMessage());
            return null;
        }
        if (reply == null) {
            logServer("Proxy target " + t.name + " did not answer; request dropped");
            return null;
        }
        pi.reply = reply;
        if (proxy != null) {
            try {
                proxy.changeResponse(pi);
            } catch (AccessRejectException e) {
                return reject(nas, req, e.getAttributeList(), e.getMessage());
            } catch (AccessDropException e) {
                return null;
            }
        }
        AttributeList replyAttrs = new AttributeList();
        for (Attribute a : reply.attributes.attributes) {
            if (a.type != Packet.MESSAGE_AUTHENTICATOR && a.type != 33) {
                replyAttrs.addAttribute(a);
            }
        }
        logServer("Request for " + pi.getName() + " answered by proxy target " + t.name + " with code " + reply.code);
        return response(reply.code, nas, req, replyAttrs);
    }

    /*
     * Helpers
     */

    private void send(DatagramSocket socket, byte[] p, InetAddress to, int port) {
        try {
            socket.send(new DatagramPacket(p, p.length, to, port));
        } catch (IOException e) {
            logDebug("send failed: " + e);
        }
    }

    private String describe(Packet p) {
        StringBuilder sb = new StringBuilder("code=").append(p.code).append(" id=").append(p.id);
        for (Attribute a : p.attributes.attributes) {
            sb.append(' ').append(AttributeName.nameOf(a.type)).append('=');
            if (a.type == Packet.USER_PASSWORD) {
                sb.append("***");
            } else {
                sb.append(hex(a.value));
            }
        }
        return sb.toString();
    }

    private void logServer(String message) {
        LogImpl log = serverLog;
        if (log != null) {
            log.write("RADIUS", message);
        }
    }

    private void logDebug(String message) {
        LogImpl log = debugLog;
        if (debug && log != null) {
            log.write("RADIUS", message);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }
}
