package com.dalrevel.pinsafe.changepin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.agent.AgentXML;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.SCImage;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The change-PIN page changing a user's PIN through the agent XML API of a server on 127.0.0.1,
 * with the shipped changepin.properties pointed at that server.
 */
class ChangePinControllerTest
{
	@TempDir
	static Path webapp;

	private static HttpServer server;
	private static ChangePinController controller;

	@BeforeAll
	static void start() throws Exception
	{
		AgentTestServer.start();
		AgentTestServer.addUser("pageuser", "1234", UserRight.SINGLE);

		// AgentXML served over HTTP, as the page's AgentXmlRequest posts to it
		AgentXML agentXml = new AgentXML();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pinsafe/AgentXML", exchange -> {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pinsafe/AgentXML");
			request.setRemoteAddr("127.0.0.1");
			try (InputStream in = exchange.getRequestBody())
			{
				request.setContent(in.readAllBytes());
			}
			MockHttpServletResponse response = new MockHttpServletResponse();
			try
			{
				agentXml.service(request, response);
			}
			catch (Exception x)
			{
				throw new java.io.IOException(x);
			}
			byte[] body = response.getContentAsByteArray();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();

		Properties page = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/conf/changepin.properties"))
		{
			page.load(in);
		}
		page.setProperty("pinsafeUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pinsafe");
		Files.createDirectories(webapp.resolve("WEB-INF/conf"));
		try (FileOutputStream out = new FileOutputStream(webapp.resolve("WEB-INF/conf/changepin.properties").toFile()))
		{
			page.store(out, null);
		}
		controller = new ChangePinController();
		controller.init(new MockServletConfig(new MockServletContext("file:" + webapp, new FileSystemResourceLoader())));
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
		ModeManager.getMode().removeUser("pageuser");
	}

	private static MockHttpServletRequest post(String... parameters) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/changepin");
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		controller.service(request, response);
		assertEquals("changepin.jsp", response.getForwardedUrl());
		return request;
	}

	private static String otc(String securityString, String pin)
	{
		StringBuilder otc = new StringBuilder();
		for (char digit : pin.toCharArray())
			otc.append(securityString.charAt(digit == '0' ? 9 : digit - '1'));
		return otc.toString();
	}

	@Test
	void thePageStartsASessionAndChangesThePin() throws Exception
	{
		MockHttpServletRequest started = post("inpUsername", "pageuser", "inpStartSession", "Start session");
		assertNull(started.getAttribute("outErrors"));
		assertEquals("Username", started.getAttribute("parUsername"));
		String sessionId = (String) started.getAttribute("outSessionId");
		// the page shows the image of the session
		AgentTestServer.get(new SCImage(), Map.of("sessionid", sessionId));
		String securityString = ((AuthenticationSession) SessionQueue.getSessionById(sessionId)).getSecurityString();

		MockHttpServletRequest missing = post("inpUsername", "pageuser", "inpOtc", "", "inpNewOtc", otc(securityString, "8642"),
				"inpNewOtcConf", otc(securityString, "8642"), "inpChangePin", "Change PIN");
		assertEquals(Arrays.asList("Please enter the one-time code of the current PIN."), missing.getAttribute("outErrors"));
		MockHttpServletRequest mismatched = post("inpUsername", "pageuser", "inpOtc", otc(securityString, "1234"),
				"inpNewOtc", otc(securityString, "8642"), "inpNewOtcConf", otc(securityString, "1357"), "inpChangePin", "Change PIN");
		assertEquals(Arrays.asList("The new PIN and its confirmation do not match."), mismatched.getAttribute("outErrors"));

		MockHttpServletRequest changed = post("inpUsername", "pageuser", "inpOtc", otc(securityString, "1234"),
				"inpNewOtc", otc(securityString, "8642"), "inpNewOtcConf", otc(securityString, "8642"), "inpChangePin", "Change PIN");
		assertNull(changed.getAttribute("outErrors"));
		PINsafeUser user = ModeManager.getMode().getUser("pageuser");
		try
		{
			assertEquals("8642", user.getCredentials().b());
		}
		finally
		{
			user.close();
		}
	}
}
