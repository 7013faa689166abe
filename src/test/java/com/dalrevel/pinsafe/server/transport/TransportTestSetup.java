package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A fresh configuration in a temporary Swivel home (through user.home, so SWIVEL_HOME must not be
 * set), with the groups the transports read but do not register themselves.
 */
final class TransportTestSetup {

	private TransportTestSetup() {
	}

	static void freshConfiguration(Path home) throws IOException {
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		assertTrue(PathStore.getPath(PathStore.Paths.SwivelHome).startsWith(home.toString()), "SWIVEL_HOME must be unset");
		ConfigurationStore.load(null);
		ConfigurationStore.getSection("transport").registerGroup("general");
		registerSmtpServer();
	}

	/** Registers server/smtp as PINsafeLogManager does at start-up. */
	private static ConfigurationGroup registerSmtpServer() {
		ConfigurationGroup smtp = ConfigurationStore.getSection("server").registerGroup("smtp");
		smtp.registerString("host", "localhost");
		smtp.registerLong("port", 25, 1, 65535);
		smtp.registerBoolean("authenabled", false);
		smtp.registerString("username", "");
		smtp.registerEncrypted("password");
		smtp.registerLong("timeout", 10);
		smtp.registerBoolean("smtpdebug", false);
		return smtp;
	}

	/** Points server/smtp at a mail server on 127.0.0.1. */
	static void smtpServer(int port) {
		ConfigurationGroup smtp = registerSmtpServer();
		smtp.setString("host", "127.0.0.1");
		smtp.setLong("port", port);
	}
}
