package com.dalrevel.pinsafe.server.radius;

import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.attr;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.freePort;
import static com.dalrevel.pinsafe.server.radius.RadiusServerTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RadiusManager on a fresh configuration in a temporary home: the RADIUS server starts from the
 * radius/server and radius/nas settings, answers its NAS through the project's RadiusAccounting,
 * follows NAS list changes and stops when disabled.
 */
class RadiusManagerTest {
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final String SECRET = "testing123";

    @TempDir
    static Path home;

    private static RadiusManager rm;
    private static ConfigurationGroup server;
    private static ConfigurationList nas;
    private static int authPort;
    private static int acctPort;

    /** JNDI with only java:comp/env/swivelHome, pointing at the temporary home. */
    public static class HomeContextFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("lookup")) {
                        return "swivelHome".equals(String.valueOf(args[0])) ? home.resolve("swivel").toString() : proxy;
                    }
                    return null;
                });
        }
    }

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, HomeContextFactory.class.getName());
        Files.createDirectories(home.resolve("swivel/conf"));
        Files.createDirectories(home.resolve("web/WEB-INF/conf"));
        PathStore.getInstance().loadPaths(home.resolve("web").toString());
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        assertTrue(ConfigurationStore.load(null));

        rm = RadiusManager.getInstance();
        server = ConfigurationStore.getSection("radius").registerGroup("server");
        nas = ConfigurationStore.getSection("radius").registerGroup("nas").getList("nas");
        nas.setString(0, "name", "testnas");
        nas.setString(0, "ip", "127.0.0.1");
        authPort = freePort();
        acctPort = freePort();
        server.setString("hostip", "127.0.0.1");
        server.setLong("authorizationport", authPort);
        server.setLong("accountingport", acctPort);
    }

    /** Enabled, with the NAS secret SECRET. */
    private static void start() {
        nas.setEncrypted(0, "secret", SECRET);
        rm.reloadConfiguration(ConfigurationStore.getSection("radius").registerGroup("nas"), new ArrayList<>(), new ArrayList<>());
        server.setBoolean("enabled", true);
        rm.loadServerConfiguration();
    }

    @AfterAll
    static void stop() {
        rm.stopServer();
    }

    private static RadiusServerTest.Reply accountingStart(String secret) throws Exception {
        return send(LOCAL, acctPort, 4, null, secret, attr(1, "bob"), attr(40, new byte[] { 0, 0, 0, 1 }), attr(44, "s1"));
    }

    @Test
    void serverStartsFollowsTheNasListAndStops() throws Exception {
        start();
        RadiusServerTest.Reply reply = accountingStart(SECRET);
        assertNotNull(reply);
        assertEquals(5, reply.code);

        // a new secret reaches the running server through the nas group's reload
        nas.setEncrypted(0, "secret", "changed");
        rm.reloadConfiguration(ConfigurationStore.getSection("radius").registerGroup("nas"), new ArrayList<>(), new ArrayList<>());
        assertNull(accountingStart(SECRET));
        assertEquals(5, accountingStart("changed").code);

        server.setBoolean("enabled", false);
        rm.loadServerConfiguration();
        assertNull(accountingStart("changed"));
    }

    @Test
    void eapTypesOfferedAreTheOnesHandled() {
        nas.getChoice(0, "eaptype").setValue("eapmschap");
        assertEquals(26, rm.getAgentAuthType("testnas"));
        nas.getChoice(0, "eaptype").setValue("eapmd5");
        assertEquals(4, rm.getAgentAuthType("testnas"));
        nas.getChoice(0, "eaptype").setValue("none");
        assertEquals(0, rm.getAgentAuthType("testnas"));
    }
}
