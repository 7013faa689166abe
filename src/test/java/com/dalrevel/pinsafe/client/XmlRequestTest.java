package com.dalrevel.pinsafe.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.client.admin.HelpdeskRequest;
import com.dalrevel.pinsafe.client.admin.PINsafeUser;
import com.dalrevel.pinsafe.client.admin.PINsafeUserPolicy;
import com.dalrevel.pinsafe.client.agent.AgentXmlRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The agent and admin client requests POSTed to a local endpoint on 127.0.0.1 that records the
 * decoded XML documents and answers with a canned server response.
 */
class XmlRequestTest {

	private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private HttpServer server;
	private String base;
	private final List<String> received = new ArrayList<String>();
	private volatile String answer;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pinsafe", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			received.add(exchange.getRequestURI().getPath() + " "
					+ URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/pinsafe";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void agentRequestsStartFromAFreshHeaderAndReadTheResult() {
		AgentXmlRequest r = new AgentXmlRequest(base, "secret");
		answer = "<SASResponse><Version>3.6</Version><Result>PASS</Result><SessionID>s1</SessionID></SASResponse>";
		r.startSession("ann");
		assertTrue(r.send());
		assertTrue(r.actionSucceeded());
		assertEquals("s1", r.getSessionId());

		answer = "<SASResponse><Version>3.6</Version><Result>FAIL</Result><Error>AGENT_ERROR_NO_USER</Error></SASResponse>";
		r.resetCode("bob");
		assertTrue(r.send());
		assertFalse(r.actionSucceeded());
		assertEquals("AGENT_ERROR_NO_USER", r.getAgentError());

		assertEquals("/pinsafe/AgentXML " + PROLOG + "<SASRequest><Version>3.6</Version><Secret>secret</Secret>"
				+ "<Action>SessionStart</Action><Username>ann</Username></SASRequest>", received.get(0));
		assertEquals("/pinsafe/AgentXML " + PROLOG + "<SASRequest><Version>3.6</Version><Secret>secret</Secret>"
				+ "<Action>ResetCode</Action><Username>bob</Username></SASRequest>", received.get(1));
	}

	@Test
	void helpdeskPolicyUpdateNamesThePolicyTheServerReads() {
		HelpdeskRequest r = new HelpdeskRequest(base, "secret");
		PINsafeUser ann = new PINsafeUser("ann");
		ann.attach(PINsafeUserPolicy.inactive);
		ann.detach(PINsafeUserPolicy.locked);
		r.updateUserGivenRepository(ann, "local");
		answer = "<AdminResponse><Result>PASS</Result></AdminResponse>";
		assertTrue(r.send());
		assertEquals(answer, r.getResponse());
		assertEquals("/pinsafe/AdminXML " + PROLOG + "<HelpdeskRequest secret=\"secret\" version=\"3.97\">"
				+ "<Update repository=\"local\"><User name=\"ann\"><Policy inactive=\"true\" locked=\"false\"></Policy></User>"
				+ "</Update></HelpdeskRequest>", received.get(0));
	}
}
