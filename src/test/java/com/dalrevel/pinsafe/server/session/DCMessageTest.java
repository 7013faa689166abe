package com.dalrevel.pinsafe.server.session;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An on-demand dual channel request starting a session and queuing its security string through
 * the user's string transport (SMTP) to a mail server on 127.0.0.1.
 */
class DCMessageTest {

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
	void anOnDemandRequestMailsTheSessionsSecurityString() throws Exception {
		// a user of the group PINsafeUsers, synced from an XML repository
		TestServer.syncXmlUsers("dctest", "<user><username>dcuser</username>"
				+ "<groups><group>PINsafeUsers</group></groups></user>");
		List<String> errors = new LinkedList<String>();

		// the SMTP transport sends the strings of that group
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		for (int i = 0; i < classes.length(); i++) {
			if ("SMTP".equals(classes.getString(i, "id"))) {
				classes.setLookup(i, "group", "PINsafeUsers");
			}
		}
		PinsafeTransportManager.getInstance().reloadConfiguration(general, errors, null);

		PINsafeUser user = ModeManager.getMode().getUser("dcuser");
		assertNotNull(user, "dcuser synced");
		try {
			assertTrue(user.setAttribute("email", "dcuser@example.test"));
		} finally {
			user.close();
		}

		ConfigurationStore.getSection("server").getGroup("dualchannel").setBoolean("ondemand", true);
		AgentTestServer.get(new DCMessage(), Map.of("username", "dcuser"));

		AuthenticationSession session = (AuthenticationSession) SessionQueue.getSessionByUsername("dcuser");
		assertNotNull(session, "session started");
		assertEquals(AuthenticationChannel.DUAL, session.getDeliveryChannel());
		assertTrue(greenMail.waitForIncomingEmail(30000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("dcuser@example.test", mail.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body.contains(session.getSecurityString()), body);
	}

	@Test
	void aWrongPasswordStillLeavesTheStringForTheRightOne() throws Exception {
		TestServer.syncXmlUsers("dcptest", "<user><username>dcpuser</username>"
				+ "<groups><group>PINsafeUsers</group></groups></user>");
		ConfigurationGroup general = ConfigurationStore.getSection("transport").registerGroup("general");
		ConfigurationList classes = general.getList("classes");
		for (int i = 0; i < classes.length(); i++) {
			if ("SMTP".equals(classes.getString(i, "id"))) {
				classes.setLookup(i, "group", "PINsafeUsers");
			}
		}
		PinsafeTransportManager.getInstance().reloadConfiguration(general, new LinkedList<String>(), null);
		PINsafeUser user = ModeManager.getMode().getUser("dcpuser");
		try {
			assertTrue(user.setAttribute("email", "dcpuser@example.test"));
		} finally {
			user.close();
		}
		ConfigurationStore.getSection("server").getGroup("dualchannel").setBoolean("ondemand", true);
		AuthenticationSession session = LocalAuth.authForUser("dcpuser").sessionStart("127.0.0.1", null);
		int mails = greenMail.getReceivedMessages().length;

		// the user mistypes the password, then sends the right one (empty: the repository has none)
		postDCPMessage(session.getSessionID(), "wrong");
		postDCPMessage(session.getSessionID(), "");

		assertTrue(greenMail.waitForIncomingEmail(30000, mails + 1));
		MimeMessage mail = greenMail.getReceivedMessages()[mails];
		assertEquals("dcpuser@example.test", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains(session.getSecurityString()));
	}

	private static void postDCPMessage(String sessionID, String password) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setRemoteAddr("127.0.0.1");
		request.setParameters(Map.of("sessionid", sessionID, "password", password));
		new DCPMessage().service(request, new MockHttpServletResponse());
	}
}
