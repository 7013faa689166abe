package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.message.AccountLockedAlert;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transport manager creating the transport named in transport/general classes and delivering
 * alerts queued for it through the embedded broker, also after a reload has restarted the broker.
 */
class PinsafeTransportManagerTest {

	@TempDir
	static Path home;

	private static LocalHttpEndpoint gateway;

	@BeforeAll
	static void start() throws Exception {
		TransportTestSetup.freshConfiguration(home);
		RepositoryManager.getInstance();
		gateway = new LocalHttpEndpoint();
		gateway.reply("text/plain", "Result=OK");
	}

	@AfterAll
	static void stop() {
		ActiveMQManager.getInstance().shutDown();
		gateway.close();
	}

	private static void assertDelivered(PinsafeTransportManager manager, String username) throws Exception {
		manager.queueMessage("Gateway", new AccountLockedAlert(username, "+44 7700 900123", new Date()));

		LocalHttpEndpoint.Request request = gateway.take();
		assertNotNull(request, "nothing reached the gateway");
		Map<String, String> form = request.form();
		assertEquals("447700900123", form.get("recipient"));
		assertTrue(form.get("body").startsWith("Your Swivel account has been locked."), form.get("body"));
	}

	@Test
	void alertsQueuedForTheAlertTransportAreSent() throws Exception {
		PinsafeTransportManager manager = PinsafeTransportManager.getInstance();
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		int row = classes.length();
		classes.setString(row, "id", "Gateway");
		classes.setString(row, "class", EsendexTransport.class.getName());
		classes.setLookup(row, "attribute", "phone");
		classes.setLookup(row, "alertgroup", "ANY");
		List<String> errors = new ArrayList<String>();
		manager.reloadConfiguration(general, errors, null);
		assertEquals("[]", errors.toString());
		assertEquals("Gateway", manager.getAlertID("ANY"));
		ConfigurationStore.getSection("transport").getGroup("Gateway").setString("esxurl", gateway.url("/send"));

		assertDelivered(manager, "alice");

		// a reload stops the broker and starts it again
		manager.reloadConfiguration(general, errors, null);
		assertDelivered(manager, "bob");
	}

	@Test
	void aListedTransportWithoutAGroupKeepsItsSettings() throws Exception {
		PinsafeTransportManager manager = PinsafeTransportManager.getInstance();
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		int row = classes.length();
		classes.setString(row, "id", "Paused");
		classes.setString(row, "class", EsendexTransport.class.getName());
		classes.setLookup(row, "attribute", "phone");
		classes.setLookup(row, "group", "ANY");
		List<String> errors = new ArrayList<String>();
		manager.reloadConfiguration(general, errors, null);
		ConfigurationStore.getSection("transport").getGroup("Paused").setString("esxusername", "swivel");

		// the row stays listed but has no group, so it is not loaded
		classes.setLookup(row, "group", "");
		manager.reloadConfiguration(general, errors, null);

		ConfigurationGroup settings = ConfigurationStore.getSection("transport").getGroup("Paused");
		assertNotNull(settings);
		assertEquals("swivel", settings.getString("esxusername"));
	}
}
