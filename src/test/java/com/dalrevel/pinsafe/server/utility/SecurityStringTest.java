package com.dalrevel.pinsafe.server.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.policy.PINsafePolicy;
import com.dalrevel.pinsafe.server.policy.PinComposition;
import com.dalrevel.pinsafe.server.policy.Pinless;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Security strings and generated PINs against the policy configuration, with a fresh
 * configuration in a temporary Swivel home (through user.home, so SWIVEL_HOME must not be set).
 */
class SecurityStringTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void loadConfiguration() throws Exception {
        System.setProperty("user.home", home.toString());
        PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
        ConfigurationStore.load(null);
        Pinless.registerConfiguration();
        PinComposition.registerConfiguration();
        SecurityString.registerConfiguration();
    }

    private static void assertDistinct(String s, String allowed) {
        assertEquals(s.length(), s.chars().distinct().count(), s);
        assertTrue(s.matches("[" + allowed + "]*"), s);
    }

    @Test
    void stringsHaveTheConfiguredLengthTypeAndDistinctCharacters() {
        ConfigurationChoice type = ConfigurationStore.getSection("policy").getGroup("general")
                .getChoice("security_string_type");
        String[][] types = {
            { "alpha_numeric", "A-Z0-9" }, { "lowercase_letters", "a-z" }, { "mixedcase_letters", "A-Za-z" },
            { "numbers", "0-9" }, { "uppercase_letters", "A-Z" } };
        SecurityString generator = new SecurityString();
        // A fresh configuration has a type already.
        assertEquals(10, generator.create().length());
        for (String[] t : types) {
            type.setValue(t[0]);
            assertEquals(t[0], type.getValue());
            String[] strings = generator.create(5, 10L);
            assertEquals(5, strings.length);
            for (String s : strings) {
                assertEquals(10, s.length());
                assertDistinct(s, t[1]);
            }
        }
        type.setValue("uppercase_letters");
        ConfigurationGroup pin = ConfigurationStore.getSection("policy").getGroup("pin");
        pin.setLong("otclength", 7L);
        assertEquals(7, generator.create(true).length());
        assertEquals(10, generator.create(false).length());
        assertEquals(10, generator.create().length());
        String numeric = generator.createNumeric();
        assertEquals(10, numeric.length());
        assertDistinct(numeric, "0-9");
    }

    @Test
    void generatedPinsPassThePinCompositionPolicy() {
        ConfigurationGroup pin = ConfigurationStore.getSection("policy").getGroup("pin");
        PinComposition policy = new PinComposition();
        int[][] settings = { { 4, 0 }, { 10, 0 }, { 6, 2 } };
        for (boolean patternsOk : new boolean[] { false, true }) {
            for (int[] s : settings) {
                pin.setLong("maxrepeats", s[1]);
                pin.setBoolean("patternsok", patternsOk);
                for (int i = 0; i < 100; i++) {
                    String p = Utility.getCompliantPIN(s[0], s[1], patternsOk);
                    assertEquals(s[0], p.length());
                    assertEquals(PINsafePolicy.Result.PASS,
                            policy.changePIN(null, false, AuthenticationChannel.SINGLE, "", false, p), p);
                }
            }
        }
        // The rule itself refuses what the generator avoids.
        pin.setLong("maxrepeats", 0L);
        pin.setBoolean("patternsok", false);
        assertEquals(PINsafePolicy.Result.ERROR, policy.changePIN(null, false, AuthenticationChannel.SINGLE, "", false, "2345"));
        assertEquals(PINsafePolicy.Result.ERROR, policy.changePIN(null, false, AuthenticationChannel.SINGLE, "", false, "1213"));
    }
}
