package com.dalrevel.pinsafe.server.utility;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * This abstract class provides an implementation of
 * <code>doGet(HttpServletRequest, HttpServletResponse)</code> and
 * <code> doPost(HttpServletRequest, HttpServletResponse)</code> These methods
 * set up for processing a request. The subclass is responsible for implementing
 * <code>processRequest</code> which is used to process the request and provide
 * an XML response.
 *
 */
public abstract class AbstractXmlServlet extends HttpServlet {

    private static final PINsafeLogger logger =
            PINsafeLogger.getLogger(AbstractXmlServlet.class);

    /**
     * Implements
     * {@link HttpServlet#doGet(HttpServletRequest, HttpServletResponse)}
     * by configuring the request and response and then passing control to
     * {@link #processRequest(HttpServletRequest, HttpServletResponse)}.
     *
     * @param request PINsafe request.
     * @param response PINsafe response.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Force the character encoding for the request to be UTF8.
        request.setCharacterEncoding("UTF8");

        // Start logging.
        NDC.push(request.getRemoteAddr());

        // Get the XML and process it.
        try {
            processRequest(request, response);
        } finally {
            // Finish logging.
            // NDC.clear empties the whole diagnostic context for this thread, not just the address
            // pushed above.
            NDC.clear();
        }
    }

    /**
     * Implements
     * {@link HttpServlet#doPost(HttpServletRequest, HttpServletResponse)}
     * by configuring the request and response and then passing control to
     * {@link #processRequest(HttpServletRequest, HttpServletResponse)}.
     *
     * @param request PINsafe request.
     * @param response PINsafe response.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Force the character encoding for the request to be UTF8.
        request.setCharacterEncoding("UTF8");

        // Start logging.
        NDC.push(request.getRemoteAddr());

        // Process XML request.
        try {
            processRequest(request, response);
        } finally {
            // Finish logging.
            // NDC.clear empties the whole diagnostic context for this thread, not just the address
            // pushed above.
            NDC.clear();
        }
    }

    /**
     * Gets the XML request from the HTTP request. This is a request sent in POST
     * data. It may also appear in the <code>xml</code> HTTP request parameter.
     *
     * @param request HTTP request.
     */
    protected String getRequestXML(HttpServletRequest request) {

        String xml;
        // Any failure here, including an I/O error or a malformed % escape rejected by URLDecoder,
        // makes this method return null instead of throwing.
        try {
            String queryString = request.getQueryString();
            // A non-empty query string takes precedence, and the body is then never read.
            if ((queryString != null) && (queryString.length() > 0)) {
                // The XML request is the xml parameter, or else the whole query string.
                xml = request.getParameter("xml");
                if (xml == null) {
                    // With no xml parameter, the whole query string is treated as the XML, so any
                    // '+' in it becomes a space.
                    xml = URLDecoder.decode(queryString, "UTF-8");
                }
            } else {
                // No query string, so read the XML request from the request body.
                int size = request.getContentLength();
                StringBuffer data = null;
                // getContentLength returns -1 when the length is unknown, so the buffer is
                // presized only for a positive length.
                if (size > 0) {
                    data = new StringBuffer(size);
                } else {
                    data = new StringBuffer();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        request.getInputStream(), "UTF-8"));
                char buff[] = new char[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = reader.read(buff, 0, buff.length)) > 0) {
                    data.append(buff, 0, len);
                }

                // Decode the URL-encoded body.
                xml = URLDecoder.decode(data.toString(), "UTF-8");
            }
        } catch (Exception ex) {
            // Unable to read the XML request.
            xml = null;
        }
        return xml;

    }

    /**
     * Implemented by sub-classes to process the XML request. This should write to
     * the <code>response</code> object the XML response.
     *
     * @param request PINsafe request.
     * @param response PINsafe response.
     */
    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    /**
     * Convenience method that writes the XML response.
     *
     * @param response The PINsafe <code>HttpServletResponse</code> to write to.
     * @param xml The (String) XML response.
     */
    protected void writeResponseXML(HttpServletResponse response,
            String xml) throws IOException {


        // Write the XML response.
        response.setContentType("text/xml");
        // These three headers keep the XML out of HTTP/1.1 and HTTP/1.0 caches; an Expires of 0 is
        // the epoch, so the response is already stale.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0L);
        PrintWriter pw = response.getWriter();
        pw.write(xml);
        pw.flush();
        // Closing the writer commits the response, so nothing more can be written to it after this
        // call.
        pw.close();

    }
}
