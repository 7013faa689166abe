package com.dalrevel.pinsafe.server.voice;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import amiserver.AmiServer;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The voice channel logging in to the Asterisk manager stand-in on 127.0.0.1 (the manager
 * connection uses the standard port 5038) and originating calls.
 */
class VoiceChannelManagerTest {

	@TempDir
	static Path home;

	private static AmiServer asterisk;

	private static VoiceChannelManager manager;

	@BeforeAll
	static void start() throws Exception {
		try {
			asterisk = new AmiServer(5038, "voice_admin", "ami-secret");
		} catch (IOException e) {
			assumeTrue(false, "port 5038 on 127.0.0.1 is in use");
		}
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		ConfigurationStore.load(null);

		manager = VoiceChannelManager.getInstance();
		ConfigurationGroup voice = ConfigurationStore.getSection("server").registerGroup("voicechannel");
		voice.setBoolean("enabled", true);
		voice.setString("hostname", "127.0.0.1");
		voice.setEncrypted("password", "ami-secret");
		voice.setString("callerid", "01234");
		assertTrue(manager.start());
	}

	@AfterAll
	static void stop() throws IOException {
		if (manager != null) {
			manager.stop();
		}
		if (asterisk != null) {
			asterisk.close();
		}
	}

	@Test
	void aCredentialsCallIsOriginated() throws Exception {
		assertTrue(manager.isConnected());

		manager.sendCredentials("447700900123", "4321");

		List<Map<String, String>> calls = asterisk.getOriginates();
		assertEquals(1, calls.size());
		Map<String, String> call = calls.get(0);
		assertEquals("SIP/TRUNK/447700900123", call.get("channel"));
		assertEquals("swivel", call.get("context"));
		assertEquals("801", call.get("exten"));
		assertEquals("01234", call.get("callerid"));
		assertTrue(call.get("variable").contains("PIN=4321"), call.toString());
		assertTrue(call.get("variable").contains("UserNumber=447700900123"), call.toString());
	}
}
