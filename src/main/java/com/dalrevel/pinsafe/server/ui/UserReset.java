/*
 * Admin or helpdesk page for resetting a user's PIN or password, with the credential type taken
 * from the request path. A GET checks that the user exists and can be administered, then renders a
 * small XML document naming the user and credential through the reset template. A POST validates
 * the submitted pair of values and stores the new credential while keeping the other half of the
 * stored pair. It then records the activity and, if the alerts setting asks for it, sends the new
 * credentials to the user. On validation failure it re-renders the page with a localised error.
 * The helpdesk policy decides whether non-admin staff may use the page.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public class UserReset extends InterfaceServlet
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserReset.class);

	/**
	 * Configuration groups registered once at class load: alert transport settings, plus the
	 * password and PIN policies read on each POST.
	 */
	private static ConfigurationGroup alertsGroup = ConfigurationStore.getSection("transport").registerGroup("alerts");
	private static ConfigurationGroup passwordGroup = ConfigurationStore.getSection("policy").registerGroup("password");
	private static ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");

	private boolean canResetUser(HttpServletRequest request, PINsafeUser userData, List<String> errors)
	{
		boolean canAdminister = canAdministerUser(request, userData);

		if (!canAdminister)
		{
			errors.add(LanguageStore.getPhrase("CANNOT_ADMINISTER_USER", userData.getUsername()));
		}

		return canAdminister;
	}

	/**
	 * Deleted users go back to the list with USER_DELETED. When the rendered page carried errors,
	 * the transformer cache is cleared afterwards.
	 */
	private void displayReset(HttpServletRequest request, HttpServletResponse response, PINsafeUser userdata, String credential, List<String> errors) throws IOException
	{
	  if (userdata.getPolicyFlag(PolicyFlag.DELETED))
	  {
	    errors.add(LanguageStore.getPhrase("USER_DELETED", userdata.getUsername()));
			redirectToUserList(request, response, errors);
			return;
	  }

	  String xml = resetXml(userdata.getUsername(), credential);
		displayXml(request, response, PathStore.Paths.UserResetTemplateFile, xml, null, errors);

		if (errors != null && errors.size() > 0)
		{
			clearTransformerCache();
		}
	}

	protected void executeGet(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
	{
		String username = getUsername(request);
		PINsafeUser user = ModeManager.getMode().getUser(username);
		List<String> errors = new LinkedList<String>();

		if (user == null)
		{
			errors.add(LanguageStore.getPhrase("USER_NOT_FOUND", username));
			redirectToUserList(request, response, errors);
			return;
		}

		try
		{
			if (!canResetUser(request, user, errors))
			{
				redirectToUserList(request, response, errors);
				return;
			}
			else
			{
				displayReset(request, response, user, getCredential(request), errors);
			}
		}
		finally
		{
			user.close();
		}
	}

	protected void executePost(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
	{
		List<String> errors = new LinkedList<String>();
		String username = getUsername(request);
		String credential = getCredential(request);

		String userList = (String) request.getSession().getAttribute("UserList");

		// A null credential, such as from a path with fewer than three segments, is treated like
		// cancel.
		if (request.getParameter("cancel") != null || username == null || credential == null)
		{
		  response.sendRedirect(userList);
		  NDC.clear();
		}
		else
		{
		  PINsafeUser userData = null;

		  try
		  {
  			userData = ModeManager.getMode().getUser(username);

  			if (userData == null)
  			{
  				errors.add(LanguageStore.getPhrase("USER_NOT_FOUND", username));
          redirectToUserList(request, response, errors);
          NDC.clear();
  				return;
  			}

  			// When permission fails, the reset page is re-rendered with the CANNOT_ADMINISTER_USER
  			// error rather than redirecting, and the attempt is logged as a warning.
  			if (!canResetUser(request, userData, errors))
  			{
  				displayReset(request, response, userData, credential, errors);
  				logger.warn("LOG_NON_ADMIN_RESET_ATTEMPT");
          NDC.clear();
  				return;
  			}

  			// The stored pair holds the password in a() and the PIN in b(), as the two
  			// setCredentials calls below show. Each reset replaces one half and passes the other
  			// through unchanged.
  			StringTuple credentials = userData.getCredentials();

  			if (credential.equals("pin"))
  			{
  			  String newPin = request.getParameter("pin");
  			  String newPin2 = request.getParameter("pin2");

  			  // err holds a language key. It stays null only on success, which has already
  			  // redirected.
  			  String err = null;

  			  if (newPin != null)
  			  {
    			  if (newPin.equals(newPin2))
    			  {
    			    // The PIN must be at least the configured pinsize and at most 10 characters
    			    // long. With pinsize 4, "0123" passes, "123" and "12345678901" both fail with
    			    // AGENT_ERROR_PIN_SIZE, and "12a4" fails later with numeric_pin_only.
    			    if (newPin.length() >= pinGroup.getLong("pinsize"))
    			    {
      			    if (newPin.length() < 11)
      			    {
        			    boolean isNumeric = true;

        			    // Each character is checked against the ASCII digits, so other Unicode
        			    // digits count as non-numeric.
        			    for (char c : newPin.toCharArray())
        			    {
        			      if ("0123456789".indexOf(c) < 0) isNumeric = false;
        			    }

        			    if (isNumeric)
        			    {
          			    logger.info("LOG_USER_PIN_RESET", username);
          					userData.setCredentials(credentials.a(), newPin);
          					userData.addActivity(Activity.PIN_RESET, request.getRemoteAddr(), null);
          					// With changeafterreset on, the user must change this newly set PIN at
          					// their next login.
          					if (pinGroup.getBoolean("changeafterreset")) userData.setPolicyFlag(PolicyFlag.CHANGEPIN_FIRST_LOGIN, true);
          					// The sendpinchanged alert setting governs both PIN and password
          					// resets, and the message carries the full credential pair.
          					if (alertsGroup.getBoolean("sendpinchanged"))
          					{
          						MessageDispatcher.sendCredentials(userData, credentials.a(), newPin);
          					}

          					response.sendRedirect(userList);
        			    }
        			    else
        			    {
        			      err = "numeric_pin_only";
        			    }
      			    }
      			    else
      			    {
      			      err = "AGENT_ERROR_PIN_SIZE";
      			    }
    			    }
    			    else
    			    {
    			      err = "AGENT_ERROR_PIN_SIZE";
    			    }
    			  }
    			  else
    			  {
    			    err = "credentials_dont_match";
    			  }
  			  }
  			  else
  			  {
  			    err = "no_null_pins";
  			  }

  			  if (err != null)
  			  {
  			  	errors.add(LanguageStore.getPhrase(err));
            displayReset(request, response, userData, credential, errors);
  			  }
  			}
  			else if (credential.equals("password"))
  			{
  			  String newPassword = request.getParameter("password");
  			  String newPassword2 = request.getParameter("password2");

  			  // An empty password is accepted only when enforcepassword is off. Missing or
  			  // mismatched fields always fail, but they add the PASSWORD_REQUIRED message only
  			  // when enforcepassword is on.
  			  if (newPassword == null || newPassword2 == null || !(newPassword.equals(newPassword2))
  			  		|| (newPassword.length() <= 0 && passwordGroup.getBoolean("enforcepassword")))
  			  {
  			  	if (passwordGroup.getBoolean("enforcepassword"))
			  		{
  			  		errors.add(LanguageStore.getPhrase("PASSWORD_REQUIRED"));
  			  	}
            displayReset(request, response, userData, credential, errors);
  			  }
  			  else
  			  {
  			  	logger.info("LOG_USER_PASSWORD_RESET", username);
  					userData.setCredentials(newPassword, credentials.b());
  					userData.addActivity(Activity.PASSWORD_RESET);
  					if (alertsGroup.getBoolean("sendpinchanged"))
  					{
  						MessageDispatcher.sendCredentials(userData, newPassword, credentials.b());
  					}

  					response.sendRedirect(userList);
  			  }
  			}
      }
      finally
      {
        if (userData != null) userData.close();
      }
		}
	}

	/**
	 * Strips the context path and the slash after it from the request URI, then splits on "/". For
	 * example, "/ctx/x/y/pin" gives "x/y/pin", which splits into x, y and pin, so the credential
	 * is "pin". Returns null when there are fewer than three segments.
	 */
	private String getCredential(HttpServletRequest request)
	{
		String credential = null;

		String requestURI = request.getRequestURI();
		String pathInfo = requestURI.substring(request.getContextPath().length() + 1);

		if (pathInfo != null)
		{
			// The credential type is the third segment of the path
			String[] pathInfoParts = pathInfo.split("/");
			if (pathInfoParts.length >= 3)
			{
				credential = pathInfoParts[2];
			}
		}
		return credential;
	}

	private void redirectToUserList(HttpServletRequest request, HttpServletResponse response, List<String> errors) throws IOException
	{
	  setSessionErrors(request, errors);
		response.sendRedirect( (String) request.getSession().getAttribute("UserList") );
	}

	/**
	 * Admin rights are required only when the helpdesk policy forbids helpdesk PIN resets.
	 */
	protected boolean requiresAdmin()
	{
		return HelpdeskPolicy.cannotResetPin();
	}

  /**
   * Builds the user-reset document holding only the credential type and the username.
   */
  private String resetXml(String username, String credential)
  {
		Element xml = new Element("user-reset", new String[][] {new String[] {"xmlns", "http://dalrevel.com/user-reset"}})
			.addContent(
				new Element("credential", credential)
			)
  		.addContent(
  			new Element("username", username)
  		);

		return xml.toXML("1.0", "UTF-8");
	}
}
