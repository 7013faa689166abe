/*
 * Serves the PIN change page. Every GET or POST first copies the configured labels onto the
 * request. It then starts a session, changes a PIN or just shows the page, depending on which
 * submit parameter is present. Both actions build an AgentXmlRequest from the bundle's server URL
 * and secret and send it. A failed exchange or a refused action becomes a message in an
 * "outErrors" list, and all results reach changepin.jsp as request attributes. The bundle loaded
 * once in init is the only state shared across requests.
 */
package com.dalrevel.pinsafe.changepin;

import com.dalrevel.pinsafe.client.agent.AgentXmlRequest;
import com.dalrevel.pinsafe.server.utility.PathClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangePinController
        extends HttpServlet {

    /**
     * Supplies the server URL and secret, the image URL, the "par" labels and the "err" messages.
     * It is assigned once in init and then only read by request threads.
     */
    private ResourceBundle bundle;

    /**
     * Field checks come first. The match check runs only when nothing is missing, so an empty pair
     * produces a missing-field message rather than a mismatch as well.
     */
    private void changePin(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        List<String> errors = this.flagMissingInputParameters(request);
        String username = request.getParameter("inpUsername");

        request.setAttribute("outUsername", username);
        // Objects.equals treats two nulls as equal and does not throw when only one side is null.
        if (errors.size() == 0 && !Objects.equals(request.getParameter("inpNewOtc"), request.getParameter("inpNewOtcConf"))) {
            errors.add("The new PIN and its confirmation do not match.");
        }
        if (errors.size() == 0) {
            String otc = request.getParameter("inpOtc");
            String newOtc = request.getParameter("inpNewOtc");
            request.getParameter("inpNewOtcConf");

            // A new request object is built for each submission, so no agent state carries over
            // between users.
            AgentXmlRequest r = new AgentXmlRequest(bundle.getString("pinsafeUrl"), bundle.getString("pinsafeSecret"));

            r.changePIN(username, "", "", otc, newOtc);
            // send() reports whether the exchange went through; actionSucceeded() reports the
            // server's answer. A refusal by the agent and a failed exchange add a page error.
            if (r.send()) {
                if (!r.actionSucceeded()) {
                    errors.add(r.getAgentError());
                } else {
                    request.setAttribute("outStatus", r.getAgentResult());
                }
            } else {
                // Send failed. Need to log an error.
                System.out.println("send failed");
                errors.add("Unable to contact the server.");
            }
        }

        // The list is attached only when it has entries, so an absent "outErrors" attribute means
        // the action had no problems.
        if (errors.size() > 0) {
            request.setAttribute("outErrors", errors);
        }
        forwardToChangePin(request, response);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doService(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doService(req, resp);
    }

    /**
     * Labels are set before any branch, so every forward carries them. If a request has both
     * "inpStartSession" and "inpChangePin", starting a session wins.
     */
    private void doService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        this.setOutputProperties(request);
        if (request.getParameter("inpStartSession") != null) {
            this.startSession(request, response);
        } else if (request.getParameter("inpChangePin") != null) {
            this.changePin(request, response);
        } else {
            this.forwardToChangePin(request, response);
        }
    }

    /**
     * Only parameter names that were actually submitted are enumerated, so a field the form never
     * sent is not flagged. Each empty "inp" field is mapped to the bundle key "err" plus the rest
     * of the name. For example, an empty "inpNewOtc" looks up "errNewOtc".
     * ResourceBundle.getString throws MissingResourceException if that key is absent.
     */
    private List<String> flagMissingInputParameters(HttpServletRequest request) {
        List<String> errors = new ArrayList<>();
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String k = e.nextElement();
            if (k.startsWith("inp")) {
                if (this.nullOrEmpty(request.getParameter(k))) {
                    errors.add(bundle.getString("err" + k.substring(3)));
                }
            }
        }
        return errors;
    }

    private void forwardToChangePin(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        request.getRequestDispatcher("changepin.jsp").forward(request, response);
    }

    /**
     * The config directory is resolved to a filesystem path inside the web application and passed
     * to PathClassLoader, through which getBundle looks up "changepin". A missing bundle is logged
     * with the default locale instead of stopping startup.
     */
    public void init()
            throws ServletException {
        ServletContext context = this.getServletContext();

        try {
            String configPath = context.getRealPath("/WEB-INF/conf");

            bundle = ResourceBundle.getBundle("changepin", Locale.getDefault(), new PathClassLoader(configPath));
        } catch (MissingResourceException x) {
            context.log("changepin " + Locale.getDefault(), x);
        }
    }

    private boolean nullOrEmpty(final String string) {
        return string == null ? true : string.length() == 0;
    }

    /**
     * Each "par" key yields two attributes. For example, "parUsername" sets "parUsername" to its
     * label and "inpUsername" to the literal "inpUsername", giving the page the parameter name to
     * submit. That shared suffix is also what links a field to its "err" message.
     */
    private void setOutputProperties(HttpServletRequest request) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("par")) {
                request.setAttribute(key, bundle.getString(key));
                String inputField = "inp" + key.substring(3);
                request.setAttribute(inputField, inputField);
            }
        }
        request.setAttribute("pinsafeImageUrl", bundle.getString("pinsafeImageUrl"));
    }

    /**
     * The output attributes are removed first so only this call's results reach the page.
     */
    private void startSession(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        request.removeAttribute("outSessionId");
        request.removeAttribute("outStatus");
        request.removeAttribute("outUsername");

        List<String> errors = new ArrayList<>();
        String username = request.getParameter("inpUsername");

        if (!this.nullOrEmpty(username)) {
            request.setAttribute("outUsername", username);

            AgentXmlRequest r = new AgentXmlRequest(bundle.getString("pinsafeUrl"), bundle.getString("pinsafeSecret"));

            r.startSession(username);
            if (r.send()) {
                if (!r.actionSucceeded()) {
                    errors.add(r.getAgentError());
                } else {
                    request.setAttribute("outStatus", r.getAgentResult());
                }
                // The session id is set whenever the exchange went through, including when the
                // agent refused the action.
                request.setAttribute("outSessionId", r.getSessionId());
            } else {
                // Send failed. Need to log an error.
                System.out.println("send failed");
                errors.add("Unable to contact the server.");
            }
        } else {
            // A missing username skips the server call and reports the bundle's "errUsername"
            // message.
            errors.add(bundle.getString("errUsername"));
        }

        if (errors.size() > 0) {
            request.setAttribute("outErrors", errors);
        }
        this.forwardToChangePin(request, response);
    }
}
