/*
 * Sends an SMS by building an XML notification request, URL-encoding it into the XMLDATA form
 * field and POSTing it to one of two configured gateway URLs. A non-200 status or any exception
 * calls switchURL, so the next send targets the other endpoint when url2 is set. On a 200 reply
 * the body goes to the inner SAX handler, which collects the request, notification and subscriber
 * result codes. The send counts as successful only when all three codes are "0". One handler
 * instance is shared by every call and clears its fields at the start of each parse.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MBloxTransport extends PinsafeTransport {

	private static final PINsafeLogger logger = PINsafeLogger
			.getLogger(MBloxTransport.class);

	/**
	 * Sent as the Version attribute of the NotificationRequest root element.
	 */
	private static final String REQUEST_VERSION = "3.4";
	/**
	 * Allowed values of the sendertype choice; the chosen value becomes the Type attribute of
	 * SenderID.
	 */
	private static final String[] senderTypeOptions = {"Alpha", "Numeric", "Shortcode"};

	private ResultParser parser;
	private ConfigurationChoice senderTypeChoice;
	/**
	 * Selects the endpoint for the next send: 1 means url1, and any other value means url2. Only
	 * switchURL changes it after construction.
	 */
	private int urlNumber;

	public MBloxTransport(String name) {
		super(name);

		logger.debugEntering(name);
		this.parser = this.new ResultParser();
		this.urlNumber = 1;
		configGroup.registerString("partnername", new String());
		configGroup.registerSecret("partnerpassword");
		configGroup.registerString("profile", new String());
		configGroup.registerString("url1", new String());
		configGroup.registerString("url2", new String());
		// The sender type is a choice rather than a free string, so it is limited to the
		// registered options.
		senderTypeChoice = configGroup.getChoice("sendertype");
		senderTypeChoice.registerOptions(senderTypeOptions);
		senderTypeChoice.setDefault("alpha");
		configGroup.registerString("sender", "PINsafe");
		super.registerConfig();
		logger.debugLeaving();
	}

	@Override
	public String getName() {
		logger.debugEntering();

		String name = "mblox";

		logger.debugLeaving(name);
		return name;
	}

	@Override
	protected boolean sendMessageText(String recipient, String message,
			boolean available) {

		boolean result = false;

		logger.debugEntering(recipient, message, available);
		try {
			// One batch (BatchID 1) holding one notification (SequenceNumber 1) to one subscriber.
			// Every configured and caller-supplied text value passes through XmlEncoder.encode
			// before it is placed in the tree.
			Element notificationRequest = new Element("NotificationRequest",
					new String[][] {{"Version", REQUEST_VERSION}})
				.addContent(new Element("NotificationHeader")
					.addContent(new Element("PartnerName", XmlEncoder.encode(configGroup.getString("partnername"))))
					.addContent(new Element("PartnerPassword", XmlEncoder.encode(configGroup.getSecret("partnerpassword")))))
				.addContent(new Element("NotificationList", new String[][] {{"BatchID", "1"}})
					.addContent(new Element("Notification",
							new String[][] {{"SequenceNumber", "1"}, {"MessageType", "SMS"}})
						.addContent(new Element("Message", XmlEncoder.encode(message)))
						.addContent(new Element("Profile", XmlEncoder.encode(configGroup.getString("profile"))))
						.addContent(new Element("SenderID", XmlEncoder.encode(configGroup.getString("sender")),
								new String[][] {{"Type", senderTypeChoice.getValue()}}))
						.addContent(new Element("Subscriber")
							.addContent(new Element("SubscriberNumber", XmlEncoder.encode(recipient))))));

			// An empty or malformed URL setting makes new URL throw; the catch below then logs the
			// failure and switches endpoint.
			URL url = null;
			if (urlNumber == 1) {
				url = new URL(configGroup.getString("url1"));
			} else {
				url = new URL(configGroup.getString("url2"));
			}

			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");

			// The body is a form post whose single field, XMLDATA, holds the whole XML document.
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Encoding", "ISO-8859-1");

			// Connect timeout in milliseconds, here 60 seconds.
			con.setConnectTimeout(60000);

			DataOutputStream request = new DataOutputStream(con.getOutputStream());

			// writeBytes keeps only the low byte of each char. That is enough here because
			// URLEncoder output is plain ASCII; for example "<" is written as "%3C".
			request.writeBytes("XMLDATA=" + URLEncoder.encode(notificationRequest.toXML(), "ISO-8859-1"));

			request.flush();
			request.close();

			int responseCode = con.getResponseCode();
			// A non-200 status switches endpoint without reading the body.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				logger.warn("LOG_MBLOX_FAIL", String.valueOf(responseCode), con.getResponseMessage());
				switchURL();
			}
			else {

				// Read the response:
				BufferedReader in =
					new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuffer buf = new StringBuffer();
				String line;
				// readLine drops line terminators, so the XML is rebuilt as one line before
				// parsing.
				while ((line = in.readLine()) != null) {
					buf.append(line);
				}
				in.close();

				// An empty body (IllegalArgumentException) or malformed XML throws here and ends
				// up in the catch block, which switches endpoint.
				parser.parse(buf.toString());
				// Codes are checked from outermost to innermost, and only the first non-zero code
				// is logged. A missing element leaves its code as the empty string, which is not
				// "0", so the send is treated as failed.
				if (!parser.getRequestResultCode().equals("0")) {
					logger.warn("LOG_MBLOX_FAIL", parser.getRequestResultCode(),
						parser.getRequestResultText());
				}
				else if (!parser.getNotificationResultCode().equals("0")) {
					logger.warn("LOG_MBLOX_FAIL", parser.getNotificationResultCode(),
						parser.getNotificationResultText());
				}
				else if (!parser.getSubscriberResultCode().equals("0")) {
					logger.warn("LOG_MBLOX_FAIL", parser.getSubscriberResultCode(),
						parser.getSubscriberResultText());
				}
				else {

					result = true;
				}
			}
		}
		catch (Exception e) {

			// Only transport and parsing failures reach here. Rejections reported through result
			// codes do not change the endpoint.
			switchURL();
			logger.warn("LOG_MBLOX_FAIL", "N/A", e);

			result = false;
		}

		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Moves to url2 only from url1 and only when url2 is non-empty; otherwise it always returns to
	 * url1. With url2 empty, every failure keeps urlNumber at 1.
	 */
	private void switchURL() {

		logger.debugEntering();

		if (urlNumber == 1 && configGroup.getString("url2").length() > 0) {

			urlNumber = 2;
		}
		else {

			urlNumber = 1;
		}

		logger.debugLeaving();
	}

	/**
	 * Collects the text of each element between startElement and endElement, matching element
	 * names by qName without regard to case.
	 */
	private class ResultParser extends DefaultHandler {

		private StringBuffer charBuffer = new StringBuffer();

		private String requestResultCode;
		private String requestResultText;
		private String notificationResultCode;
		private String notificationResultText;
		private String subscriberResultCode;
		private String subscriberResultText;
		private String retry;

		/**
		 * SAX may deliver one text node in several chunks, so the chunks are appended rather than
		 * assigned.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {

			charBuffer.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {

			// startElement clears the buffer, so this text is complete only for leaf elements;
			// container elements end up with whatever text follows their last child.
			String text = charBuffer.toString().trim();
			charBuffer.setLength(0);

			if (qName.equalsIgnoreCase("RequestResultCode")) {
				this.requestResultCode = text;
			}
			else if (qName.equalsIgnoreCase("RequestResultText")) {
				this.requestResultText = text;
			}

			else if (qName.equalsIgnoreCase("NotificationResultCode")) {
				this.notificationResultCode = text;
			}
			else if (qName.equalsIgnoreCase("NotificationResultText")) {
				this.notificationResultText = text;
			}

			else if (qName.equalsIgnoreCase("SubscriberResultCode")) {
				this.subscriberResultCode = text;
			}
			else if (qName.equalsIgnoreCase("SubscriberResultText")) {
				this.subscriberResultText = text;
			}

			else if (qName.equalsIgnoreCase("Retry")) {
				this.retry = text;
			}
		}

		/**
		 * Rethrowing turns recoverable parse errors into failures, which DefaultHandler would
		 * otherwise ignore.
		 */
		public void error(SAXParseException e) throws SAXException {

			throw e;
		}

		public String getNotificationResultCode() {

			return notificationResultCode;
		}

		public String getNotificationResultText() {

			return notificationResultText;
		}

		public String getRequestResultCode() {

			return requestResultCode;
		}

		public String getRequestResultText() {

			return requestResultText;
		}

		public String getRetry() {

			return retry;
		}

		public String getSubscriberResultCode() {

			return subscriberResultCode;
		}

		public String getSubscriberResultText() {

			return subscriberResultText;
		}

		public void parse(String xmlData) throws ParserConfigurationException,
				SAXException, IOException {

			// Runs before the input check, so even a rejected empty reply clears the results of
			// the previous parse.
			reset();

			if (null == xmlData || xmlData.length() == 0) {

				throw new IllegalArgumentException();
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities in the gateway's response
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader xmlDataReader = new StringReader(xmlData);
			InputSource inputSource = new InputSource(xmlDataReader);

			SAXParser parser = spf.newSAXParser();
			parser.parse(inputSource, this);
		}

		/**
		 * Uses empty strings rather than null, so the caller's equals("0") checks cannot throw
		 * when an element is absent from the reply.
		 */
		private void reset() {

			this.requestResultCode = new String();
			this.requestResultText = new String();
			this.notificationResultCode = new String();
			this.notificationResultText = new String();
			this.subscriberResultCode = new String();
			this.subscriberResultText = new String();
			this.retry = new String();
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			charBuffer.setLength(0);
		}
	}
}
