package com.dalrevel.pinsafe.server.peer;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The peer sync job pushing this server's users over HTTP to a peer's PeerXML servlet, which then
 * knows them as handled by the sending peer. The peer is this same server, answering on 127.0.0.1.
 */
class PeerXMLTest {

	private static HttpServer peerServer;

	@BeforeAll
	static void start() throws Exception {
		AgentTestServer.start();
		final PeerXML peerXml = new PeerXML();
		peerServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peerServer.createContext("/pinsafe/PeerXML", exchange -> {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pinsafe/PeerXML");
			request.setRemoteAddr(exchange.getRemoteAddress().getAddress().getHostAddress());
			request.setContentType(exchange.getRequestHeaders().getFirst("Content-Type"));
			request.setContent(exchange.getRequestBody().readAllBytes());
			MockHttpServletResponse response = new MockHttpServletResponse();
			try {
				peerXml.service(request, response);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			byte[] body = response.getContentAsByteArray();
			exchange.sendResponseHeaders(response.getStatus(), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		peerServer.start();
	}

	@AfterAll
	static void stop() {
		peerServer.stop(0);
	}

	@Test
	void usersPushedThroughPeerXmlAreHandledByTheSendingPeer() throws Exception {
		// a user of this server's XML repository
		TestServer.syncXmlUsers("peertest", "<user><username>peeruser</username><groups><group>PINsafeUsers</group></groups></user>");

		ConfigurationList peers = ConfigurationStore.getSection("server").registerGroup("peers").getList("peers");
		int row = peers.length();
		peers.setString(row, "name", "twin");
		peers.setString(row, "host", "127.0.0.1");
		peers.setLong(row, "httpport", peerServer.getAddress().getPort());
		peers.setEncrypted(row, "secret", "peersecret");

		PeerManager.getInstance().loadPeers(false);
		assertNull(PeerManager.getUserPeer("peeruser"));

		new PeerSyncJob().execute(null);
		Peer peer = PeerManager.getUserPeer("peeruser");
		assertNotNull(peer, "peeruser is handled by the peer");
		assertEquals("twin", peer.getName());
		assertNull(PeerManager.getUserPeer("nosuchuser"));
	}
}
