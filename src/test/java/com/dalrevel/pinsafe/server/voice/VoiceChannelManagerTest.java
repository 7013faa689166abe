package com.dalrevel.pinsafe.server.voice;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import amiserver.AmiServer;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The voice channel logging in to the Asterisk manager stand-in on 127.0.0.1 (the manager
 * connection uses the standard port 5038) and originating calls.
 */
class VoiceChannelManagerTest {

	private static AmiServer asterisk;

	private static VoiceChannelManager manager;

	@BeforeAll
	static void start() throws Exception {
		try {
			asterisk = new AmiServer(5038, "voice_admin", "ami-secret");
		} catch (IOException e) {
			assumeTrue(false, "port 5038 on 127.0.0.1 is in use");
		}
		TestServer.start();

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
		Map<String, String> call = calls.get(calls.size() - 1);
		assertEquals("SIP/TRUNK/447700900123", call.get("channel"));
		assertEquals("swivel", call.get("context"));
		assertEquals("801", call.get("exten"));
		assertEquals("01234", call.get("callerid"));
		assertTrue(call.get("variable").contains("PIN=4321"), call.toString());
		assertTrue(call.get("variable").contains("UserNumber=447700900123"), call.toString());
	}

	@Test
	void theConfiguredPasswordStillLogsInAfterARestart() throws Exception {
		// a restart builds the manager again, with the password already in the configuration
		Field instance = VoiceChannelManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		VoiceChannelManager restarted = VoiceChannelManager.getInstance();
		try {
			assertTrue(restarted.start());
		} finally {
			restarted.stop();
			instance.set(null, manager);
		}
	}

	@Test
	void anAlertCallsTheUsersPhoneAttribute() throws Exception {
		// the voice transport sends the alerts of the group PINsafeUsers
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		for (int i = 0; i < classes.length(); i++) {
			if ("Voice".equals(classes.getString(i, "id"))) {
				classes.setLookup(i, "alertgroup", "PINsafeUsers");
			}
		}
		PinsafeTransportManager.getInstance().reloadConfiguration(general, new LinkedList<String>(), null);

		// a user of that group, synced from an XML repository, with a phone number and the telephony right
		TestServer.syncXmlUsers("voicetest", "<user><username>voiceuser</username>"
				+ "<groups><group>PINsafeUsers</group></groups></user>");
		PINsafeUser user = ModeManager.getMode().getUser("voiceuser");
		try {
			assertTrue(user.setAttribute("phone", "447700900001"));
			assertTrue(user.setRights(EnumSet.of(UserRight.TELEPHONY)));
			MessageDispatcher.sendAccountLocked(user);
		} finally {
			user.close();
		}

		for (int wait = 0; wait < 300 && !asterisk.getOriginates().toString().contains("SIP/TRUNK/447700900001"); wait++) {
			Thread.sleep(100);
		}
		assertTrue(asterisk.getOriginates().toString().contains("SIP/TRUNK/447700900001"), asterisk.getOriginates().toString());
	}
}
