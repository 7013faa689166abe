/*
 * Handles GET and POST the same way: both set UTF-8 decoding, tag logging with the client address
 * and pass to processRequest, which finds or starts a session and hands the response to a
 * subclass. A request with a sessionid looks up an existing session, and one with only a username
 * may start a local session or is passed on as a peer user. A request with neither gets an empty
 * local response. Subclasses choose the output through writeLocal and writePeer, and decide
 * through allowUsername whether username-only requests may open local sessions.
 */
package com.dalrevel.pinsafe.session;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.peer.PeerAuth;
import com.dalrevel.pinsafe.user.LocalAuth;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public abstract class SessionServlet extends HttpServlet {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SessionServlet.class);
    /**
     * Loaded once when the class is initialised and shared by every subclass instance.
     */
    protected static ConfigurationSection serverSection = ConfigurationStore.getSection("server");
    protected static ConfigurationGroup singleChannelGroup = serverSection.getGroup("singlechannel");

    protected abstract boolean allowUsername();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Must come before any getParameter call, or parameters are decoded with the container
        // default.
        request.setCharacterEncoding("UTF8");
        // Tags this request's log lines with the client address. It is cleared once processRequest
        // completes, whether or not it throws.
        NDC.push(request.getRemoteAddr());
        try {

        logger.debugEntering(request, response);

        processRequest(request, response);

        logger.debugLeaving(null);

        } finally {
            // clear empties the whole diagnostic stack for this thread, so a pooled thread does
            // not carry this address into its next request.
            NDC.clear();
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        try {

        logger.debugEntering(request, response);

        processRequest(request, response);

        logger.debugLeaving(null);

        } finally {
            NDC.clear();
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        logger.debugEntering(request, response);

        Session session;
        String username;
        // A sessionid takes precedence over a username parameter. When no session is found,
        // writeLocal gets a null session even if the user would be a peer user.
        if (request.getParameter("sessionid") != null) {
            username = SessionQueue.getUsername(request.getParameter("sessionid"));
            session = SessionQueue.getSession(username);
            if (session != null) {
                // Exact class match, so any other session type is cast to PeerSession.
                if (session.getClass() == LocalSession.class) {
                    writeLocal(response, username, (LocalSession)session);
                }
                else {
                    writePeer(response, username, (PeerSession)session);
                }
            }
            else {
                writeLocal(response, username, null);
            }
        }
        else if (request.getParameter("username") != null) {
            username = request.getParameter("username");
            // Local users are checked first, so a name that both handlers accept is treated as
            // local.
            if (LocalAuth.handlesUser(username)) {
                if (allowUsername()) {
                    LocalAuth auth = new LocalAuth();
                    session = auth.sessionStart(request.getRemoteAddr(), username, null);
                    if (session != null) {
                        logger.info("LOG_SESSION_START_PASS", username);
                        writeLocal(response, username, (LocalSession)session);
                    }
                    else {
                        logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase(auth.getError()));
                        writeLocal(response, username, null);
                    }
                }
                else {
                    logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
                    writeLocal(response, username, null);
                }
            }
            else if (PeerAuth.handlesUser(username)) {
                // Peer users are not subject to allowUsername.
                writePeer(response, username);
            }
            else {
                // Unknown user: allowUsername only changes the logged reason, and the response is
                // the same null-session writeLocal.
                if (allowUsername()) {
                    logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("AGENT_ERROR_NO_USER_DATA"));
                }
                else {
                    logger.info("LOG_SESSION_START_ERROR", username, LanguageStore.getPhrase("LOG_USERNAME_SC_REQUEST_DISABLED"));
                }
                writeLocal(response, username, null);
            }
        }
        else {
            // No identifying parameter, so both username and session are null.
            writeLocal(response, null, null);
        }
    }

    protected void returnImage(HttpServletResponse response, BufferedImage image) throws IOException {
        setHeaders(response, "image/jpeg");
        OutputStream out = response.getOutputStream();
        ImageIO.write(image, "jpg", out);
        // Closing the stream commits the response, so nothing can be written after the image.
        out.close();
    }

    protected void setHeaders(HttpServletResponse response, String contentType) {
        // Together these stop HTTP/1.1 and HTTP/1.0 clients and proxies from caching the output.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        response.setContentType(contentType);
    }

    protected abstract void writeLocal(HttpServletResponse response, String username, LocalSession session) throws IOException;

    protected abstract void writePeer(HttpServletResponse response, String username) throws IOException;

    protected abstract void writePeer(HttpServletResponse response, String username, PeerSession session) throws IOException;

}
