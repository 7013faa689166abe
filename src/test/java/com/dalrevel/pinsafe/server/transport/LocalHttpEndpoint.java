package com.dalrevel.pinsafe.server.transport;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * An HTTP endpoint (HTTPS when given an SSL context) on 127.0.0.1 that keeps each request body and
 * answers with a set reply.
 */
final class LocalHttpEndpoint implements AutoCloseable {

	static final class Request {
		final String contentType;
		final String soapAction;
		final String body;

		Request(String contentType, String soapAction, String body) {
			this.contentType = contentType;
			this.soapAction = soapAction;
			this.body = body;
		}

		Map<String, String> form() throws IOException {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return fields;
		}
	}

	private final HttpServer server;
	private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	private volatile String reply = "OK";
	private volatile String replyType = "text/plain";

	LocalHttpEndpoint() throws IOException {
		this(null);
	}

	LocalHttpEndpoint(SSLContext ssl) throws IOException {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		server = ssl == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
		if (ssl != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			requests.add(new Request(exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestHeaders().getFirst("SOAPAction"), body.toString(StandardCharsets.UTF_8)));
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", replyType);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void reply(String contentType, String text) {
		replyType = contentType;
		reply = text;
	}

	Request take() throws InterruptedException {
		return requests.poll(10, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
