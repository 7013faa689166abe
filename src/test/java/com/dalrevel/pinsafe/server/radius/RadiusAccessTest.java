package com.dalrevel.pinsafe.server.radius;

import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.attr;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.freePort;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.pap;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.random16;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.send;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.vsa;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.RADIUSServer;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.radius.RadiusServerTest.Reply;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RADIUS logins through RadiusAccess on the started storage side (TestServer): a user with a PIN
 * and dual-channel security strings logs in with the one-time code made from them by PAP, CHAP
 * and MS-CHAPv2, in two steps with challenge and State, and by EAP-MD5, EAP-MSCHAPv2 and LEAP;
 * a user of no repository goes to the peer set as non-user proxy.
 */
class RadiusAccessTest {
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final String SECRET = "testing123";
    private static final String PIN = "2468";

    private static RadiusManager rm;
    private static ConfigurationList nas;
    private static int authPort;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
        TestServer.syncXmlUsers("radtest", "<user><username>alice</username><email>alice@example.com</email><pin>" + PIN + "</pin>"
            + "<groups><group>PINsafeUsers</group></groups></user>");

        rm = RadiusManager.getInstance();
        ConfigurationGroup server = ConfigurationStore.getSection("radius").registerGroup("server");
        nas = ConfigurationStore.getSection("radius").registerGroup("nas").getList("nas");
        nas.setString(0, "name", "testnas");
        nas.setString(0, "ip", "127.0.0.1");
        nas.setEncrypted(0, "secret", SECRET);
        // the NAS accepts every channel
        nas.getChoice(0, "authmode").setValue("any");
        authPort = freePort();
        server.setString("hostip", "127.0.0.1");
        server.setLong("authorizationport", authPort);
        server.setLong("accountingport", freePort());
        server.setBoolean("enabled", true);
        rm.loadServerConfiguration();
    }

    @AfterAll
    static void stopServer() {
        rm.stopServer();
    }

    /** New security strings for the user; the one-time code of the current one, as the user types it. */
    private static String oneTimeCode() {
        PINsafeUser user = ModeManager.getMode().getUser("alice");
        try {
            assertTrue(user.setTransportStrings(new String[] { "1234567890", "0987654321" }));
            int index = user.getTransportIndex();
            String code = PinsafeCodec.encode(PIN, user.peekTransportString(index));
            return index > 0 ? code + String.format("-%02d", index) : code;
        } finally {
            user.close();
        }
    }

    private static Reply pap(String user, String password, byte[]... more) throws Exception {
        byte[] auth = random16();
        byte[][] attrs = Arrays.copyOf(new byte[][] { attr(1, user), attr(2, RadiusServerTest.pap(password, SECRET, auth)) }, 2 + more.length);
        System.arraycopy(more, 0, attrs, 2, more.length);
        return send(LOCAL, authPort, 1, auth, SECRET, attrs);
    }

    @Test
    void papAcceptAndReject() throws Exception {
        StringBuilder wrong = new StringBuilder();
        for (char c : oneTimeCode().toCharArray()) {
            wrong.append(Character.isDigit(c) ? (char) ('0' + (c - '0' + 1) % 10) : c);
        }
        assertEquals(3, pap("alice", wrong.toString()).code);
        assertEquals(2, pap("alice", oneTimeCode()).code);
    }

    @Test
    void chapAcceptAndReject() throws Exception {
        byte[] challenge = random16();
        String code = oneTimeCode();
        assertEquals(2, send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(3, chap(1, code, challenge)), attr(60, challenge)).code);
        code = oneTimeCode();
        assertEquals(3, send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(3, chap(1, code + "0", challenge)), attr(60, challenge)).code);
    }

    @Test
    void aRejectedChapCodeCountsTowardsTheLock() throws Exception {
        int failures = lockCount();
        byte[] challenge = random16();
        assertEquals(3, send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(3, chap(1, oneTimeCode() + "0", challenge)), attr(60, challenge)).code);
        assertEquals(failures + 1, lockCount());
        assertEquals(2, pap("alice", oneTimeCode()).code);
    }

    private static int lockCount() {
        PINsafeUser user = ModeManager.getMode().getUser("alice");
        try {
            return user.getLockCount();
        } finally {
            user.close();
        }
    }

    @Test
    void msChapV2AcceptAndReject() throws Exception {
        Reply ok = msChapV2(oneTimeCode());
        assertEquals(2, ok.code);
        assertTrue(new String(ok.vsa(311, 26), StandardCharsets.US_ASCII).substring(1).startsWith("S="));
        Reply bad = msChapV2(oneTimeCode() + "0");
        assertEquals(3, bad.code);
        assertNotNull(bad.vsa(311, 2), "MS-CHAP-Error");
    }

    @Test
    void challengeResponseWithState() throws Exception {
        nas.setBoolean(0, "challengeresponse", true);
        nas.setBoolean(0, "challengeresponseallowsblankpassword", true);
        try {
            Reply challenge = pap("alice", "");
            assertEquals(11, challenge.code);
            assertEquals("One-Time Code", challenge.string(18));
            byte[] state = challenge.get(24);
            assertNotNull(state);
            assertEquals(2, pap("alice", oneTimeCode(), attr(24, state)).code);
        } finally {
            nas.setBoolean(0, "challengeresponse", false);
            nas.setBoolean(0, "challengeresponseallowsblankpassword", false);
        }
    }

    @Test
    void eapMd5AcceptAndReject() throws Exception {
        nas.getChoice(0, "eaptype").setValue("eapmd5");
        try {
            assertEquals(2, eapMd5(oneTimeCode()).code);
            Reply bad = eapMd5(oneTimeCode() + "0");
            assertEquals(3, bad.code);
            assertEquals(4, bad.get(79)[0], "EAP-Failure");
        } finally {
            nas.getChoice(0, "eaptype").setValue("none");
        }
    }

    /** Identity, then the MD5-Challenge answered (RFC 3748 5.4). */
    private static Reply eapMd5(String password) throws Exception {
        Reply challenge = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(79, eap(2, 1, 1, "alice".getBytes(StandardCharsets.UTF_8))));
        assertEquals(11, challenge.code);
        byte[] request = challenge.get(79);
        assertEquals(4, request[4]);
        int id = request[1] & 0xFF;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((byte) id);
        md5.update(password.getBytes(StandardCharsets.UTF_8));
        md5.update(Arrays.copyOfRange(request, 6, 22));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(16);
        value.writeBytes(md5.digest());
        return send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(79, eap(2, id, 4, value.toByteArray())), attr(24, challenge.get(24)));
    }

    @Test
    void eapMsChapV2Accept() throws Exception {
        nas.getChoice(0, "eaptype").setValue("eapmschap");
        try {
            Reply challenge = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(79, eap(2, 1, 1, "alice".getBytes(StandardCharsets.UTF_8))));
            assertEquals(11, challenge.code);
            byte[] request = challenge.get(79);
            assertEquals(26, request[4]);
            assertEquals(1, request[5], "MS-CHAPv2 Challenge");
            byte[] authChallenge = Arrays.copyOfRange(request, 10, 26);
            byte[] peerChallenge = random16();
            byte[] nt = new MSChap().NtChallengeResponse(challengeHash(peerChallenge, authChallenge, "alice"),
                oneTimeCode().getBytes(StandardCharsets.UTF_8), false);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(2);
            data.write(request[6]);
            data.write(0);
            data.write(4 + 1 + 49 + 5);
            data.write(49);
            data.writeBytes(peerChallenge);
            data.writeBytes(new byte[8]);
            data.writeBytes(nt);
            data.write(0);
            data.writeBytes("alice".getBytes(StandardCharsets.UTF_8));
            Reply reply = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(79, eap(2, request[1] & 0xFF, 26, data.toByteArray())));
            assertEquals(2, reply.code);
            byte[] success = reply.get(79);
            assertEquals(3, success[5], "MS-CHAPv2 Success");
            assertEquals("S=", new String(success, 9, 2, StandardCharsets.US_ASCII));
        } finally {
            nas.getChoice(0, "eaptype").setValue("none");
        }
    }

    @Test
    void leapAccept() throws Exception {
        nas.getChoice(0, "eaptype").setValue("leap");
        try {
            String password = oneTimeCode();
            byte[] name = "alice".getBytes(StandardCharsets.UTF_8);
            Reply challenge = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), attr(79, eap(2, 1, 1, name)));
            assertEquals(11, challenge.code);
            byte[] request = challenge.get(79);
            assertEquals(17, request[4]);
            MSChap chap = new MSChap();
            byte[] response = chap.NtChallengeResponse(Arrays.copyOfRange(request, 8, 16), password.getBytes(StandardCharsets.UTF_8), false);
            Reply success = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"),
                attr(79, eap(2, request[1] & 0xFF, 17, leap(response, name))), attr(24, challenge.get(24)));
            assertEquals(11, success.code);
            assertEquals(3, success.get(79)[0], "EAP-Success");
            // the peer's own challenge is answered and the session accepted
            Reply accept = send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"),
                attr(79, eap(1, 9, 17, leap(new byte[8], name))), attr(24, success.get(24)));
            assertEquals(2, accept.code);
            assertEquals("Got your session key.", accept.string(18));
        } finally {
            nas.getChoice(0, "eaptype").setValue("none");
        }
    }

    @Test
    void nonUserProxyForwardsToThePeer() throws Exception {
        RADIUSServer peer = new RADIUSServer();
        int peerPort = freePort();
        peer.setServerInfo(LOCAL, "peer", peerPort, freePort());
        peer.replaceNASList(new NAS[] { new NAS(LOCAL, "us", "peersecret") });
        peer.setAccessImplFactory(() -> new AccessImpl() {
            @Override
            public void authenticate(AuthInfo ai) throws AccessRejectException {
                if (!"carolpw".equals(new String(ai.trim(ai.getDecodedUserPassword()), StandardCharsets.UTF_8))) {
                    throw new AccessRejectException("wrong");
                }
                AttributeList a = new AttributeList();
                a.addAttribute(18, "from peer");
                ai.appendResponseAttributes(a);
            }
        });
        peer.startAuthenticationServer();
        ConfigurationGroup peers = ConfigurationStore.getSection("server").registerGroup("peers");
        ConfigurationList list = peers.getList("peers");
        list.setString(0, "name", "peer1");
        list.setString(0, "host", "127.0.0.1");
        list.setEncrypted(0, "secret", "peersecret");
        list.setLong(0, "radiusauthport", peerPort);
        list.getChoice(0, "peerproxy").setValue("NonUser");
        TestServer.apply(peers);
        try {
            Reply reply = pap("carol", "carolpw");
            assertEquals(2, reply.code);
            assertEquals("from peer", reply.string(18));
            assertEquals(3, pap("carol", "other").code);
            // a user of this server is not sent to the non-user proxy
            assertEquals(2, pap("alice", oneTimeCode()).code);
        } finally {
            list.setString(0, "name", "");
            TestServer.apply(peers);
            peer.stopServer();
        }
    }

    /** LEAP payload: version 1, unused, count, challenge or response, name. */
    private static byte[] leap(byte[] value, byte[] name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        out.write(value.length);
        out.writeBytes(value);
        out.writeBytes(name);
        return out.toByteArray();
    }

    /** An EAP packet with type and type data (RFC 3748 4). */
    private static byte[] eap(int code, int id, int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(id);
        out.write(0);
        out.write(5 + data.length);
        out.write(type);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** RFC 2759 8.2 ChallengeHash. */
    private static byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, String user) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(peerChallenge);
        sha1.update(authChallenge);
        sha1.update(user.getBytes(StandardCharsets.US_ASCII));
        return Arrays.copyOf(sha1.digest(), 8);
    }

    /** An MS-CHAPv2 request (RFC 2759) for the password. */
    private static Reply msChapV2(String password) throws Exception {
        byte[] authChallenge = random16();
        byte[] peerChallenge = random16();
        byte[] nt = new MSChap().NtChallengeResponse(challengeHash(peerChallenge, authChallenge, "alice"), password.getBytes(StandardCharsets.UTF_8), false);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(1);
        response.write(0);
        response.writeBytes(peerChallenge);
        response.writeBytes(new byte[8]);
        response.writeBytes(nt);
        return send(LOCAL, authPort, 1, random16(), SECRET, attr(1, "alice"), vsa(311, 11, authChallenge), vsa(311, 25, response.toByteArray()));
    }

    private static byte[] chap(int ident, String password, byte[] challenge) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((byte) ident);
        md5.update(password.getBytes(StandardCharsets.UTF_8));
        md5.update(challenge);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ident);
        out.writeBytes(md5.digest());
        return out.toByteArray();
    }
}
