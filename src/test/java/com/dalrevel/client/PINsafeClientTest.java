package com.dalrevel.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * PINsafeClient with its default context against a local endpoint on 127.0.0.1 mapped at
 * /pinsafe, as the server is: a ping, then on the same client a session is started and its id
 * read from the second response.
 */
class PINsafeClientTest {

	@Test
	void pingThenStartSessionOnTheDefaultContext() throws Exception {
		final List<String> received = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pinsafe", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			received.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			byte[] bytes = "<SASResponse><Result>PASS</Result><SessionID>s1</SessionID></SASResponse>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		try {
			Properties props = new Properties();
			props.setProperty("server", "127.0.0.1");
			props.setProperty("port", String.valueOf(server.getAddress().getPort()));
			props.setProperty("secret", "secret");
			PINsafeClient client = new PINsafeClient(props);
			assertEquals("pass", client.ping(), client.getError());
			assertEquals("s1", client.startSession("ann"), client.getError());
			assertEquals("/pinsafe/AgentXML <?xml version=\"1.0\" ?><SASRequest><Version>3.1</Version>"
					+ "<Action>sessionstart</Action><Username>ann</Username><Secret>secret</Secret></SASRequest>", received.get(1));
		} finally {
			server.stop(0);
		}
	}
}
