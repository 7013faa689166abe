package com.dalrevel.pinsafe.server.radius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.RADIUSServer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RADIUS server as RadiusManager/RadiusConfiguration set it up, on 127.0.0.1, with a client
 * that builds its packets by RFC 2865/2866/2548 itself (shared by the other RADIUS tests):
 * MS-CHAP v1/v2 checked against the RFC samples, and the requests that get no answer.
 */
class RadiusServerTest {
    private static final String SECRET = "testing123";
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static RADIUSServer server;
    private static int authPort;
    private static int acctPort;

    /** MS-CHAP users of the RFC samples; "drop" is dropped. */
    static class TestAccess extends AccessImpl {
        @Override
        public void authenticate(AuthInfo ai) throws AccessRejectException, AccessDropException {
            if ("drop".equals(ai.getUserName())) {
                throw new AccessDropException("dropped");
            }
            ai.cmpMSCHAP(("User".equals(ai.getUserName()) ? "clientPass" : "MyPw").getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        authPort = freePort();
        acctPort = freePort();
        server = new RADIUSServer();
        server.setMultihome(false);
        server.setServerInfo(LOCAL, "pinsafe", authPort, acctPort);
        server.setMaximumPackets(10);
        server.setMinimumPackets(5);
        server.setStateTTL(60);
        server.replaceNASList(new NAS[] { new NAS(LOCAL, "testnas", SECRET) });
        server.setAccessImplFactory(TestAccess::new);
        server.setAccountingImplFactory(new RadiusAccountingFactory());
        server.startAuthenticationServer();
        server.startAccountingServer();
        server.setAuthDuplicateTTL(15);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stopServer();
    }

    /** RFC 2759 9.2 sample (User / clientPass) and RFC 2433 B.2 sample (MyPw). */
    @Test
    void msChapAcceptAndReject() throws Exception {
        byte[] authChallenge = hex("5B5D7C7D7B3F2F3E3C2C602132262628");
        byte[] response = concat(new byte[] { 5, 0 }, hex("21402324255E262A28295F2B3A337C7E"), new byte[8],
            hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF"));
        Reply ok = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "User"), vsa(311, 11, authChallenge), vsa(311, 25, response));
        assertEquals(2, ok.code);
        assertEquals("\u0005S=407A5589115FD0D6209F510FE9C04566932CDA56", new String(ok.vsa(311, 26), StandardCharsets.US_ASCII));

        Reply bad = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "Other"), vsa(311, 11, authChallenge), vsa(311, 25, response));
        assertEquals(3, bad.code);
        assertTrue(new String(bad.vsa(311, 2), StandardCharsets.US_ASCII).startsWith("\u0005E=691"));

