package com.dalrevel.pinsafe.server.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;


import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Audit mails: a user created by the user sync job is reported to the audit address through the
 * SMTP server (GreenMail on 127.0.0.1).
 */
class AuditLoggerTest
{
	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception
	{
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		TestServer.start();
	}

	@AfterAll
	static void stop()
	{
		greenMail.stop();
	}

	@Test
	void createdUserIsMailedToTheAuditAddress() throws Exception
	{
		ConfigurationGroup server = ConfigurationStore.getSection("server").getGroup("smtp");
		server.setString("host", "127.0.0.1");
		server.setLong("port", greenMail.getSmtp().getPort());
		ConfigurationGroup logging = ConfigurationStore.getSection("logging").getGroup("smtp");
		logging.setBoolean("sendaudit", true);
		logging.setString("toaudit", "audit@example.com");
		logging.setString("from", "pinsafe@example.com");
		logging.setString("messagecreate", "$username was created~by the user sync");
		TestServer.apply(logging);

		TestServer.syncXmlUsers("audittest", "<user><username>gina</username><groups><group>PINsafeUsers</group></groups></user>");

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("audit@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("PINsafe Account Created", mail.getSubject());
		assertEquals("gina was created\r\nby the user sync", GreenMailUtil.getBody(mail).trim());
	}
}
