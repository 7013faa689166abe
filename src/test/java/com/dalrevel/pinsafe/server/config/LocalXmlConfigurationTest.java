package com.dalrevel.pinsafe.server.config;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.xmlconfig.ConfigDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration file as the server keeps it: built fresh in an empty Swivel home, filled by
 * registering items, saved, and loaded again (with the schema check) by another instance. The
 * Swivel home is a temporary folder (through user.home, so SWIVEL_HOME must not be set).
 */
class LocalXmlConfigurationTest {

	@TempDir
	static Path home;

	private static File configFile;

	@BeforeAll
	static void emptyHome() throws Exception {
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		configFile = new File(PathStore.getPath(PathStore.Paths.ConfigFile));
		assertTrue(configFile.getPath().startsWith(home.toString()), "SWIVEL_HOME must be unset");
		Files.createDirectories(configFile.getParentFile().toPath());
		assertFalse(configFile.exists());
	}

	/** Registers one item of every kind in server/test, with the same defaults each time. */
	private static ConfigurationGroup register(ConfigurationSection server) {
		ConfigurationGroup group = server.registerGroup("test");
		group.registerBoolean("flag", false);
		group.registerLong("count", 5, 0, 100);
		group.registerString("text", "plain", 10);
		group.registerEncrypted("password");
		group.registerLookup("repository", "repositories", "none");
		group.registerSchedule("when", "0 0 * * * ?");
		group.getChoice("mode").registerOptions(new String[] { "fast", "slow" });

		ConfigurationList list = group.getList("servers");
		list.registerString("name", "");
		list.registerBoolean("enabled", false);
		list.registerLong("port", 1812, 1, 65535);
		list.registerEncrypted("secret");
		list.registerLookup("repository", "repositories", "none");
		return group;
	}

	@Test
	void freshConfigurationIsSavedAndReadBackByAnotherInstance() throws Exception {
		assertTrue(ConfigurationStore.load(null));
		// As at server start: the server store writes the version the file is at.
		new ServerStore().ServerStore(null);
		ConfigurationGroup group = register(ConfigurationStore.getSection("server"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setBoolean("flag", true));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setLong("count", 42));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setString("text", "changed"));
		// The string was registered with at most 10 characters.
		assertEquals(ConfigurationSetResult.STRING_TOO_LONG, group.setString("text", "0123456789a"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setEncrypted("password", "s3cret"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setLookup("repository", "local"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.setSchedule("when", "0 30 * * * ?"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, group.getChoice("mode").setValue("slow"));
		ConfigurationList list = group.getList("servers");
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setString(0, "name", "radius1"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setBoolean(0, "enabled", true));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setLong(0, "port", 1645));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setEncrypted(0, "secret", "shared"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setLookup(0, "repository", "ldap"));
		// A map item, one per server, added once the element exists.
		list.registerMap("definition", Arrays.asList("local", "ldap"), "-");
		ConfigurationStore.save();

		String saved = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("http://dalrevel.com/xmlconfig"));
		assertFalse(saved.contains("s3cret"), "encrypted values are not stored in clear");

		assertTrue(ConfigDocument.Factory.parse(configFile).validate(), "the saved file fits the schema");

		// Another instance reads the file (validating it against the schema) and sees the values.
		LocalXmlConfiguration reloaded = new LocalXmlConfiguration();
		assertTrue(reloaded.load(null), "the saved file must load and pass the schema check");
		ConfigurationGroup again = register(reloaded.getSection("server"));
		assertEquals(Boolean.TRUE, again.getBoolean("flag"));
		assertEquals(Long.valueOf(42), again.getLong("count"));
		assertEquals("changed", again.getString("text"));
		assertEquals("s3cret", again.getEncrypted("password"));
		assertEquals("local", again.getLookup("repository"));
		assertEquals("0 30 * * * ?", again.getSchedule("when"));
		assertEquals("slow", again.getChoice("mode").getValue());
		ConfigurationList servers = again.getList("servers");
		assertEquals(1, servers.length());
		assertEquals("radius1", servers.getString(0, "name"));
		assertEquals(Boolean.TRUE, servers.getBoolean(0, "enabled"));
		assertEquals(Long.valueOf(1645), servers.getLong(0, "port"));
		assertEquals("shared", servers.getEncrypted(0, "secret"));
		assertEquals("ldap", servers.getLookup(0, "repository"));
		servers.registerMap("definition", Arrays.asList("local", "ldap"), "-");
		assertEquals("-", servers.getMapString(0, "definition", "ldap"));
	}

	@Test
	void choiceOfListElementsAddedAfterRegistrationCanBeSet() throws Exception {
		assertTrue(ConfigurationStore.load(null));
		ConfigurationList list = ConfigurationStore.getSection("server").registerGroup("choices").getList("nas");
		list.registerString("name", "");
		list.registerChoice("vendor", new String[] { "base", "cisco" });
		// Two elements are added before any of their choices is read.
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setString(0, "name", "nas1"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.setString(1, "name", "nas2"));
		assertEquals(ConfigurationSetResult.SUCCEEDED, list.getChoice(1, "vendor").setValue("cisco"));
		assertEquals("cisco", list.getSelectedChoice(1, "vendor"));
	}
}
