/*
 * Servlet that, for a getToken command, starts an authentication session for the named user and
 * streams back a serialized Pin fetched from a card repository server. init reads the repository
 * address from the servlet context and loads a username-to-card-ID table from tento.properties on
 * the classpath. writeLocal looks up the user's card ID, takes the security string from the
 * session or generates a new one, and asks the repository client for the Pin. An up command
 * instead prints the HTTP session ID as text. GET and POST share processRequest, and each tags log
 * output with the client address through log4j's NDC.
 */
package com.dalrevel.pinsafe.server.tento;

import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.NDC;
import org.calvitor.rclient.Client;

import tokens.Pin;

public class TentoImage extends HttpServlet
{

	private static final String tentoUsernameParam = "UserName";

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(TentoImage.class);
	
	/**
	 * Static, so it is shared by every instance of the servlet, and each init call replaces it.
	 * Keys are usernames and values are card IDs.
	 */
	private static Properties cardDatabase;

	private String CSERVER = "";

	protected void doGet(HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		request.setCharacterEncoding( "UTF8" );

		NDC.push(request.getRemoteAddr());
		
		try
		{
			processRequest( request, response );
		}
		finally
		{
			// Clearing in finally removes the pushed address even when processing throws, so a
			// reused thread starts its next request with no leftover context.
			NDC.clear();
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		request.setCharacterEncoding( "UTF8" );

		NDC.push(request.getRemoteAddr());
		
		try
		{
			processRequest( request, response );
		}
		finally
		{
			NDC.clear();
		}
	}

	public void init () 
	{
		ServletContext context = getServletContext();
		CSERVER = context.getInitParameter("cardrepository");

		InputStream propstrm = null;

		cardDatabase  = new Properties();

		try
		{
			propstrm = this.getClass().getClassLoader().getResourceAsStream( "tento.properties" );

			cardDatabase.load(propstrm) ;

		}
		catch ( IOException e )
		{
			// Fall back to a single demo card
			cardDatabase.put("demo1", "ZZ3HAOWRE906" );
		}
		finally
		{
			IOUtils.closeQuietly( propstrm );
		}

	}


	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
	 * @throws IOException 
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected void processRequest( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		response.setContentType( "text/html;charset=UTF-8" );

		PrintWriter outT = null;

		HttpSession session = request.getSession();
		
		if ( "getToken".equals( request.getParameter( "command" ) ) )
		{
			if ( request.getParameter( tentoUsernameParam ) != null )
			{

				String username = request.getParameter( tentoUsernameParam );

				LocalAuth auth;

				if ( username != null )
				{
					auth = LocalAuth.authForUser( username );

					// A null auth is logged with the disabled-request phrase, and a Pin response
					// is still written.
					if ( auth != null )
					{
						// Start a new authentication session

						AuthenticationSession s = auth.sessionStart( request.getRemoteAddr(), null );

						// When the session could not be started, a Pin is still written, built
						// from a newly generated security string instead of the session's string.
						if ( s != null )
						{
							LOGGER.info( "LOG_SESSION_START_PASS", username );

						writeLocal(request, response, username, s);
						}
						else
						{
							LOGGER.info ("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase(auth.getError()));
						writeLocal(request, response, username, null);
						}
					} 
					else
					{
						LOGGER.info ("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase ("LOG_USERNAME_SC_REQUEST_DISABLED"));
					writeLocal(request, response, username, null);
					}
				}
				else
				{
					boolean allowUsername = true;
							
							if (allowUsername)
							{
						LOGGER.info ("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase ("AGENT_ERROR_NO_USER_DATA"));
							}
							else
							{
						LOGGER.info ("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase ("LOG_USERNAME_SC_REQUEST_DISABLED"));
					}

					writeLocal(request, response, username, null);
				}
			}
		}
		else if ( "up".equals( request.getParameter( "command" ) ) )
		{
			String msg = "";
			msg = session.getId();
			outT = response.getWriter();
			outT.println( msg );
		}
	}

	private void writeLocal(HttpServletRequest request, HttpServletResponse response, String username, AuthenticationSession sesh)
	{
		ObjectOutputStream outO = null;

		String cardID;

		// Users with no entry fall back to the same fixed card ID that init uses for its demo
		// entry.
		if ( cardDatabase.get( username ) != null )
		{
			cardID = cardDatabase.get( username ).toString();
		}
		else
		{

			cardID = "ZZ3HAOWRE906";
		}


		String securityString;

		if ( sesh != null )
		{
			securityString = sesh.getSecurityString();
			// The delivery channel is set before the session is written back to SessionQueue, so
			// the stored copy records it.
			sesh.setDeliveryChannel(AuthenticationChannel.SINGLE);
			SessionQueue.updateSession(sesh);
		}
		else
		{	    
			// With no session, a new security string comes from Config.getSsg, which is passed
			// whether Utility reports the user as pinless.
			boolean pinless = Utility.isPinless(username);
			securityString = Config.getSsg().create(pinless);
		}

		Pin pinmx = new Pin();

		Client comms = new Client();

		pinmx = comms.getPin( CSERVER, cardID, securityString );

		try
		{

			// The fetched Pin is returned only when its status is 1. Any other status sends a
			// newly constructed Pin instead.
			if ( pinmx.getStatus() == 1 )
			{
				outO = new ObjectOutputStream( response.getOutputStream() );
				outO.writeObject( pinmx );
				outO.flush();
			}
			else
			{
				Pin pinmx_Blank = new Pin();
				outO = new ObjectOutputStream( response.getOutputStream() );
				outO.writeObject( pinmx_Blank );
				outO.flush();
			}

		}		
		catch ( IOException e )
		{
			// Write failures are only printed and not rethrown, so the client may receive a
			// partial response.
			e.printStackTrace();
		}

	}
}
