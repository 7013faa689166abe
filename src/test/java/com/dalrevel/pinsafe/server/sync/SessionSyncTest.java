package com.dalrevel.pinsafe.server.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.AuthenticationSessionImpl;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Session sync: an updated session goes to the sync peer's SyncXML servlet, which puts it into its
 * session queue. The peer is this server, behind an HTTP endpoint on 127.0.0.1 that hands each
 * request to SyncXML.
 */
class SessionSyncTest
{
	private static HttpServer peer;

	private static int requests;

	@BeforeAll
	static void start() throws Exception
	{
		// with the jobs scheduled, which sets the session lifetime
		AgentTestServer.start();
		peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/pinsafe/SyncXML", exchange -> {
			requests++;
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pinsafe/SyncXML");
			request.setRemoteAddr("127.0.0.1");
			request.setContent(exchange.getRequestBody().readAllBytes());
			MockHttpServletResponse response = new MockHttpServletResponse();
			try
			{
				new SyncXML().service(request, response);
			}
			catch (javax.servlet.ServletException x)
			{
				throw new java.io.IOException(x);
			}
			byte[] body = response.getContentAsString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		peer.start();
	}

	@AfterAll
	static void stop()
	{
		peer.stop(0);
	}

	@Test
	void updatedSessionReachesThePeersQueue()
	{
		ConfigurationGroup sync = ConfigurationStore.getSection("appliance").getGroup("appliancesync");
		sync.setString("SyncHost", "127.0.0.1");
		sync.setString("SyncPort", String.valueOf(peer.getAddress().getPort()));
		sync.setEncrypted("Syncsecret", "syncsecret");
		sync.setBoolean("SyncSessions", true);
		TestServer.apply(sync);

		AuthenticationSessionImpl session = new AuthenticationSessionImpl("rosa", "s1");
		session.setSecurityString("1357924680");
		SessionQueue.updateSession(session);

		assertEquals(1, requests);
		Session received = SessionQueue.getSessionByUsername("rosa");
		assertTrue(received instanceof AuthenticationSession, String.valueOf(received));
		assertEquals("1357924680", ((AuthenticationSession) received).getSecurityString());
	}
}
