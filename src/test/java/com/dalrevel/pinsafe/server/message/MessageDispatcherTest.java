package com.dalrevel.pinsafe.server.message;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A locked-account alert going from the dispatcher through the user's alert transport (SMTP) and
 * the embedded broker to a mail server on 127.0.0.1.
 */
class MessageDispatcherTest {

	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception {
		AgentTestServer.start();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		ConfigurationGroup smtp = ConfigurationStore.getSection("server").registerGroup("smtp");
		smtp.setString("host", "127.0.0.1");
		smtp.setLong("port", greenMail.getSmtp().getPort());
	}

	@AfterAll
	static void stop() {
		greenMail.stop();
	}

	@Test
	void aLockedAccountAlertReachesTheUser() throws Exception {
		// a user of the group PINsafeUsers, synced from an XML repository
		TestServer.syncXmlUsers("alerttest", "<user><username>lockeduser</username>"
				+ "<groups><group>PINsafeUsers</group></groups></user>");
		List<String> errors = new LinkedList<String>();

		// the SMTP transport sends the alerts of that group
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		for (int i = 0; i < classes.length(); i++) {
			if ("SMTP".equals(classes.getString(i, "id"))) {
				classes.setLookup(i, "alertgroup", "PINsafeUsers");
			}
		}
		PinsafeTransportManager.getInstance().reloadConfiguration(general, errors, null);
		assertEquals("SMTP", PinsafeTransportManager.getInstance().getAlertID("PINsafeUsers"));

		PINsafeUser user = ModeManager.getMode().getUser("lockeduser");
		assertNotNull(user, "lockeduser synced");
		try {
			assertTrue(user.setAttribute("email", "lockeduser@example.test"));
		} finally {
			user.close();
		}

		user = ModeManager.getMode().getUser("lockeduser");
		try {
			MessageDispatcher.sendAccountLocked(user);
		} finally {
			user.close();
		}

		assertTrue(greenMail.waitForIncomingEmail(30000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("lockeduser@example.test", mail.getAllRecipients()[0].toString());
		assertEquals("Swivel Account Locked", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).startsWith("Your Swivel account has been locked."), GreenMailUtil.getBody(mail));
	}
}
