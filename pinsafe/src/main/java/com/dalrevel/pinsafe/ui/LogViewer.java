package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.PathStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.NDC;
import org.apache.log4j.xml.Log4jEntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Responsible for displaying SIS log information to an external viewer. This
 * viewer can be a browser or a download request via browser.
 *
 *
 * @see javax.servlet.http.HttpServlet
 * @see javax.servlet.http.HttpServletRequest
 * @see javax.servlet.http.HttpServletResponse
 * @see javax.servlet.http.HttpSession
 *
 */
public class LogViewer extends InterfaceServlet {
	/**
	 * The logger.
	 */
	private static final PINsafeLogger logger = 
		PINsafeLogger.getLogger(LogViewer.class);

	/**
	 * View the server log.
	 *
	 * @param request
	 *            The ServletRequest object. Must be an HttpServletRequest.
	 * @param response
	 *            The ServletResponse object. Must be an HttpServletResponse.
	 * @throws ServletException
	 *             A servlet exception is being thrown.
	 * @throws IOException
	 *             An I/O exception is being thrown.
	 * @throws MalformedURLException
	 *             The URL is a malformed URL.
	 */
	public void doGet(
		final HttpServletRequest request,
		final HttpServletResponse response
	) throws ServletException, IOException, MalformedURLException {

        request.setCharacterEncoding("UTF8");

        NDC.push(request.getRemoteAddr());

		// Debug message
		logger.debugEntering(request, response);

		// Check for valid credentials
		String admin = getAdmin(request);

		if (admin == null) admin = getHelpDesk(request);

		if (admin == null)
			// No credentials, so redirect to the welcome page
			response.sendRedirect(request.getContextPath());

		else {

			NDC.push(admin);

			// Check for download request
			final boolean download = (request.getParameter("download") != null);

			if (!download) {
				// Turn on strict control of cacheing
				response.setHeader("Cache-Control", "no-store");
				response.setHeader("Pragma", "no-cache");
			}

			// Turn off client-side cacheing
			response.setHeader("Expires", "0");

			// Check for log file rollover request
			int index = 0;

			final String indexParameter = request.getParameter("index");

			if (indexParameter != null) try {
				index = Integer.valueOf(indexParameter);
			} catch (Exception e) {
				// Ignore parsing errors
			}

			// Get the log file path
			final String path = PathStore.getPath("LogFile");

			// Check the log index
			final File file = (index > 0) ? new File(path + "." + index)
				: new File(path);

			if (download) {

				// File download
				if (file.isFile()) {
					// Send the log to the browser

					// Set the content type header
					response.setContentType("text/xml; charset=UTF-8");

					// Set the content length header
					response.setContentLength((int) file.length());

					// Set the file name
					response.setHeader(
						"Content-Disposition",
						"attachment; filename=\"" + file.getName() + "\""
					);

					// Instantiate a buffer
					final byte[] buffer = new byte[1024];

					// The input stream
					DataInputStream stream = new DataInputStream(
						new FileInputStream(file)
					);

					// The output stream
					ServletOutputStream outputStream = response.getOutputStream();
					try {

					// The length of the input stream
					int length = 0;

					while (
						(stream != null)
						&& ((length = stream.read(buffer)) != -1)
					) 
						// Read a block of data and write it to the output
						// stream
						outputStream.write(buffer, 0, length);

					// The end of the stream has been reached

					} finally {
					// Close the input stream
					stream.close();
					}

					// Close the output stream
					outputStream.flush();
					outputStream.close();

					logger.info("LOG_LOG_DOWNLOAD", file.getName());
				
				}

			} else {
				// Render the log viewer

				// Set the content type
				response.setContentType("text/html; charset=UTF-8");

				// Get the event filter
				String filter = request.getParameter("filter");

				if ((filter == null) || filter.equalsIgnoreCase("ALL"))
					// Disable the filter
					filter = "";

				int count = 1;

				while (new File(path + "." + count).isFile()) count++;

				final Hashtable parameters = new Hashtable();

				parameters.put("filter", filter);
				parameters.put("index", Integer.valueOf(index));
				parameters.put("count", Integer.valueOf(count));
				parameters.put("filename", file.getName());

				try {
					// Required for namespace support:
					final SAXParserFactory spf = SAXParserFactory.newInstance();

					spf.setNamespaceAware(true);
					spf.setValidating(false);

					final SAXParser saxParser = spf.newSAXParser();
					final XMLReader xmlReader = saxParser.getXMLReader ();

					xmlReader.setEntityResolver(new Log4jEntityResolver());

					final String buf = logXml(file.getCanonicalPath());
					final InputSource source = new InputSource( new StringReader(buf));

					// Display the XML using a transformation
					displayXml(
						request,
						response,
						"LogTemplateFile",
						new SAXSource(xmlReader, source),
						parameters,
						null
					);

				} catch (Exception e) {
					throw new ServletException(e.getMessage(), e);
				}

				logger.info("LOG_LOG_VIEW");
			}
		}

		// Debug message
		logger.debugLeaving();

        NDC.clear();
	}

	/**
	 * Contruct the XML for the log entries file.
	 *
	 * @param path
	 *            The file path.
	 * @return The XML.
	 * @throws URISyntaxException
	 */
	private String logXml(final String path) throws URISyntaxException {
		// Debug message
		logger.debugEntering(path);

		final StringBuffer buffer = new StringBuffer();

		// XML preamble
		buffer.append("<?xml version=\"1.0\" ?>\n");

		// DOCTYPE
		buffer.append(
			"<!DOCTYPE log4j:eventSet SYSTEM \"log4j.dtd\" [<!ENTITY data SYSTEM \""
		);
        buffer.append(fileURI(path));
		buffer.append("\">]>\n");

		// eventSet (entity: data)
		buffer.append(
			"<log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
		);
		buffer.append("&data;");

		buffer.append("</log4j:eventSet>");

		final String xml = buffer.toString();

		// Debug message
		logger.debugLeaving(xml);

		return xml;
	}
}
