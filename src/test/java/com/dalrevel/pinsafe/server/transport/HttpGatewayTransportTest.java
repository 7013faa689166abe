package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.message.GenericMessage;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP gateway transports (Esendex, Goyya, BT SMS, Mobillion) sending to a local endpoint and reading its reply.
 */
class HttpGatewayTransportTest {

	@TempDir
	static Path home;

	private static LocalHttpEndpoint gateway;

	@BeforeAll
	static void start() throws Exception {
		TransportTestSetup.freshConfiguration(home);
		gateway = new LocalHttpEndpoint();
	}

	@AfterAll
	static void stop() {
		gateway.close();
	}

	private static EsendexTransport esendex(String id) {
		EsendexTransport transport = new EsendexTransport(id);
		transport.configGroup.setString("esxurl", gateway.url("/secure/messenger/formpost/SendSMS.aspx"));
		transport.configGroup.setString("esxusername", "swivel");
		transport.configGroup.setString("esxacct", "EX0001");
		return transport;
	}

	@Test
	void postsTheConfiguredFields() throws Exception {
		gateway.reply("text/plain", "Result=OK");
		GenericMessage message = new GenericMessage("alice", "+44 (7700) 900123");
		message.setMessageText("Hello %NAME");

		assertTrue(esendex("esendex").sendMessage(message));

		LocalHttpEndpoint.Request request = gateway.take();
		assertEquals("application/x-www-form-urlencoded", request.contentType);
		Map<String, String> form = request.form();
		assertEquals("swivel", form.get("username"));
		assertEquals("EX0001", form.get("account"));
		assertEquals("447700900123", form.get("recipient"));
		assertEquals("1", form.get("plaintext"));
		assertEquals("Hello alice", form.get("body"));
	}

	@Test
	void aReplyWithoutOkIsAFailure() throws Exception {
		gateway.reply("text/plain", "Result=Error&Message=Bad account");
		GenericMessage message = new GenericMessage("bob", "07700900456");
		message.setMessageText("text");

		assertFalse(esendex("esendexfail").sendMessage(message));
		assertNotNull(gateway.take());
	}

	@Test
	void oneTimeCodesGoOutUnderTheCodesHeader() throws Exception {
		gateway.reply("text/plain", "Result=OK");

		assertTrue(esendex("esendexcodes").sendMessage(new OneTimeCodesMessage("carol", "447700900789", new String[] { "1234", "5678" }, 3)));

		String body = gateway.take().form().get("body");
		assertTrue(body.startsWith("Swivel One Time Code Message 3\r\n1234 - 00"), body);
	}

	@Test
	void aUkMobileNumberGoesOnRouteSevenWhenRouteEightIsSet() throws Exception {
		gateway.reply("text/plain", "x\n0|ok|1");
		ITaggTransport itagg = new ITaggTransport("itagg");
		itagg.configGroup.getChoice("protocol").setValue("http");
		itagg.configGroup.setString("url", gateway.url("/smsg/sms.mes").substring("http://".length()));
		itagg.configGroup.getChoice("route").setValue("8");
		GenericMessage message = new GenericMessage("fred", "07700900123");
		message.setMessageText("text");

		assertTrue(itagg.sendMessage(message));
		Map<String, String> form = gateway.take().form();
		assertEquals("7700900123", form.get("to"));
		assertEquals("7", form.get("route"));
	}

	@Test
	void aGetGatewayThatAnswersReportsTheMessageSent() throws Exception {
		gateway.reply("text/plain", "OK");
		GoyyaTransport goyya = new GoyyaTransport("goyya");
		goyya.configGroup.setString("url", gateway.url("/sms/sendsms.asp"));
		goyya.configGroup.setEncrypted("password", "s3cret");
		GenericMessage message = new GenericMessage("dave", "447700900321");
		message.setMessageText("text");

		assertTrue(goyya.sendMessage(message));
		assertNotNull(gateway.take());
	}

	@Test
	void aOneDigitCallingCodeIsSplitOffAlone() throws Exception {
		gateway.reply("text/xml", "<RESULT status=\"ok\"></RESULT>");
		MobillionTransport mobillion = new MobillionTransport("mobillion");
		mobillion.configGroup.setString("URL", gateway.url("/XMLSMS/MT/xmlmt.msp"));
		GenericMessage message = new GenericMessage("gina", "+1 212 555 0100");
		message.setMessageText("text");

		assertTrue(mobillion.sendMessage(message));
		String body = gateway.take().body;
		assertTrue(body.contains("<COUNTRYCODE>+1</COUNTRYCODE>"), body);
		assertTrue(body.contains("<MSISDN>02125550100</MSISDN>"), body);
	}

	@Test
	void aReturnedStatusOtherThanOneIsAFailure() throws Exception {
		gateway.reply("text/xml", "<return><status>0</status></return>");
		BTSMSTransport2 bt = new BTSMSTransport2("btsms2");
		bt.configGroup.setString("bturl", gateway.url("/ws/SmsWS.asmx/SendSMS"));
		bt.configGroup.setEncrypted("btpasswd", "s3cret");
		GenericMessage message = new GenericMessage("erin", "447700900654");
		message.setMessageText("text");

		assertFalse(bt.sendMessage(message));
		assertNotNull(gateway.take());
	}
}
