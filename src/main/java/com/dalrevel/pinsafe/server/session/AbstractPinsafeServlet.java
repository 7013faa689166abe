package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Base servlet that all PINsafe servlets should subclass.
 */
public abstract class AbstractPinsafeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServlet#doGet(javax .servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The encoding must be set before any parameter is read, or it has no effect on parameter
        // decoding.
        request.setCharacterEncoding("UTF8");
        // Tags this thread's log lines with the client address. It is cleared afterwards because
        // container threads are reused across requests.
        NDC.push(request.getRemoteAddr());
        try {
            processRequest(request, response);
        } finally {
            NDC.clear();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServlet#doPost(javax . servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Same sequence as doGet, so GET and POST are handled identically.
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        try {
            processRequest(request, response);
        } finally {
            NDC.clear();
        }
    }

    /**
     * Process a request as a GET or POST.
     *
     * @param request The servlet request
     * @param response A servlet response
     * @throws IOException An error occurred writing the response
     */
    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Wrapper method for returning a buffered image.
     *
     * @param r The servlet response to write the image to
     * @param i The buffered image
     * @throws IOException An error occurred writing the response
     */
    protected void returnImage(HttpServletResponse r, BufferedImage i) throws IOException {
        // The content type is always JPEG, whatever the source of the image.
        setHeaders(r, "image/jpeg");

        OutputStream os = r.getOutputStream();

        try {
            ImageIO.write(i, "jpg", os);
        } finally {
            // Closing the stream, even when encoding fails, ends the response body.
            os.close();
        }
    }

    /**
     * Wrapper that writes an image to a servlet response
     *
     * @param r The servlet response to write to
     * @param text The text to embed in the image
     * @param pinless Is using OTC service
     * @throws IOException An error occurred writing to the response
     */
    protected void returnImage(HttpServletResponse r, String text, boolean pinless) throws IOException {
        returnImage(r, text, pinless, false);
    }

    /**
     * Wrapper that writes an image to a servlet response
     *
     * @param r The servlet response to write to
     * @param text The text to embed in the image
     * @param pinless Is using OTC service
     * @param sightImpaired Do we need to keep it readable
     * @throws IOException An error occurred writing to the response
     */
    protected void returnImage(HttpServletResponse r, String text, boolean pinless, boolean sightImpaired) throws IOException {
        // The MIME type depends on pinless so that it matches the format getCaptcha writes for the
        // same flag.
        setHeaders(r, SingleChannelStore.getInstance().getMimeType(pinless));

        OutputStream s = r.getOutputStream();

        try {
            SingleChannelStore.getCaptcha(s, text, pinless, sightImpaired);
        } finally {
            s.close();
        }
    }

    /**
     * Sets the common headers across the responses
     *
     * @param r the servlet response to decorate with headers etc.
     * @param contentType The type of content (MIME).
     */
    protected void setHeaders(HttpServletResponse r, String contentType) {
        // These three headers together keep browsers and proxies from caching a response, which
        // matters because each response is built per request.
        r.setHeader("Cache-Control", "no-store");
        r.setHeader("Pragma", "no-cache");
        r.setHeader("Expires", "0");
        r.setContentType(contentType);
    }

    /**
     * Write the image or text out to indicate PINsafe is not available on the
     * servlet response object
     *
     * @param request The servlet request, may be used to determine what type of
     * response is required
     * @param response A servlet response
     * @throws IOException Something happened during the response writing process
     */
    protected void writeError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only NullPointerException is swallowed, and then nothing may be written. An IOException
        // still reaches the caller.
        try {
            returnImage(response, LanguageStore.getPhrase("pinsafe_unavailable"), false);
        } catch (NullPointerException e) {
            // nothing here we can do.
        }
    }

    /**
     * Wrapper to write out text response
     *
     * @param response The servlet response to write to.
     * @param text The text to write
     * @throws IOException An error occured when writing the response
     */
    protected void writeText(HttpServletResponse response, String text) throws IOException {
        setHeaders(response, "text/plain");

        // Closing the writer after the flush commits the response, so nothing more can be written
        // to it.
        PrintWriter responseWriter = response.getWriter();

        try {
            responseWriter.print(text);
            responseWriter.flush();
        } finally {
            responseWriter.close();
        }

    }
}