        byte[] v1 = concat(new byte[] { 1, 1 }, new byte[24], hex("4E9D3C8F9CFD385D5BF4D3246791956CA4C351AB409A3D61"));
        assertEquals(2, send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "MyPw"), vsa(311, 11, hex("102DB5DF085D3041")), vsa(311, 1, v1)).code);
    }

    @Test
    void requestsNotAnswered() throws Exception {
        // unknown client address
        byte[] auth = random16();
        assertNull(send(InetAddress.getByName("127.0.0.2"), authPort, 1, auth, SECRET, attr(1, "bob"), attr(2, pap("pw1234", SECRET, auth))));
        // known client, wrong secret on an accounting request (its authenticator does not check)
        assertNull(send(LOCAL, acctPort, 4, null, "wrong", attr(1, "bob"), attr(40, new byte[] { 0, 0, 0, 1 })));
        // AccessDropException
        auth = random16();
        assertNull(send(LOCAL, authPort, 1, auth, SECRET, attr(1, "drop"), attr(2, pap("pw1234", SECRET, auth))));
    }

    /*
     * A small RADIUS client.
     */

    static final class Reply {
        final int code;
        final List<byte[]> attrs = new ArrayList<>();

        Reply(byte[] p) {
            code = p[0] & 0xFF;
            int pos = 20;
            while (pos < p.length) {
                attrs.add(Arrays.copyOfRange(p, pos, pos + (p[pos + 1] & 0xFF)));
                pos += p[pos + 1] & 0xFF;
            }
        }

        byte[] get(int type) {
            for (byte[] a : attrs) {
                if ((a[0] & 0xFF) == type) {
                    return Arrays.copyOfRange(a, 2, a.length);
                }
            }
            return null;
        }

        String string(int type) {
            byte[] v = get(type);
            return v == null ? null : new String(v, StandardCharsets.UTF_8);
        }

        byte[] vsa(int vendor, int type) {
            for (byte[] a : attrs) {
                if ((a[0] & 0xFF) == 26 && ((a[4] & 0xFF) << 8 | (a[5] & 0xFF)) == vendor && (a[6] & 0xFF) == type) {
                    return Arrays.copyOfRange(a, 8, 6 + (a[7] & 0xFF));
                }
            }
            return null;
        }
    }

    /**
     * Sends one request (with Message-Authenticator when it carries EAP); the reply when its
     * Response Authenticator checks, null after 1 s without one.
     */
    static Reply send(InetAddress from, int port, int code, byte[] auth, String secret, byte[]... attrs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int id = RANDOM.nextInt(256);
        out.write(code);
        out.write(id);
        out.write(0);
        out.write(0);
        out.writeBytes(auth == null ? new byte[16] : auth);
        for (byte[] a : attrs) {
            out.writeBytes(a);
        }
        boolean eap = false;
        for (byte[] a : attrs) {
            eap |= a[0] == 79;
        }
        if (eap) {
            // RFC 3579 3.2: Message-Authenticator, HMAC-MD5 over the packet with it zeroed
            out.writeBytes(attr(80, new byte[16]));
        }
        byte[] p = out.toByteArray();
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        if (eap) {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            System.arraycopy(mac.doFinal(p), 0, p, p.length - 16, 16);
        }
        if (auth == null) {
            // RFC 2866 3: MD5(Code+ID+Length+16 zero octets+Attributes+Secret)
            auth = md5(p, secret.getBytes(StandardCharsets.UTF_8));
            System.arraycopy(auth, 0, p, 4, 16);
        }
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
            s.setSoTimeout(1000);
            s.send(new DatagramPacket(p, p.length, LOCAL, port));
            byte[] buf = new byte[4096];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                s.receive(dp);
            } catch (SocketTimeoutException e) {
                return null;
            }
            byte[] r = Arrays.copyOf(buf, dp.getLength());
            assertEquals(id, r[1] & 0xFF);
            byte[] check = r.clone();
            System.arraycopy(auth, 0, check, 4, 16);
            assertArrayEquals(md5(check, secret.getBytes(StandardCharsets.UTF_8)), Arrays.copyOfRange(r, 4, 20), "Response Authenticator");
            return new Reply(r);
        }
    }

    /** RFC 2865 5.2 User-Password hiding. */
    static byte[] pap(String password, String secret, byte[] auth) throws Exception {
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(pw, Math.max(16, (pw.length + 15) / 16 * 16));
        byte[] last = auth;
        for (int pos = 0; pos < padded.length; pos += 16) {
            byte[] b = md5(secret.getBytes(StandardCharsets.UTF_8), last);
            for (int i = 0; i < 16; i++) {
                padded[pos + i] ^= b[i];
            }
            last = Arrays.copyOfRange(padded, pos, pos + 16);
        }
        return padded;
    }

    static byte[] attr(int type, String value) {
        return attr(type, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] attr(int type, byte[] value) {
        return concat(new byte[] { (byte) type, (byte) (value.length + 2) }, value);
    }

    static byte[] vsa(int vendor, int type, byte[] value) {
        return attr(26, concat(new byte[] { 0, 0, (byte) (vendor >> 8), (byte) vendor, (byte) type, (byte) (value.length + 2) }, value));
    }

    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static byte[] random16() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOCAL, 0))) {
            return s.getLocalPort();
        }
    }
}
