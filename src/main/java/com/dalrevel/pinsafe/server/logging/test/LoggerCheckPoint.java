package com.dalrevel.pinsafe.server.logging.test;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoggerCheckPoint {

	public static class LogEvent {
		private String logClass;
		private long timestamp;
		private String level;
		private String message;

		LogEvent(String logClass, long timestamp, String level, String message) {
			this.logClass = logClass;
			this.timestamp = timestamp;
			this.level = level;
			this.message = message;
		}

		public String getLevel() {
			return level;
		}

		public String getLogClass() {
			return logClass;
		}

		public String getMessage() {
			return message;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	private LinkedList<LogEvent> events;
	private long startEvent;

	public void endCheckPoint() {
		events = new LinkedList<>();
		Document log = getLogDocument();
		int fileno = 0;
		while (log != null && !getNewNodes(log)) {
			log = getLogDocument(++fileno);
		}
	}

	// Return a file URI for the given path. On Windows the path is given a
	// leading slash and its backslashes are turned into forward slashes.
	protected String fileURI(String filePath) throws URISyntaxException {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			filePath = '/' + filePath.replace('\\', '/');
		}
		URI fileUri = new URI("file", "", filePath, null);
		return fileUri.toString();
	}

	public List<LogEvent> getEvents() {
		return events;
	}

	private Document getLogDocument() {
		return getLogDocument(0);
	}

	private Document getLogDocument(int fileno) {
		String logFilePath = PathStore
				.getPath(PathStore.Paths.LogFile);
		File logFile;
		if (fileno > 0) {
			logFile = new File(logFilePath + '.' + fileno);
		} else {
			logFile = new File(logFilePath);
		}
		if (logFile.isFile()) {

			try {
				String xmlDoc = logXml(logFile.getPath());
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				documentBuilderFactory.setValidating(false);
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();

				return documentBuilder.parse(new InputSource(
						new StringReader(xmlDoc)));
			} catch (SAXException e) {
				throw new IllegalStateException(e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/**
	 * Parse a log file, adding any events logged after the check point to the
	 * front of the events list.
	 * 
	 * @return True if an event logged at or before the check point has been
	 *         reached
	 */
	private boolean getNewNodes(Document log) {
		NodeList eventNodes = log.getDocumentElement().getElementsByTagName(
				"log4j:event");
		// process nodes in reverse order, newest first
		for (int idx = eventNodes.getLength() - 1; idx >= 0; idx--) {
			Element eventElem = (Element) eventNodes.item(idx);
			long timestamp = Long.parseLong(eventElem.getAttribute("timestamp"));
			if (timestamp <= startEvent) {
				// events from here on were logged earlier than check point
				return true;
			}
			NodeList messages = eventElem.getElementsByTagName("log4j:message");
			String message = messages.getLength() == 0 ? "" : Utility
					.getTextContent(messages.item(0));

			// add the new node to the list
			events.addFirst(new LogEvent(eventElem.getAttribute("logger"),
					timestamp, eventElem.getAttribute("level"), message));
		}
		return false;
	}

	/**
	 * Function to read a log4j xml file and build a schema compliant document
	 * 
	 * @param filename
	 *            - the log4j file
	 * @return xmlString - the constructed document
	 */

	private String logXml(String filename) throws IOException {
		String eventSetOpen = "<log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">";
		String eventSetClose = "</log4j:eventSet>";
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" ?>\n");
		xml.append(eventSetOpen);
		xml.append("\n");
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		String line = reader.readLine();
		while (line != null) {
			xml.append(line);
			xml.append("\n");
			line = reader.readLine();
		}
		reader.close();
		xml.append(eventSetClose);
		String xmlString = xml.toString();
		return xmlString;
	}

	public void startCheckPoint() {
		startEvent = 0L;
		Document log = getLogDocument();
		if (log != null) {
			NodeList eventNodes = log.getDocumentElement().getElementsByTagName(
					"log4j:event");
			if (eventNodes.getLength() > 0) {
				Element lastElem = (Element) eventNodes.item(eventNodes
						.getLength() - 1);
				String sStartEvent = lastElem.getAttribute("timestamp");
				if ((sStartEvent != null) && !"".equals(sStartEvent)) {
					startEvent = Long.parseLong(sStartEvent);
				}
			}
		}
		if (startEvent == 0) {
			System.out.println("Warning: no start event found");
		}
	}
}
