/*
 * Renders pages by running XML through XSLT stylesheets and gives subclasses shared request
 * helpers. displayXml finds the stylesheet file by a path key and keeps compiled Transformers in a
 * static cache shared by every subclass. Before applying the caller's own parameters, it sets
 * common ones: context path, file URIs, role flags and server name. Subclasses call
 * clearTransformerCache after configuration changes so the next render compiles the stylesheets
 * again. The other helpers read admin and help-desk names from the session, pick single-valued
 * form parameters, resolve a writable repository and take a user name from the request URI.
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.config.PathStore;
import com.dalrevel.pinsafe.config.ServerStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.user.ReadWriteRepository;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Base class for interface ServletS that use the interface XML to define the UI.
 */
public class InterfaceServlet extends HttpServlet {

	/**
	 * Resolved once when the class loads, so the server section must already hold a language
	 * group; the current language is read from it on every render.
	 */
	private static ConfigurationGroup languageGroup = ConfigurationStore.getSection("server").getGroup("language");
	/**
	 * Keyed by the path key passed as xslt, not by the file path, and shared across all subclasses
	 * and request threads.
	 */
	private static Hashtable<String, Transformer> transformerCache = new Hashtable<String, Transformer>();
	private final static PINsafeLogger logger;

	static {
		// Declare Log4j logging category
		logger = PINsafeLogger.getLogger(InterfaceServlet.class);
	}

	//================================================
	// Protected helper methods
	//================================================
	protected void clearTransformerCache() {
		transformerCache.clear();
	}

	protected void displayXml(HttpServletRequest req, HttpServletResponse resp, String xslt, Source source, Hashtable<String, Object> parameters, String error) {
		PrintWriter writer = null;
		logger.debugEntering(resp, xslt, source, parameters);

		// Tell the browser we're sending HTML using UTF-8 encoding.
		resp.setContentType("text/html; charset=UTF-8");

        resp.setHeader("Cache-Control", "no-store");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Expires","0");

		// Send the results to the response
		try {
			writer = resp.getWriter();
			// Load the required XSLT stylesheet
			Transformer transformer;
			if (transformerCache.containsKey(xslt)) {
				transformer = transformerCache.get(xslt);
			} else {
				StreamSource xsltSource = new StreamSource(new File(PathStore.getPath(xslt)));
				transformer = TransformerFactory.newInstance().newTransformer(xsltSource);
				transformerCache.put(xslt, transformer);
			}

			// A Transformer is not safe for concurrent use, so each render holds its lock.
			// clearParameters drops values left by the previous render, such as errorString.
			synchronized (transformer) {
			transformer.clearParameters();


			// Pass parameters which could not be set using <XSL:param/> to the transformer
			transformer.setParameter("contextPath", req.getContextPath());
			transformer.setParameter("languageFile", fileURI(LanguageStore.getLanguageFilename()));
			transformer.setParameter("configFile", fileURI(PathStore.getPath("ConfigFile")));
			transformer.setParameter("interfaceFile", fileURI(PathStore.getPath("InterfaceFile")));
			transformer.setParameter("admin", getAdmin (req) != null ? "true" : "false");
			transformer.setParameter("helpDesk", getHelpDesk(req) != null ? "true" : "false");

			if (error != null) {
				transformer.setParameter("errorString", error);
			}

			// For example, language "en" selects help.en.xml in the directory given by
			// LanguagePath.
			transformer.setParameter("helpFile", fileURI(PathStore.getPath("LanguagePath") + "help." + languageGroup.getString("language") + ".xml"));

			transformer.setParameter("servername", ServerStore.getName());

			// Pass any parameters defined in <XSL:param/> to the transformer
			if (parameters != null) {
				// Caller parameters are set last, so on a name clash they override the common ones
				// above.
				for (String parameter : parameters.keySet()) {
					transformer.setParameter(parameter, parameters.get(parameter));
				}
			}

			// Apply XSLT transform to generate HTML
			transformer.transform(source, new StreamResult(writer));
			}
        } catch (Exception e) {
			// On any failure the exception message and stack trace are written into the response
			// page itself.
			if (writer != null) {
				writer.write (e.getMessage());
				e.printStackTrace (writer);
			}
        } finally {
			if (writer != null) {
				writer.close();
			}
        }

        logger.debugLeaving();
	}

