package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.message.GenericMessage;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A SOAP gateway transport (Sirocco) posting its envelope to a local endpoint and reading the reply.
 */
class SoapTransportTest {

	private static final String NS = "http://i3g.com/Sirocco20";

	@TempDir
	static Path home;

	private static LocalHttpEndpoint gateway;

	private static SiroccoTransport sirocco;

	@BeforeAll
	static void start() throws Exception {
		TransportTestSetup.freshConfiguration(home);
		gateway = new LocalHttpEndpoint();
		sirocco = new SiroccoTransport("sirocco");
		sirocco.configGroup.setString("url", gateway.url("/services/Sirocco20"));
		sirocco.configGroup.setString("principal", "swivel");
		sirocco.configGroup.setEncrypted("credential", "s3cret");
		sirocco.configGroup.setString("serviceNumber", "7001");
		sirocco.reloadConfiguration(sirocco.configGroup, null, null);
	}

	@AfterAll
	static void stop() {
		gateway.close();
	}

	private static String reply(String item) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:submitMTTextResponse xmlns:ns=\"" + NS + "\"><ns:submitMTTextReturn>" + item
				+ "</ns:submitMTTextReturn></ns:submitMTTextResponse></soapenv:Body></soapenv:Envelope>";
	}

	private static GenericMessage message(String text) {
		GenericMessage message = new GenericMessage("alice", "447700900123");
		message.setMessageText(text);
		return message;
	}

	@Test
	void postsTheEnvelopeAndReadsAcceptance() throws Exception {
		gateway.reply("text/xml", reply("<ns:item error=\"false\"/>"));

		assertTrue(sirocco.sendMessage(message("Your code is 1234")));

		LocalHttpEndpoint.Request request = gateway.take();
		assertTrue(request.contentType.startsWith("text/xml"));
		assertEquals(NS + "/submitMTText", request.soapAction);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request.body)));
		Element action = (Element) envelope.getElementsByTagNameNS(NS, "submitMTText").item(0);
		assertNotNull(action, request.body);
		assertEquals("swivel", action.getElementsByTagNameNS(NS, "principal").item(0).getTextContent());
		assertEquals("s3cret", action.getElementsByTagNameNS(NS, "credential").item(0).getTextContent());
		assertEquals("7001", action.getElementsByTagNameNS(NS, "serviceNumber").item(0).getTextContent());
		assertEquals("447700900123", action.getElementsByTagNameNS(NS, "mobile").item(0).getTextContent());
		assertEquals("Your code is 1234", action.getElementsByTagNameNS(NS, "message").item(0).getTextContent());
	}

	private static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	@Test
	void ubisCodeZeroIsASuccess() throws Exception {
		gateway.reply("text/xml", envelope("<w:sendInternationalSmsResponse xmlns:w=\"http://wsutil.xas.xframe.usi.it\">"
				+ "<w:sendInternationalSmsReturn><d:code xmlns:d=\"http://data.bfutil.xas.xframe.usi.it\">0</d:code>"
				+ "</w:sendInternationalSmsReturn></w:sendInternationalSmsResponse>"));
		UBISTransport ubis = new UBISTransport("ubis");
		ubis.configGroup.setString("url", gateway.url("/ubis"));
		ubis.reloadConfiguration(ubis.configGroup, null, null);

		assertTrue(ubis.sendMessage(message("Your code is 1234")));
		assertNotNull(gateway.take());
	}

	@Test
	void vodafonePtSendReplyWithReturnZeroIsASuccess() throws Exception {
		gateway.reply("text/xml", envelope("<sms:sendShortMessageResponse xmlns:sms=\"http://smswebservices.vodafone.pt/SmsBroadcast\">"
				+ "<return>0</return></sms:sendShortMessageResponse>"));
		VodafonePTSMSTransport vodafone = new VodafonePTSMSTransport("vodafonept");
		vodafone.configGroup.setString("url", gateway.url("/vodafonept"));
		vodafone.reloadConfiguration(vodafone.configGroup, null, null);

		assertTrue(vodafone.sendMessage(message("Your code is 1234")));
		assertNotNull(gateway.take());
	}

	@Test
	void envioIgnoringCertificateErrorsAcceptsASelfSignedGateway() throws Exception {
		Path store = home.resolve("gateway.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		try (LocalHttpEndpoint https = new LocalHttpEndpoint(ssl)) {
			https.reply("text/xml", envelope("<tns:envioSmsResponse xmlns:tns=\"http://www.gms.es/\">"
					+ "<resultado>50000</resultado></tns:envioSmsResponse>"));
			EnvioSMSTransport envio = new EnvioSMSTransport("envio");
			envio.configGroup.setString("url", https.url("/envio"));
			envio.configGroup.setBoolean("ignorecerterrors", true);
			envio.reloadConfiguration(envio.configGroup, null, null);

			assertTrue(envio.sendMessage(message("Your code is 1234")));
			assertNotNull(https.take());
		}
	}

	@Test
	void anItemMarkedInErrorIsAFailure() throws Exception {
		gateway.reply("text/xml", reply("<ns:item error=\"true\" errorMessage=\"Unknown service\"/>"));
		assertFalse(sirocco.sendMessage(message("x")));
		gateway.take();
	}

	@Test
	void anUnreadableReplyIsAFailure() throws Exception {
		gateway.reply("text/html", "<html><body>Service unavailable");
		assertFalse(sirocco.sendMessage(message("x")));
		gateway.take();
	}
}
