package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for transports that send each message as a SOAP request to a gateway: the subclass fills
 * the header and body of the envelope and reads the result from the response document.
 */
public abstract class AbstractSoapTransport extends AbstractPINsafeTransport
{
	protected static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	private final PINsafeLogger soapLogger;

	private final String soapAction;

	private String namespace;

	private String requestUrl;

	/**
	 * @param identifier The transport identifier in the configuration
	 * @param namespace The namespace of the gateway's elements, until setNamespace changes it
	 * @param soapAction The name of the gateway operation
	 * @param logger The logger of the subclass
	 */
	public AbstractSoapTransport(String identifier, String namespace, String soapAction, PINsafeLogger logger)
	{
		super(identifier);
		this.namespace = namespace;
		this.soapAction = soapAction;
		this.soapLogger = logger;
	}

	protected String getNamespace()
	{
		return namespace;
	}

	protected void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	protected String getSoapAction()
	{
		return soapAction;
	}

	protected String getRequestUrl()
	{
		return requestUrl;
	}

	protected void setRequestUrl(String requestUrl)
	{
		this.requestUrl = requestUrl;
	}

	/**
	 * Creates the envelope with an empty soap:Header followed by an empty soap:Body.
	 *
	 * @return the Envelope element
	 */
	protected Element createSoapEnvelope()
	{
		try {
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			docFact.setNamespaceAware(true);
			Document doc = docFact.newDocumentBuilder().newDocument();

			Element envelope = doc.createElementNS(SOAP_NAMESPACE, "soap:Envelope");
			doc.appendChild(envelope);
			envelope.appendChild(doc.createElementNS(SOAP_NAMESPACE, "soap:Header"));
			envelope.appendChild(doc.createElementNS(SOAP_NAMESPACE, "soap:Body"));
			return envelope;
		}
		catch (ParserConfigurationException e) {
			soapLogger.fatal("ERR_XML_NOT_IMPLEMENTED");
			return null;
		}
	}

	/**
	 * Fills the soap:Header; nothing by default.
	 */
	protected void createHeader(Element soapHeader, String destination, String text, boolean alert)
	{
	}

	/**
	 * Fills the soap:Body with the request for one message.
	 */
	protected void createMessage(Element soapBody, String destination, String text, boolean alert)
	{
	}

	/**
	 * Fills the soap:Body and returns the id under which the message is logged. By default this is
	 * the four-argument createMessage followed by getMessageId.
	 */
	protected String createMessage(Element soapBody, String namespace, String destination, String text, boolean alert)
	{
		createMessage(soapBody, destination, text, alert);
		return getMessageId();
	}

	/**
	 * @return the id of the message being sent, or null
	 */
	protected String getMessageId()
	{
		return null;
	}

	/**
	 * @return the SSL context for an HTTPS gateway, or null for the default one
	 */
	protected SSLContext getSslContext()
	{
		return null;
	}

	/**
	 * Reads the gateway's response.
	 *
	 * @param response The parsed response document
	 * @param namespace The namespace of the gateway's elements
	 * @param messageID The id returned by createMessage
	 * @return true if the gateway accepted the message
	 */
	protected abstract boolean getResult(Document response, String namespace, String messageID);

	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert)
	{
		Element envelope = createSoapEnvelope();
		if (envelope == null) {
			return false;
		}
		Element header = (Element) envelope.getElementsByTagName("soap:Header").item(0);
		Element body = (Element) envelope.getElementsByTagName("soap:Body").item(0);
		if (header != null) {
			createHeader(header, destination, text, alert);
		}
		String messageID = createMessage(body, getNamespace(), destination, text, alert);

		try {
			Document response = submitSendRequest(envelope.getOwnerDocument());
			if (response == null) {
				return false;
			}
			return getResult(response, getNamespace(), messageID);
		}
		catch (IOException e) {
			soapLogger.warn("LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Posts the request document to the request URL and parses the reply.
	 *
	 * @return the response document, or null if it could not be parsed
	 */
	protected Document submitSendRequest(Document request) throws IOException
	{
		HttpURLConnection connect = (HttpURLConnection) new URL(requestUrl).openConnection();

		if (connect instanceof HttpsURLConnection) {
			SSLContext sslContext = getSslContext();
			if (sslContext != null) {
				((HttpsURLConnection) connect).setSSLSocketFactory(sslContext.getSocketFactory());
			}
		}

		String action = namespace.endsWith("/") ? namespace + soapAction : namespace + "/" + soapAction;
		connect.setDoOutput(true);
		connect.setDoInput(true);
		connect.setRequestMethod("POST");
		connect.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connect.setRequestProperty("SOAPAction", action);

		String sResponse = "";
		try {
			StringWriter sRequest = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(sRequest));

			Writer writer = new OutputStreamWriter(connect.getOutputStream(), "UTF-8");
			writer.write(sRequest.toString());
			writer.flush();
			writer.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream(), "UTF-8"));
			StringBuilder buf = new StringBuilder();
			char[] cbuf = new char[1024];
			int bRead;
			while ((bRead = reader.read(cbuf)) > 0) {
				buf.append(cbuf, 0, bRead);
			}
			reader.close();
			sResponse = buf.toString();

			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			docFact.setNamespaceAware(true);
			// Reject DOCTYPE declarations to prevent external entity resolution.
			docFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuild = docFact.newDocumentBuilder();
			return docBuild.parse(new InputSource(new StringReader(sResponse)));
		}
		catch (SAXException e) {
			soapLogger.error("LOG_HTTP_TRANSPORT_ERROR", sResponse);
		}
		catch (ParserConfigurationException e) {
			soapLogger.error("ERR_XML_NOT_IMPLEMENTED", e);
		}
		catch (TransformerException e) {
			soapLogger.error("ERR_XML_NOT_IMPLEMENTED", e);
		}
		finally {
			connect.disconnect();
		}
		return null;
	}
}
