package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.peer.PeerManager;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.database.ConnectionPoolManager;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * The storage side of the server (TestServer) plus what the XML APIs and the single-channel
 * servlets use, in Startup's order: the transport manager, third parties, peers, agents (the default "local" agent,
 * 127.0.0.1 / "secret", made a repository so AdminXML can create users in it), the job scheduler
 * and the single-channel store. Once per JVM. The glyph caches the single-channel store writes beside
 * fonts.xml are removed again when the JVM ends, as they were not there before.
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
		// A fresh configuration selects the read-only shipping database: use the internal one
		if (!"Internal".equals(DatabaseManager.getDatabaseName()))
		{
			List<String> errors = new LinkedList<String>();
			ConfigurationStore.getSection("database").getGroup("general").getChoice("database").setValue("Internal");
			DatabaseManager.getInstance().loadDatabases(errors);
			ConnectionPoolManager.getInstance().initialisePool(true, errors);
			ModeManager.getInstance().loadModes(null, errors);
			if (!"Internal".equals(DatabaseManager.getDatabaseName()))
				throw new IllegalStateException("no internal database: " + errors);
		}
		PinsafeTransportManager.getInstance();
		ThirdPartyManager.getInstance().loadThirdParties();
		PeerManager.getInstance().loadPeers(false);
		AgentManager.getInstance().enableRepository("local");
		AgentManager.getInstance().loadAgents();
		// Jobs are scheduled (which sets the session lifetime) on a scheduler that is never started
		MockServletContext context = new MockServletContext();
		context.setAttribute("org.quartz.impl.StdSchedulerFactory.KEY", new StdSchedulerFactory());
		JobScheduler.getInstance().scheduleJobs(context);
		String glyphs = PathStore.getPath(PathStore.Paths.GlyphCache);
		for (File f : new File[] { new File(glyphs), new File(SingleChannelStore.getInstance().appendToFileName(glyphs, SingleChannelStore.sightImpairedSuffix)) })
		{
			if (!f.exists())
				f.deleteOnExit();
		}
		if (!SingleChannelStore.getInstance().bootstrap())
			throw new IllegalStateException("single channel store did not start");
		Config.setPinsafeValid(true);
		started = true;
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
