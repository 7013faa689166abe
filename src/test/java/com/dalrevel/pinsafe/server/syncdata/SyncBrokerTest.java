package com.dalrevel.pinsafe.server.syncdata;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The synchronization broker: it accepts the sync account on the configured port and keeps
 * persistent messages in its KahaDB store across a restart.
 */
class SyncBrokerTest {

	@TempDir
	static Path home;

	private static String url;

	@BeforeAll
	static void configure() throws Exception {
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		assertTrue(PathStore.getPath(PathStore.Paths.SwivelHome).startsWith(home.toString()), "SWIVEL_HOME must be unset");
		ConfigurationStore.load(null);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ConfigurationGroup params = ConfigurationStore.getSection("synchronization").registerGroup("configurationparams");
		params.registerString("syncport", "61616");
		params.setString("syncport", String.valueOf(port));
		SyncDataConfiguration.getInstance().init();
		url = "tcp://127.0.0.1:" + port;
	}

	private static Connection connect() throws JMSException {
		Connection connection = new ActiveMQConnectionFactory("pinsafe", "<BROKER_PASSWORD>", url).createConnection();
		connection.start();
		return connection;
	}

	@Test
	void aPersistentMessageOutlivesARestart() throws Exception {
		SyncBroker broker = new SyncBroker();
		broker.start();
		assertTrue(broker.isBrokerActive());
		Connection connection = connect();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue("PINsafe.Test"));
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			producer.send(session.createTextMessage("config changed"));
		} finally {
			connection.close();
		}
		broker.stop();
		assertFalse(broker.isBrokerActive());
		assertTrue(new File(PathStore.getPath(PathStore.Paths.ActiveMQSyncPath), "PINsafeBrokerSync").isDirectory());

		broker = new SyncBroker();
		broker.start();
		connection = connect();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("PINsafe.Test");
			TextMessage message = (TextMessage) session.createConsumer(queue).receive(10000);
			assertNotNull(message, "the message was lost");
			assertEquals("config changed", message.getText());
		} finally {
			connection.close();
			broker.stop();
		}
	}
}
