package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.message.GenericMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMTP transport delivering a user's security strings to a mail server on 127.0.0.1.
 */
class SmtpTransportTest {

	@TempDir
	static Path home;

	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception {
		TransportTestSetup.freshConfiguration(home);
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		TransportTestSetup.smtpServer(greenMail.getSmtp().getPort());
	}

	@AfterAll
	static void stop() {
		greenMail.stop();
	}

	@Test
	void securityStringsArriveAtTheMailServer() throws Exception {
		SmtpTransport transport = new SmtpTransport("smtptest");

		assertTrue(transport.sendMessage(new SecurityStringsMessage("alice", "alice@example.test",
				new String[] { "1234567890", "0987654321" }, 3)));

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("alice@example.test", mail.getAllRecipients()[0].toString());
		assertEquals("PINsafe Security String Message 3", mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body.contains("1234567890 - 00"), body);
		assertTrue(body.contains("0987654321 - 01"), body);
	}

	@Test
	void anUnreachableServerFailsTheSend() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		SmtpTransport transport = new SmtpTransport("smtpdown");
		TransportTestSetup.smtpServer(closedPort);
		try {
			assertFalse(transport.sendMessage(new SecurityStringsMessage("bob", "bob@example.test", new String[] { "12345" }, 1)));
		} finally {
			TransportTestSetup.smtpServer(greenMail.getSmtp().getPort());
		}
	}

	@Test
	void nhsMailOnItsDefaultStartTlsSettingsReachesAServerThatGreetsInPlain() throws Exception {
		greenMail.setUser("swivel@example.test", "swivel@example.test", "pw");
		NHSMailTransport transport = new NHSMailTransport("nhsmail");
		transport.configGroup.setString("t_smtp_server", "127.0.0.1");
		transport.configGroup.setLong("t_smtp_port", greenMail.getSmtp().getPort());
		transport.configGroup.setString("t_smtp_unsername", "swivel@example.test");
		transport.configGroup.setEncrypted("t_smtp_password", "pw");
		GenericMessage message = new GenericMessage("dave", "447700900123");
		message.setMessageText("Your code is 1234");
		try {
			assertTrue(transport.sendMessage(message));
			assertEquals(1, greenMail.getReceivedMessagesForDomain("sms.nhs.net").length);
		} finally {
			greenMail.purgeEmailFromAllMailboxes();
		}
	}

	@Test
	void anEmptyBodySuppressesTheAlert() {
		SmtpTransport transport = new SmtpTransport("smtpquiet");
		PinChangeRequiredAlert alert = new PinChangeRequiredAlert("carol", "carol@example.test");
		assertTrue(transport.needToSendMessage(alert));

		transport.configGroup.setString("pinchangerequiredbdy", "");
		assertFalse(transport.needToSendMessage(alert));
	}
}
