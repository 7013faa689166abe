package com.dalrevel.pinsafe.peer;

import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;
import com.dalrevel.pinsafe.utility.XmlServlet;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Handles incoming XML requests relating to other SPM peers.
 * 
 *
 */
public class PeerXML extends XmlServlet
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PeerXML.class);
	
    public static final String PEER_ERROR_XML = "PEER_ERROR_XML";
	public static final String PEER_ERROR_GENERAL = "PEER_ERROR_GENERAL";
	public static final String PEER_ERROR_UNAUTHORIZED = "PEER_ERROR_UNAUTHORIZED";	
	public static final String PEER_ERROR_ACTION_TYPE = "PEER_ERROR_ACTION_TYPE";

	/**
	 * This version is sent in every response, pass or fail.
	 */
	private static final String PEER_VERSION = "1.0";
	
	/**
	 * Returns a peer XML failure response indicating that the requests action could not be performed.
	 * 
	 * @param error - the error to report, or null for none.
	 * @return an XML failure response.
	 */
	private String failXML(String error)
	{
		logger.debugEntering(error);
		Element element = new Element("PeerResponse")
			.addContent(new Element("Version", PEER_VERSION))
			.addContent(new Element("Result", "FAIL"));
		
		//	Add an error if supplied by the failure. Don't add a node if
		//	there is nothing to say.
		if ((error != null) && (error.length() > 0))
		{
			// The error is an error key constant, not a phrase. Only the log uses the translated
			// phrase.
			element.addContent(new Element("Error", XmlEncoder.encode(error)));
		}
		
		String result = element.toXML("1.0", "UTF-8");
		logger.debugLeaving(result);
		return result;
	}
	
	/**
	 * Processes a peer request for user information. Returns a set of all known
	 * users on our system.
	 * 
	 * @param parser - the parsed peer request.
	 * @param sensitivity - the case sensitivity advertised with the user list.
	 * @return an XML string containing the user list handled by this server.
	 */
	private String getUsers(PeerRequestParser parser, boolean sensitivity)
	{
		logger.debugEntering(parser);
		// The sensitivity is sent as "true" or "false", which is what the response parser reads.
		Element users = new Element("Users", new String[][] {{"casesensitive", "" + sensitivity}});
		
		//	If not initialized, we return now.
		if (ModeManager.getMode() != null)
		{
			String server = parser.getServer();
			RepositoryServer peerServer = null;
			if ((server == null) || (server.length() == 0))
			{
				//	Assume default server.
				peerServer = RepositoryManager.getInstance().getDefaultServer();
			}
			else
			{
				//	Attempt to find the relevant server.
				peerServer = RepositoryManager.getInstance().getServer(server);
			}
			
			//	Export current users.
			Set<String> unknown = ModeManager.getMode().getUsers(peerServer == null ? 0 : peerServer.getServerID());
			// A null user set throws here, and processRequest reports it as PEER_ERROR_GENERAL.
			for (String user : unknown)
			{
				users.addContent(new Element("User", XmlEncoder.encode(user)));
			}
		}
		
		// The users element goes into the response as already-built XML text.
		String xml = passXML(users.toString());
		logger.debugLeaving(xml);
		return xml;
	}

	/**
	 * Returns a peer XML pass response containing the supplied content.
	 * 
	 * @param content - the XML content to include, or null for none.
	 * @return an XML containing the supplied content.
	 */
	private String passXML(String content)
	{
		logger.debugEntering(content);
		Element element = new Element("PeerResponse")
			.addContent(new Element("Version", PEER_VERSION))
			.addContent(new Element("Result", "PASS"));

		if (content != null)
		{
			element.addContent(content);
		}		
		
		String result = element.toXML("1.0", "UTF-8");
		logger.debugLeaving(result);
		return result;
	}
	
	/**
	 * Standard processing of the incoming HTTP request.
	 * 
	 * @param request - the incoming request.
	 * @param response - the outgoing response.
	 * @throws ServletException if a servlet error occurs.
	 * @throws IOException if a IO failure occurs.
	 */
	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.debugEntering(request, response);
		
		String result = null;
		PeerRequestParser peerParser = new PeerRequestParser();
		// Parse incoming peer request
		try
		{
			// Any failure here, including an empty body, is reported as PEER_ERROR_XML. Failures
			// after a successful parse are reported as PEER_ERROR_GENERAL.
			peerParser.parse(getRequestXML(request));

			// Identify incoming peer by remote address and secret.
			try
			{
				// Both the sender's address and the secret must match a loaded peer. The right
				// secret from another address is rejected.
				String peerName = PeerManager.getPeerName(request.getRemoteAddr(), peerParser.getSecret());
				if (peerName == null)
				{
					result = failXML(PEER_ERROR_UNAUTHORIZED);
					logger.warn("LOG_PEER_XML_ERROR", LanguageStore.getPhrase(PEER_ERROR_UNAUTHORIZED));
				}
				else
				{
					//	Associate peer name with all log entries for this session.
					NDC.push(peerName);
					
					// Process peer request actions
					String action = peerParser.getAction();
					// A request without an action element has an empty action, which falls through
					// to PEER_ERROR_ACTION_TYPE.
					if (action.equalsIgnoreCase("getusers"))
					{
						//	Return all users managed by this server.
						
						//	We use database case sensitivity because that determines how the users we
						//	export are represented.
						result = getUsers(peerParser, DatabaseManager.getDatabase().isCaseSensitive());
					}
					else if (action.equalsIgnoreCase("setusers"))
					{
						//	We are being told about another server that manages a set of
						//	users.
						result = setUsers(peerName, peerParser);
					}
					else
					{
						result = failXML(PEER_ERROR_ACTION_TYPE);
						logger.warn("LOG_PEER_XML_ERROR", LanguageStore.getPhrase(PEER_ERROR_ACTION_TYPE));
					}
				}
			}
			catch (Exception e)
			{
				result = failXML(PEER_ERROR_GENERAL);
				logger.warn("LOG_PEER_XML_ERROR", e);
			}
		}
		catch (Exception e)
		{
			result = failXML(PEER_ERROR_XML);
			logger.warn("LOG_PEER_XML_ERROR", LanguageStore.getPhrase(PEER_ERROR_XML));	
		}
		
		//	Write the response.
		writeResponseXML(response, result);
				
		logger.debugLeaving();
	}

	/**
	 * Processes an request from a peer to set users managed by that peer. 
	 * 
	 * @param server - the server peer for which user information is given.
	 * @param parser - the parsed peer request.
	 * @return an XML response indicating success or a failure.
	 */
	private String setUsers(String server, PeerRequestParser parser)
	{
		String response;
		
		logger.debugEntering(parser);
		
		//	Update the peer with its users.
		HashSet<String> users = parser.getUsers();
		// The peer name comes from authentication, not from the request, so a peer can only set
		// its own users.
		if (PeerManager.setPeerUsers(server, parser.getSensitivity(), users))
		{
			response = passXML(null);
		}
		else
		{
			// A null error means the failure response carries no Error element.
			response = failXML(null);
		}
		
		logger.debugLeaving(response);	
		return response;
	}	
}
