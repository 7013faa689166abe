package com.dalrevel.pinsafe.server.rest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The password check against an agent server, here a stand-in on 127.0.0.1 that answers with the
 * result it is given.
 */
class ClientXmlTest
{
	private static HttpServer server;
	private static final AtomicReference<String> answer = new AtomicReference<String>();
	private static final AtomicReference<String> received = new AtomicReference<String>();

	@BeforeAll
	static void start() throws Exception
	{
		AgentTestServer.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody())
			{
				received.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
	}

	private static boolean check() throws Exception
	{
		ClientWrapper client = new ClientWrapper("http://127.0.0.1:" + server.getAddress().getPort() + "/", false);
		try
		{
			return ClientXml.getInstance().checkPassword("alice", "pw1", "agentsecret", "local", client);
		}
		finally
		{
			client.close();
		}
	}

	@Test
	void anEmptyResultPassesAndAnyOtherRefuses() throws Exception
	{
		answer.set("<AdminResponse><CheckPassword><User name=\"alice\"><Result></Result></User></CheckPassword></AdminResponse>");
		assertTrue(check());
		assertTrue(received.get().contains("<AdminRequest secret=\"agentsecret\"><CheckPassword><User name=\"alice\"><Password>pw1</Password></User></CheckPassword></AdminRequest>"),
				received.get());

		answer.set("<AdminResponse><CheckPassword><User name=\"alice\"><Result>FAIL</Result></User></CheckPassword></AdminResponse>");
		assertFalse(check());

		answer.set("<ParseError><Result>FAIL</Result><Error>AGENT_ERROR_UNAUTHORIZED</Error></ParseError>");
		assertFalse(check());
	}
}
