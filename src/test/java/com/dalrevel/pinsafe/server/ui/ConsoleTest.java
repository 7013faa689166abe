package com.dalrevel.pinsafe.server.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.session.SCText;
import com.dalrevel.pinsafe.server.session.TCImageCall;
import com.dalrevel.pinsafe.server.user.TestServer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.ee.servlet.QuartzInitializerListener;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.util.HtmlUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts the web application as web.xml does (Quartz listener, root Spring context, the
 * DispatcherServlet's context, the console filter) on a copy of the web content and a temporary
 * Swivel home (through user.home), then drives the console pages through the real controllers,
 * servlets and templates. A fresh home uses the shipping database: user admin, PIN 1234.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleTest
{
	private static final String CONTEXT = "/pinsafe";

	private Path home;
	private MockServletContext servletContext;
	private QuartzInitializerListener quartz;
	private XmlWebApplicationContext root;
	private XmlWebApplicationContext web;
	private MockMvc mvc;
	private MockHttpSession session;

	@BeforeAll
	void start() throws Exception
	{
		home = Files.createTempDirectory("swivel-console");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".swivel/conf"));
		Path webapp = home.resolve("webapp");
		FileSystemUtils.copyRecursively(Paths.get("src/main/webapp"), webapp);
		servletContext = new MockServletContext("file:" + webapp.toAbsolutePath(), new FileSystemResourceLoader());
		servletContext.setContextPath(CONTEXT);
		quartz = new QuartzInitializerListener();
		quartz.contextInitialized(new ServletContextEvent(servletContext));
		root = new XmlWebApplicationContext();
		root.setServletContext(servletContext);
		root.setConfigLocation("/WEB-INF/applicationContext.xml");
		root.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		web = new XmlWebApplicationContext();
		web.setParent(root);
		web.setServletContext(servletContext);
		web.setConfigLocation("/WEB-INF/pinsafe-servlet.xml");
		web.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(web)
			.addFilter(new DelegatingFilterProxy("adminConsoleFilter", root), "/login", "/status", "/users", "/error")
			.build();
		session = new MockHttpSession(servletContext);
	}

	@AfterAll
	void stop()
	{
		if (root.isActive())
			closeContexts();
	}

	private void closeContexts()
	{
		web.close();
		root.close();
		quartz.contextDestroyed(new ServletContextEvent(servletContext));
	}

	private MockHttpServletRequestBuilder console(MockHttpServletRequestBuilder builder)
	{
		return builder.contextPath(CONTEXT).session(session).with(r -> { r.setRemoteAddr("127.0.0.1"); return r; });
	}

	private MvcResult perform(MockHttpServletRequestBuilder builder) throws Exception
	{
		return mvc.perform(console(builder)).andReturn();
	}

	/** Calls a plain servlet of web.xml as the container would, at uri with that servlet path. */
	private MockHttpServletResponse call(HttpServlet servlet, String method, String servletPath, String pathInfo, String... parameters) throws Exception
	{
		servlet.init(new MockServletConfig(servletContext));
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, CONTEXT + servletPath + (pathInfo == null ? "" : pathInfo));
		request.setContextPath(CONTEXT);
		request.setServletPath(servletPath);
		request.setPathInfo(pathInfo);
		request.setRemoteAddr("127.0.0.1");
		request.setSession(session);
		for (int i = 0; i + 1 < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private static String body(MvcResult result) throws Exception
	{
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/** Starts a session for admin, reads its string from SCText and logs in with PIN 1234. */
	private MvcResult login() throws Exception
	{
		String page = body(perform(post(CONTEXT + "/login").param("action", "sessionstart").param("username", "admin")));
		Matcher m = Pattern.compile("name=\"sessionid\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(m.find(), page);
		String sessionId = m.group(1);
		String text = call(new SCText(), "GET", "/SCText", null, "sessionid", sessionId).getContentAsString();
		String securityString = text.split("\n")[1];
		return perform(post(CONTEXT + "/login").param("action", "login").param("username", "admin").param("password", "")
			.param("otc", securityString.substring(0, 4)).param("sessionid", sessionId));
	}

	@Test
	@Order(1)
	void startupReachesValidOnAFreshHome() throws Exception
	{
		assertTrue(Config.isPinsafeValid());
		Path conf = home.resolve(".swivel/conf/config.xml");
		assertTrue(Files.exists(conf));
		assertTrue(new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).contains("<section name=\"server\">"));
	}

	@Test
	@Order(1)
	void oneTouchImageForTheShippingAdmin() throws Exception
	{
		// inbound verification is off by default, so only a dummy image, drawn for no user, comes back
		MockHttpServletResponse image = call(new TCImageCall(), "GET", "/TCImageCall", null, "username", "admin");
		assertEquals(200, image.getStatus());
		assertEquals("image/jpeg", image.getContentType());
	}

	@Test
	@Order(2)
	void loginPageAndLoginWithTheShippingAdmin() throws Exception
	{
		MvcResult page = perform(get(CONTEXT + "/login"));
		assertEquals(200, page.getResponse().getStatus());
		assertTrue(body(page).contains("name=\"otc\""), body(page));
		assertTrue(body(page).contains("Administration Console Login"));

		// not logged in: the console sends the browser to the context root
		MvcResult status = perform(get(CONTEXT + "/status"));
		assertEquals(CONTEXT, status.getResponse().getRedirectedUrl());

		MvcResult login = login();
		assertEquals(CONTEXT + "/status", login.getResponse().getRedirectedUrl());
		assertEquals("admin", session.getAttribute("SwivelAdmin"));
	}

	@Test
	@Order(3)
	void eulaThenStatusPage() throws Exception
	{
		assertEquals(CONTEXT + "/eula", perform(get(CONTEXT + "/status")).getResponse().getRedirectedUrl());
		assertTrue(call(new EULA(), "GET", "/eula", null).getContentAsString().contains("name=\"accept\""));
		MockHttpServletResponse accepted = call(new EULA(), "POST", "/eula", null, "accept", "Accept");
		assertEquals(CONTEXT + "/status", accepted.getRedirectedUrl());

		String status = body(perform(get(CONTEXT + "/status")));
		assertTrue(status.contains("Logged in as"), status);
		assertTrue(status.contains("<td>Shipping</td>"), status);
		assertTrue(status.contains("href=\"/pinsafe/config/server/smtp\""), status);
	}

	@Test
	@Order(4)
	void userListAndUserPages() throws Exception
	{
		String users = body(perform(get(CONTEXT + "/users").param("repository_server", "*")));
		assertTrue(users.contains("<td>admin</td>"), users);
		assertTrue(users.contains("href=\"/pinsafe/history/admin\""), users);
		assertTrue(users.contains("name=\"admin.lock\""), users);

		String history = call(new UserHistory(), "GET", "/history", "/admin").getContentAsString();
		assertTrue(history.contains("<h2>admin</h2>"), history);
		assertTrue(history.contains("value=\"USER_LOGIN\" selected"), history);
		String strings = call(new UserStrings(), "GET", "/strings", "/admin").getContentAsString();
		assertTrue(strings.contains("name=\"show\""), strings);
	}

	@Test
	@Order(5)
	void configurationEditorChangesAndDownloadsConfigXml() throws Exception
	{
		String page = call(new ConfigurationEditor(), "GET", "/config", "/server/smtp").getContentAsString();
		assertTrue(page.contains("name=\"string.host\" value=\"localhost\""), page);

		String changed = call(new ConfigurationEditor(), "POST", "/config", "/server/smtp", "string.host", "mail.example.test", "apply", "Apply").getContentAsString();
		assertTrue(changed.contains("name=\"string.host\" value=\"mail.example.test\""), changed);
		String saved = new String(Files.readAllBytes(home.resolve(".swivel/conf/config.xml")), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<value>mail.example.test</value>"));

		MockHttpServletResponse download = call(new ConfigurationEditor(), "GET", "/config", null, "download", "");
		assertEquals("attachment; filename=\"config.xml\"", download.getHeader("Content-Disposition"));
		assertTrue(download.getContentAsString().contains("<value>mail.example.test</value>"));
	}

	@Test
	@Order(6)
	void oathTokenPages() throws Exception
	{
		String tokens = call(new OathTokenList(), "GET", "/config/oath/oathtokens", null).getContentAsString();
		assertTrue(tokens.contains("name=\"new-command\""), tokens);
		assertEquals(CONTEXT + "/editoath", call(new OathTokenList(), "POST", "/config/oath/oathtokens", null, "new-command", "New").getRedirectedUrl());
		String edit = call(new OathTokenEdit(), "GET", "/editoath", null).getContentAsString();
		assertTrue(edit.contains("name=\"oath_edit_serialid\""), edit);
		String users = call(new OathUserList(), "GET", "/config/oath/oathusers", null).getContentAsString();
		assertTrue(users.contains("<h1>OATH Users</h1>"), users);
	}

	@Test
	@Order(7)
	void groupRightsAndFixUsersPages() throws Exception
	{
		String rights = call(new GroupRights(), "GET", "/grouprights", null).getContentAsString();
		assertTrue(rights.contains("name=\"management-type\""), rights);
		String fix = call(new FixUsers(), "GET", "/fixusers", null).getContentAsString();
		assertTrue(fix.contains("name=\"repository_server\""), fix);
	}

	@Test
	@Order(8)
	void errorPageRendersWhileTheServerIsNotValid() throws Exception
	{
		Config.setPinsafeValid(false);
		try
		{
			assertEquals(CONTEXT + "/error", perform(get(CONTEXT + "/status")).getResponse().getRedirectedUrl());
			MvcResult error = perform(get(CONTEXT + "/error"));
			assertNull(error.getResponse().getRedirectedUrl());
			assertTrue(body(error).contains("The server has not started correctly"), body(error));
		}
		finally
		{
			Config.setPinsafeValid(true);
		}
	}

	@Test
	@Order(9)
	void pagesRenderUnderParallelRequests() throws Exception
	{
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try
		{
			List<Future<String>> pages = new ArrayList<Future<String>>();
			for (int i = 0; i < 32; i++)
			{
				pages.add(pool.submit(new Callable<String>()
				{
					public String call() throws Exception
					{
						return body(mvc.perform(get(CONTEXT + "/login").contextPath(CONTEXT).with(r -> { r.setRemoteAddr("127.0.0.1"); return r; })).andReturn());
					}
				}));
			}
			for (Future<String> page : pages)
				assertTrue(page.get().contains("name=\"otc\""));
		}
		finally
		{
			pool.shutdown();
		}
	}

	/** The button that posts the entry shown as text, unescaped as a browser would send it. */
	private static String button(String page, String name, String text)
	{
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\">" + Pattern.quote(text) + "<").matcher(page);
		assertTrue(m.find(), page);
		return HtmlUtils.htmlUnescape(m.group(1));
	}

	@Test
	@Order(10)
	void ldapBrowserSelectsTheDirectoryGroupOfAConsoleGroup() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=lucy,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lucy", "cn: lucy", "sn: lucy");
		directory.add("dn: cn=Staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Staff", "member: uid=lucy,dc=example,dc=com");
		directory.startListening();
		try
		{
			// the repository is added and set up on the configuration pages
			call(new ConfigurationEditor(), "POST", "/config", "/repository/servers", "string.servers.0.name", "ldaprepo", "choice.servers.0.type", "Simple LDAP", "apply", "Apply");
			call(new ConfigurationEditor(), "POST", "/config", "/repository/ldaprepo", "string.server", "127.0.0.1", "long.port", String.valueOf(directory.getListenPort()),
				"string.administrator", "cn=admin,dc=example,dc=com", "encrypted.password", "secret", "string.basedn", "dc=example,dc=com", "choice.sslOptions", "OFF", "apply", "Apply");

			assertNotNull(call(new LDAPViewer(), "GET", "/browse", null, "repos", "ldaprepo", "reason", "group", "group", "PINsafeUsers").getRedirectedUrl());
			String top = call(new LDAPViewer(), "GET", "/browse", null).getContentAsString();
			String groups = call(new LDAPViewer(), "POST", "/browse", null, "path", button(top, "path", "groups")).getContentAsString();
			String staff = call(new LDAPViewer(), "POST", "/browse", null, "path", button(groups, "path", "Staff")).getContentAsString();
			assertTrue(staff.contains("uid=lucy,dc=example,dc=com</button> lucy"), staff);
			// a display count of 0 with a start past the members pages back to them
			String paged = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> call(new LDAPViewer(), "POST", "/browse", null, "displaycount", "0", "start", "5").getContentAsString());
			assertTrue(paged.contains("uid=lucy,dc=example,dc=com</button> lucy"), paged);

			MockHttpServletResponse selected = call(new LDAPViewer(), "POST", "/browse", null, "select", "Select");
			assertEquals(CONTEXT + "/config/repository/groups", selected.getRedirectedUrl());
			String saved = new String(Files.readAllBytes(home.resolve(".swivel/conf/config.xml")), StandardCharsets.UTF_8);
			assertTrue(saved.contains("<value>cn=Staff,ou=groups"), saved);
		}
		finally
		{
			directory.shutDown(true);
		}
	}

	@Test
	@Order(11)
	void applyWithoutErrorShowsNoErrorBox() throws Exception
	{
		String page = call(new ConfigurationEditor(), "POST", "/config", "/transport/general", "apply", "Apply").getContentAsString();
		assertTrue(page.contains("<h2>transport &gt; general</h2>"), page);
		assertFalse(page.contains("class=\"error\""), page);
	}

	@Test
	@Order(12)
	void addUserWithoutUsernameShowsThePhrase() throws Exception
	{
		call(new ConfigurationEditor(), "POST", "/config", "/mode/general", "choice.mode", "Synchronized", "apply", "Apply");
		call(new ConfigurationEditor(), "POST", "/config", "/repository/servers", "string.servers.1.name", "xmlrepo", "choice.servers.1.type", "XML", "apply", "Apply");
		String page = call(new UserEdit(), "POST", "/edit", null, "repository_server", "xmlrepo", "username", "", "edit-ok", "OK").getContentAsString();
		assertTrue(page.contains("<li>Xml edit no username</li>"), page);
	}

	@Test
	@Order(13)
	void usersSearchBySurnameFindsTheRepositoryUser() throws Exception
	{
		call(new ConfigurationEditor(), "POST", "/config", "/database/general", "choice.database", "Internal", "apply", "Apply");
		call(new ConfigurationEditor(), "POST", "/config", "/mode/general", "choice.mode", "Synchronized", "apply", "Apply");
		Files.createDirectories(home.resolve(".swivel/data"));
		TestServer.syncXmlUsers("surnametest", "<user><username>carl</username><last-name>Carlsson</last-name><groups><group>PINsafeUsers</group></groups></user>");
		// familyname (the fifth attribute) is this repository's last-name, read by the next synchronise
		call(new ConfigurationEditor(), "POST", "/config", "/repository/attributes", "map.attributes.4.attribute$surnametest", "last-name", "apply", "Apply");
		perform(post(CONTEXT + "/users").param("repository_server", "surnametest").param("synchronise", "Synchronise"));
		String users = body(perform(post(CONTEXT + "/users").param("repository_server", "surnametest").param("searchField", "surname").param("search", "carl")));
		// back to the shipping database, whose admin the logout below looks for
		call(new ConfigurationEditor(), "POST", "/config", "/database/general", "choice.database", "Shipping", "apply", "Apply");
		assertTrue(users.contains("href=\"/pinsafe/edit/carl\""), users);
	}

	@Test
	@Order(14)
	void consoleRefusesOtherAddresses() throws Exception
	{
		MvcResult refused = mvc.perform(get(CONTEXT + "/status").contextPath(CONTEXT).session(session).with(r -> { r.setRemoteAddr("192.0.2.7"); return r; })).andReturn();
		assertFalse(body(refused).contains("Status"));
		assertNull(refused.getResponse().getRedirectedUrl());
	}

	@Test
	@Order(15)
	void logoutEndsTheSession() throws Exception
	{
		String page = call(new AdminLogout(), "GET", "/logout", null).getContentAsString();
		assertTrue(page.contains("You have been logged out"), page);
		assertTrue(page.contains("<a href=\"/pinsafe/login\">Log in again</a>"), page);
		assertNull(session.getAttribute("SwivelAdmin"));
		assertEquals(CONTEXT, perform(get(CONTEXT + "/users")).getResponse().getRedirectedUrl());
	}

	@Test
	@Order(16)
	void closingTheContextRunsStartupDestroy() throws Exception
	{
		closeContexts();
		Path log = home.resolve(".swivel/logs/pinsafe.log");
		assertNotNull(log);
		assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("Shutdown complete"));
	}
}
