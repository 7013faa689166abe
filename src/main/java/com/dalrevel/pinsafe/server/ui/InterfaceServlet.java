/*
 * Base class for the admin web pages: doGet and doPost check the session login, push a log4j NDC
 * context (remote address, then the user name) and hand over to the subclass's executeGet or
 * executePost, then close any user loaded for that request. doGet also checks server validity and
 * EULA acceptance before running the page. Pages are rendered by displayXml, which runs XML
 * through a cached, compiled XSL stylesheet and adds a fixed set of parameters. The static stores
 * are filled by the Spring setters and shared by every subclass. The session error helpers keep a
 * one-shot error list that is removed as soon as it is read.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.config.ServerStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.pinsafe.utility.JSEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@DependsOn("Startup")
public abstract class InterfaceServlet extends HttpServlet 
{    
    /**
     * Set by setConfigurationItems; displayXml reads its "language" entry to build the help file
     * name.
     */
    private static ConfigurationGroup languageGroup;

    /**
     * Static, although assigned from an instance setter, so every subclass sees the store that was
     * injected last.
     */
    protected static ConfigurationStore configurationStore;

    /**
     * Holds one compiled stylesheet per template, shared by all subclasses. A stylesheet edited on
     * disk is read again only after clearTransformerCache. Compiled Templates are thread safe; each
     * request takes its own Transformer from them.
     */
    private static Hashtable<PathStore.Paths,Templates> transformerCache = new Hashtable<PathStore.Paths,Templates>();

    protected PathStore pathStore;

    protected Config config;
    
    /**
     * Static and assigned from setServerStore; doGet reads EULA acceptance from it and displayXml
     * reads the server name.
     */
    protected static ServerStore serverStore;
    
    /**
     * getAdminUser keeps the loaded user in this request attribute, which doGet and doPost close
     * and remove at the end, so it lasts one request at most.
     */
    private static final String ADMIN_USER_ATTRIBUTE = InterfaceServlet.class.getName() + ".adminUser";
    
    private static boolean repositoryManagerInitialised = false;

    /**
     * Returns false when nobody is logged in, otherwise applies the logged-in user's own rule; the
     * user comes from getAdminUser, so repeated calls in one request load it once.
     */
    protected boolean canAdministerUser(HttpServletRequest request, PINsafeUser other)
    {
        PINsafeUser adminUser = getAdminUser(request);
        
        if (adminUser == null)
        {
            return false;
        }

        return adminUser.canAdministerUser(other);
    }

    /**
     * Clear errors from session 
     */
    protected void clearSessionErrors(HttpServletRequest request)
    {
        // getSession() with no argument creates a session if there is none, so clearing can start
        // an empty session.
        request.getSession().removeAttribute("errorList");
    }

    /**
     * Clear cache of XML transformers.
     */
    protected void clearTransformerCache()
    {
        // Because the cache is static, this forces every page of every subclass to compile its
        // stylesheet again on its next displayXml call.
        transformerCache.clear();
    }

    /**
     * Display javascript xml form
     * @param template path for xsl transformation
     * @param xmlSource xml source for transformation
     * @param parameters
     * @param errors
     */
    protected void displayXml (HttpServletRequest request, HttpServletResponse response, PathStore.Paths template,
                               Source xmlSource, Map<String,Object> parameters, List<String> errors)
    {
        // Each caught exception is only recorded here, so logging and the error page redirect are
        // done once, in the finally block.
        Exception exception = null;
        PrintWriter out = null;
        StreamResult streamResult = null;

        // set response parameters
        response.setContentType("text/html; charset=UTF-8");

        // These three headers ask browsers and proxies not to keep the rendered page, which
        // depends on the session's login.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");

        try
        {
            // The writer is taken before the transform starts; once the transform has written
            // enough output, the response can be committed and the error redirect below is
            // skipped.
            out = response.getWriter();

            // Hashtable synchronizes each get and put but not the pair, so two threads can both
            // compile a missing template; the later put simply replaces the earlier one.
            Templates templates = transformerCache.get(template);
            if (templates == null)
            {
                Source xslSource = new StreamSource (new File(PathStore.getPath(template)));
                TransformerFactory tFactory = TransformerFactory.newInstance();
                templates = tFactory.newTemplates(xslSource);
                transformerCache.put(template, templates);
            }
            Transformer transformer = templates.newTransformer();

            // add parameters to xsl
            transformer.setParameter("contextPath", request.getContextPath());
            // File locations are passed through fileURI so the stylesheet receives URIs rather
            // than platform paths with backslashes.
            transformer.setParameter("languageFile", fileURI(LanguageStore.getPhraseFilename()));
            transformer.setParameter ("configFile", fileURI(PathStore.getPath(PathStore.Paths.ConfigFile)));
            transformer.setParameter ("interfaceFile", fileURI(PathStore.getPath(PathStore.Paths.InterfaceFile)));
            transformer.setParameter("cssClassFile", fileURI(PathStore.getPath(PathStore.Paths.CssClassesFile)));

            // The helpDesk flag is also "true" for an admin, because getHelpDesk falls back to the
            // admin session attribute.
            transformer.setParameter("admin", ((getAdmin(request) != null) ? "true" : "false"));
            transformer.setParameter("helpDesk", ((getHelpDesk(request) != null) ? "true" : "false"));

            // Four-character code, one position each for status, logs, reports and OATH tokens,
            // with X where the policy denies it; for example, status and logs allowed but reports
            // and tokens denied gives "SLXX".
            StringBuffer helpdeskView = new StringBuffer(3);
            helpdeskView.append(HelpdeskPolicy.helpdeskCanViewStatus() ? 'S' : 'X');
            helpdeskView.append(HelpdeskPolicy.helpdeskCanViewLogs() ? "L" : "X");
            helpdeskView.append(HelpdeskPolicy.helpdeskCanViewReports() ? "R" : "X");
            helpdeskView.append(HelpdeskPolicy.heldeskCanManageOathTokens() ? "O" : "X");
            transformer.setParameter("helpdeskView", helpdeskView.toString());

            // errorString is set on every call, as an empty string when there are no errors, so
            // the stylesheet never sees an unset value.
            if ((errors != null) && (errors.size() > 0))
            {
                transformer.setParameter("errorString", Utility.arrayToHtmlList(errors));
            }
            else
            {
                transformer.setParameter ("errorString", "");
            }

            // The language path is joined to the name directly, so it must end with a separator;
            // with language "en" the name becomes help.en.xml.
            String helpFile = fileURI(PathStore.getPath(PathStore.Paths.LanguagePath) +
                                      "help." + languageGroup.getString("language") + ".xml");

            transformer.setParameter ("helpFile", helpFile);

            transformer.setParameter("servername", serverStore.getName());

            // add optional parameters
            if (parameters != null)
            {
                // Caller parameters are applied last, so one with the same name as a standard
                // parameter replaces it.
                for (Map.Entry<String, Object> entry : parameters.entrySet())
                {
                    transformer.setParameter(entry.getKey(), entry.getValue());
                }
            }

            streamResult = new StreamResult (out);

            // write stream
            transformer.transform(xmlSource, streamResult);
        }
        catch (TransformerConfigurationException x)
        {
            exception = x;
        }
        catch (URISyntaxException x)
        {
            exception = x;
        }
        catch (TransformerException x)
        {
            exception = x;
        }
        catch (IOException x)
        {
            exception = x;
        }
        finally
        {
            // Only the listed checked exceptions are caught here; runtime exceptions reach the
            // caller, and the writer is still closed below. The error page redirect is tried only
            // when the response is not yet committed, and a failed redirect is ignored.
            if (exception != null)
            {
                // The full stack trace goes to the log because the user only gets the generic
                // error page.
                PINsafeLogger logger = PINsafeLogger.getLogger(InterfaceServlet.class);
                String fullStackTrace = ExceptionUtils.getStackTrace(exception);
                logger.error(fullStackTrace);

                if (!response.isCommitted())
                {
                    try
                    {
                        response.sendRedirect(request.getContextPath()+"/errorpage.html");
                    }
                    catch (IOException ignore)
                    {
                    }
                }
            }
            
            if (out != null)
            {
                // Closing the writer ends the response body, so callers must not write to the
                // response after displayXml returns.
                out.close();
            }
        }
    }
    
    /**
     * Display javascript xml form
     * @param template path for xsl transformation
     * @param xml xml string for transformation
     * @param parameters
     * @param errors
     */
    protected void displayXml (HttpServletRequest request, HttpServletResponse response, PathStore.Paths template,
                               String xml, Map<String,Object> parameters, List<String> errors)
    {
        // The XML is already text, so it is read through a StringReader with no character decoding
        // step.
        StreamSource xmlSource = new StreamSource(new StringReader(xml));
        displayXml(request, response, template, xmlSource, parameters, errors);
    }
    
    @RequestMapping(method = RequestMethod.GET)
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // The request encoding must be set before any parameter is read; "UTF8" is a Java alias
        // for UTF-8.
        request.setCharacterEncoding("UTF8");
        // The remote address is the first NDC entry and the user name is pushed after it, so log
        // lines carry both; LogViewer shows this NDC text.
        NDC.push(request.getRemoteAddr());

        // An invalid server sends every GET to /error before any login or EULA check.
        if (!Config.isPinsafeValid())
        {
            response.sendRedirect(request.getContextPath() + "/error");
            NDC.clear();
            return;
        }
        else
        {
            String admin = getAdmin(request);
            String helpdesk = getHelpDesk(request);
    
            boolean canContinue = true;
    
            // Redirects to the login page at the context root when the page needs an admin and
            // none is logged in, or needs a helpdesk user and none is found; since getHelpDesk
            // falls back to the admin name, an admin satisfies the helpdesk requirement. The saved
            // redirectUrl lets the user return to this page after logging in.
            if (((admin == null) && requiresAdmin()) || (requiresHelpdesk() && (helpdesk == null)))
            {
                HttpSession session = request.getSession(true);
                String redirectUrl = getRedirectUrl(request);
                session.setAttribute("redirectUrl", redirectUrl);
                response.sendRedirect(request.getContextPath());
                canContinue = false;
            }
    
            if (canContinue)
            {
                // When both names are present, the admin name is the one pushed.
                if (admin != null)
                {
                    NDC.push(admin);
                }
                else if (helpdesk != null)
                {
                    NDC.push(helpdesk);
                }
    
                response.setCharacterEncoding("UTF-8");
    
                // The page runs when the EULA has been accepted or the page does not require it;
                // otherwise the browser goes to /eula, with this page saved as redirectUrl.
                if (serverStore.isEULAAccepted() || (requiresEula() == false))
                {
                    try
                    {
                        executeGet(request, response, admin, helpdesk);
                    }
                    finally
                    {
                      // Runs even if executeGet throws, so the user that getAdminUser loaded is
                      // closed and dropped at the end of every request.
                      PINsafeUser adminUser = (PINsafeUser)request.getAttribute(ADMIN_USER_ATTRIBUTE);
                      if (adminUser != null)
                      {
                          adminUser.close();
                          request.removeAttribute(ADMIN_USER_ATTRIBUTE);
                      }
                      NDC.clear();
                    }
                }
                else
                {
                    HttpSession session = request.getSession(true);
                    String redirectUrl = getRedirectUrl(request);
                    session.setAttribute("redirectUrl", redirectUrl);
                    response.sendRedirect(request.getContextPath()+"/eula");
                }
            }
        }
        
        // Also clears the context on the redirect paths, which skip the finally block above.
        NDC.clear();
    }

    @RequestMapping(method = RequestMethod.POST)
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // POST performs the login check only: it does not call Config.isPinsafeValid and does not
        // look at the EULA.
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());

        String admin = getAdmin(request);
        String helpdesk = getHelpDesk(request);

        boolean canContinue = true;

        // Redirects only when no admin is logged in and either the page requires an admin or it
        // requires a helpdesk user and none is found; a logged-in admin always continues.
        if ((admin == null) && (requiresAdmin() || (requiresHelpdesk() && (helpdesk == null))))
        {
            HttpSession session = request.getSession(true);
            session.setAttribute("redirectUrl", getRedirectUrl(request));
            response.sendRedirect(request.getContextPath());
            canContinue = false;
        }

        if (canContinue)
        {
            if (admin != null)
            {
                NDC.push(admin);
            }
            else if (helpdesk != null)
            {
                NDC.push(helpdesk);
            }

            response.setCharacterEncoding("UTF-8");
            
            try
            {
                executePost(request, response, admin, helpdesk);
            }
            finally
            {
              // Same cleanup as in doGet: the request-scoped user is closed even when executePost
              // throws.
              PINsafeUser adminUser = (PINsafeUser)request.getAttribute(ADMIN_USER_ATTRIBUTE);
              if (adminUser != null)
              {
                  adminUser.close();
                  request.removeAttribute(ADMIN_USER_ATTRIBUTE);
              }
              NDC.clear();
            }
        }
        
        NDC.clear();
    }

    /**
     * Generate the relevant servlet page.
     * @param request servlet request
     * @param response servlet response
     * @param admin username of admin
     * @param helpdesk username of helpdesk
     * @exception IOException @exception ServletException
     */
    protected abstract void executeGet (HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk)
    throws ServletException, IOException;

    /**
     * Process the posted form
     * @param request servlet request
     * @param response servlet response
     * @param admin username of admin
     * @param helpdesk username of helpdesk
     * @exception IOException @exception ServletException
     */
    protected abstract void executePost (HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk)
    throws ServletException, IOException;

    /**
     * Create a valid file path string to be used as an xsl parameter.    
     */
    private String fileURI (String filePath)
    throws URISyntaxException
    {
        // On Windows the backslashes become forward slashes and a slash is put in front, so C:\a
        // b\c.xml becomes the path /C:/a b/c.xml; the URI constructor then percent-quotes
        // characters such as the space.
        if (System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            filePath="/"+filePath.replace('\\', '/');
        }
        else
        {
            filePath="/"+filePath;
        }

        return new URI("file","",filePath,null).toString();
    }

    /**
     * Extract admin username from http session.
     * @param request
     * @return admin user or null if not logged in.
     */
    protected String getAdmin(HttpServletRequest request)
    {
        String admin = null;
        // getSession(false) keeps anonymous requests from creating a session.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            admin = (String)session.getAttribute("SwivelAdmin");
        }

        return admin;
    }

    /**
     * Extract admin user from http session.
     * @param request
     * @return admin user or null if not logged in.
     */
    protected PINsafeUser getAdminUser(HttpServletRequest request)
    {
        // The user is loaded at most once per request and kept as a request attribute; doGet and
        // doPost close it, so callers must not close it themselves or keep it after the request
        // ends.
        PINsafeUser adminUser = (PINsafeUser)request.getAttribute(ADMIN_USER_ATTRIBUTE);
        if (adminUser == null)
        {
          String user = getAdmin(request);
      
          if (user == null)
          {
              // Helpdesk users get a user object here too, so canAdministerUser also applies the
              // rules for helpdesk staff.
              user = getHelpDesk(request);
          }
          
          if (user == null)
          {
              return null;
          }
          
          adminUser = ModeManager.getMode().getUser(user);
          request.setAttribute(ADMIN_USER_ATTRIBUTE, adminUser);
        }
        
        return adminUser;
    }

    /**
     * Extract helpdesk username from http session.
     * @param request
     * @return helpdesk user or null if not logged in.
     */
    protected String getHelpDesk(HttpServletRequest request)
    {
        String helpdesk = null;
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            // Falls back to the admin name, so a logged-in admin also counts as a helpdesk user.
            helpdesk = (String)session.getAttribute("SwivelHelpDesk");
            if (helpdesk == null)
            {
                helpdesk = (String)session.getAttribute("SwivelAdmin");
            }
        }

        return helpdesk;
    }

    protected String getParameter(Map<String,String[]> map, String name)
    {
        String param = null;
        String[] values = map.get(name);
        // Only single-valued parameters are returned; a name that is missing or given twice yields
        // null.
        if ((values != null) && (values.length == 1))
        {
            param = values[0];
        }

        return param;
    }

    /**
     * Get original servlet url that accessed
     * @param request http request
     * @return servlet path followed by any path info
     */
    protected String getRedirectUrl(HttpServletRequest request)
    {
        String pathInfo = request.getPathInfo();
        String servletPath = request.getServletPath();
        // For example, servlet path "/users" with path info "/bob" gives "/users/bob".
        return (pathInfo == null) ? servletPath : (servletPath + pathInfo);
    }

    protected ReadWriteRepository getRepositoryAdmin(String username, String serverName)
    {
        ReadWriteRepository repos = null;

        // Returns null when the mode has no repository, when none is found, or when the one found
        // is read-only.
        if (ModeManager.getMode().hasRepository())
        {
            ReadOnlyRepository repository = null;

            // A non-empty server name selects that repository by name; otherwise the repository is
            // looked up from the username.
            if ((serverName != null) && (serverName.equals("") == false))
            {
                repository = RepositoryManager.getInstance().getRepositoryInstance(serverName);
            }
            else
            {
                repository = RepositoryManager.getInstance().getRepositoryForUser(username);
            }

            if (repository != null)
            {
                if (repository instanceof ReadWriteRepository)
                {
                    repos = (ReadWriteRepository)repository;
                }
            }
        }

        return repos;
    }

    /**
     * Get errors from user session
     * @return error list
     */
    protected List<String> getSessionErrors(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        // The list is read once and then removed, so errors appear on the next page only; a value
        // that is not a List is dropped.
        Object oErrors = session.getAttribute("errorList");
        List<String> errors = null;
        if (oErrors != null)
        {
            if (oErrors instanceof List)
            {
                errors = (List<String>)oErrors;
            }

            clearSessionErrors(request);
        }

        // Callers always get a list, which is empty when nothing was stored.
        if (errors == null)
        {
            errors = new LinkedList<String>();
        }

        return errors;
    }

    protected String getUsername(HttpServletRequest request)
    {
        String username = null;

        try
        {
            final String requestURI = request.getRequestURI();
            // Drops the context path and the slash after it, then takes the second segment; for
            // context "/pinsafe" and URI "/pinsafe/user/a%40b" the parts are "user" and "a%40b",
            // URL-decoding gives "a@b", and JSEncoder.decode is applied to that.
            final String pathInfo = requestURI.substring(request.getContextPath().length() + 1);
            if (pathInfo != null)
            {
                final String[] pathInfoParts = pathInfo.split("/");

                if (pathInfoParts.length >= 2)
                {
                    username = pathInfoParts[1];
                    username = JSEncoder.decode(URLDecoder.decode(username, "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException x)
        {
            username = null;
        }

        return username;
    }

    public void init(ServletConfig config) throws ServletException
    {
	    super.init(config);
    }

    /**
     * Subclasses override these three defaults to set the login and EULA checks: by default no
     * admin is required, but a helpdesk login and an accepted EULA are.
     */
    protected boolean requiresAdmin()
    {
        return false;
    }

    protected boolean requiresEula()
    {
        return true;
    }

    protected boolean requiresHelpdesk()
    {
        return true;
    }

    @Autowired
    public void setConfig(Config config)
    {
        this.config = config;
    }

    @Autowired
    public void setConfigurationItems(ConfigurationStore setConfigurationStore)
    {
        configurationStore = setConfigurationStore;
        
        // Registers the "language" group in the "server" section, which displayXml reads through
        // languageGroup.
        languageGroup = ConfigurationStore.getSection("server").registerGroup("language");
    }

    @Autowired
    public void setPathstore(PathStore pathStore)
    {
        this.pathStore = pathStore;
    }

    @Autowired
    public void setServerStore(ServerStore setServerStore)
    {
        // Written to the static field, so the last store injected into any instance serves all of
        // them.
        InterfaceServlet.serverStore = setServerStore;
    }

    /**
     * Set errors and store in user session.
     * @param errors
     */
    protected void setSessionErrors(HttpServletRequest request, List<String> errors)
    {
        // A null list clears the stored errors instead of storing null; otherwise the list is kept
        // in the session until getSessionErrors reads it.
        if (errors == null)
        {
            clearSessionErrors(request);
        }
        else
        {
            request.getSession().setAttribute("errorList", errors);
        }
    }
}