	protected void displayXml(HttpServletRequest req, HttpServletResponse resp, String xslt, String xml, Hashtable<String, Object> parameters, String error) {
		logger.debugEntering(req, resp, xslt, xml, parameters);

		// Wraps XML text as a source for the Source overload above.
		Source src = new StreamSource(new StringReader(xml));
		displayXml(req, resp, xslt, src, parameters, error);

        logger.debugLeaving();
	}

	protected String fileURI(String filename) throws URISyntaxException {
		String result = "";
		logger.debugEntering(filename);

		// Convert Windows paths to URI form
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			filename = "/" + filename.replace('\\', '/');
		}

		URI randomUri = new URI ("file", "", filename, null);
		result = randomUri.toString();

		logger.debugLeaving(result);
		return result;
	}

	protected String getAdmin(HttpServletRequest req) {
		String admin = null;
		logger.debugEntering(req);

		// getSession(false) never creates a session, so a request without one returns null.
		HttpSession session = req.getSession(false);
		if (session != null) {
			admin = (String) session.getAttribute("SwivelAdmin");
		}

		logger.debugLeaving(admin);
		return admin;
	}

	protected String getHelpDesk(HttpServletRequest req) {
		String helpDesk = null;
		logger.debugEntering(req);

		HttpSession session = req.getSession(false);

		if (session != null) {
			helpDesk = (String) session.getAttribute("SwivelHelpDesk");

			// An admin with no help-desk attribute also counts as help desk.
			if (helpDesk == null) {
				helpDesk = (String) session.getAttribute("SwivelAdmin");
			}
		}

		logger.debugLeaving(helpDesk);
		return helpDesk;
	}

	protected String getParameter(Map map, String name) {
		String value = null;
		logger.debugEntering(map, name);

		String[] values = (String[]) map.get(name);
		// Returns null unless the name has exactly one value.
		if (values != null && values.length == 1) {
			value = values[0];
		}

		logger.debugLeaving(value);
		return value;
	}

	protected ReadWriteRepository getRepositoryAdmin(String username, String serverName) {
		ReadWriteRepository result = null;
		logger.debugEntering();

		// Returns null unless the current mode has a repository and the chosen server's repository
		// is writable. An empty or null server name selects the server returned for that user.
		if (ModeManager.getMode().hasRepository()) {
			RepositoryServer server = null;
			RepositoryManager repositoryManager = RepositoryManager.getInstance();

			// Check if we have a server name
			if (serverName == null || serverName.equals("")) {
				server = repositoryManager.getServerForUser(username);
			} else {
				server = repositoryManager.getServer(serverName);
			}

			if (server != null) {
				ReadOnlyRepository repository = server.getRepository();
				if (repository instanceof ReadWriteRepository) {
					result = (ReadWriteRepository) repository;
				}
			}
		}

        logger.debugLeaving(result);
		return result;
	}

	protected String getUsername(HttpServletRequest req) {
		String username = null;
		logger.debugEntering(req);

		try {
			// With context path "/app" and URI "/app/edit/user%201" this gives "edit/user%201",
			// whose second segment decodes to "user 1". Fewer than two segments, or any exception,
			// gives null.
			String uri = req.getRequestURI().substring(req.getContextPath().length() + 1);

			if (uri != null) {
				String[] pathInfos = uri.split("/");
				if (pathInfos.length >= 2) {
					username = URLDecoder.decode(pathInfos[1], "UTF-8");
				}
			}
		} catch (Exception ex) {
			username = null;
		}

		logger.debugLeaving(username);
		return username;
	}

	//================================================
	// HTTP event methods
	//================================================
	@Override
	public void init(ServletConfig config) throws ServletException {
		logger.debugEntering(config);
		super.init(config);

		logger.debugLeaving();
	}
}
