package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * The storage side of the server (TestServer) plus what the XML APIs and the single-channel
 * servlets use, in Startup's order: third parties, peers, agents (the default "local" agent,
 * 127.0.0.1 / "secret", made a repository so AdminXML can create users in it), the job
 * scheduler and the single-channel store. Once per JVM.
 */
public final class AgentTestServer
{
	public static final String SECRET = "secret";

	private static boolean started;

	private AgentTestServer()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		TestServer.start();
		ThirdPartyManager.getInstance().loadThirdParties();
		PeerManager.getInstance().loadPeers(false);
		AgentManager.getInstance().enableRepository("local");
		AgentManager.getInstance().loadAgents();
		// Jobs are scheduled (which sets the session lifetime) on a scheduler that is never started
		MockServletContext context = new MockServletContext();
		context.setAttribute("org.quartz.impl.StdSchedulerFactory.KEY", new StdSchedulerFactory());
		JobScheduler.getInstance().scheduleJobs(context);
		if (!SingleChannelStore.getInstance().bootstrap())
			throw new IllegalStateException("single channel store did not start");
		Config.setPinsafeValid(true);
		started = true;
	}

	/** Adds a user of the repository "local" with that PIN and those rights. */
	public static void addUser(String username, String pin, UserRight... rights)
	{
		PINsafeUser user = ModeManager.getMode().addUser(username, username, DatabaseManager.getDatabase().getServerID("local"), "local");
		if (user == null)
			throw new IllegalStateException("user " + username + " not created");
		try
		{
			user.setCredentials("", pin);
			user.setRights(EnumSet.copyOf(Arrays.asList(rights)));
		}
		finally
		{
			user.close();
		}
	}

	/** POSTs the URL-encoded XML as an agent on 127.0.0.1 does and returns the response body. */
	public static String post(HttpServlet servlet, String xml) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setRemoteAddr("127.0.0.1");
		request.setContentType("application/x-www-form-urlencoded");
		request.setContent(java.net.URLEncoder.encode(xml, "UTF-8").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	/** GETs the servlet with the given parameters from 127.0.0.1. */
	public static MockHttpServletResponse get(HttpServlet servlet, Map<String, String> parameters) throws IOException, javax.servlet.ServletException
	{
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setRemoteAddr("127.0.0.1");
		request.setParameters(parameters);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/** The text of the first element of that name in the XML, or null. */
	public static String element(String xml, String name)
	{
		int start = xml.indexOf("<" + name + ">");
		if (start < 0)
			return null;
		start += name.length() + 2;
		return xml.substring(start, xml.indexOf("</" + name + ">", start));
	}
}
