/*
 * Turns log XML into LogDetails, one per event element, each added to the front of the list so the
 * last event read comes first. An event is kept only when its timestamp parses as a long and its
 * level names a LogLevel constant. Text from the message, NDC and throwable elements fills the
 * current event. With indexing set, recording stops after the first complete event.
 */
package com.dalrevel.pinsafe.server.logging;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LogParser extends DefaultHandler {
	
	private LinkedList<LogDetails> details;
	private LogDetails currentDetails;
	private StringBuilder currentText;
	/**
	 * False inside an event whose attributes were rejected, so its text and end tags are ignored
	 * until the next event.
	 */
	private boolean include;
	private boolean indexing = false;
	
	/**
	 * Once set, every callback returns at once, although the parser still reads to the end of the
	 * input.
	 */
	private boolean finished = false;

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (finished) {
			return;
		}
		if (include) {
			currentText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (finished) {
			return;
		}
		if (include) {
			if (localName.equals("event")) { //$NON-NLS-1$
				details.addFirst(currentDetails);
				if (indexing) {
					finished = true;
				}
			} else if (localName.equals("message")) { //$NON-NLS-1$
				currentDetails.setMessage(currentText.toString());
			} else if (localName.equals("NDC")) { //$NON-NLS-1$
				currentDetails.setNDC(currentText.toString());
			} else if (localName.equals("throwable")) { //$NON-NLS-1$
				currentDetails.setThrowable(currentText.toString());
			}
		}
	}
	
	public LinkedList<LogDetails> getDetails() {
		return details;
	}
	
	public void setIndexing(boolean indexing) {
		this.indexing = indexing;
	}

	@Override
	public void startDocument() throws SAXException {
		include = true;
		details = new LinkedList<LogDetails>();
		currentText = new StringBuilder();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (finished) {
			return;
		}
		if (localName.equals("event")) { //$NON-NLS-1$
			if (include) {
				currentDetails = new LogDetails();
			} else {
				// A rejected event was never added to the list, so its object is reset and reused.
				currentDetails.reset();
			}
			include = false;
			if (currentText == null) {
				currentText = new StringBuilder();
			} else {
				currentText.setLength(0);
			}
			String timestamp = atts.getValue("timestamp"); //$NON-NLS-1$
			if (timestamp == null || "".equals(timestamp)) { //$NON-NLS-1$
				return;
			}
			try {
				// For example, a timestamp of "abc" throws here, leaving include false so the
				// event is dropped.
				long timeLong = Long.valueOf(timestamp);
				currentDetails.setTimestamp(timeLong);
			} catch (NumberFormatException e) {
				return;
			}
			String level = atts.getValue("level"); //$NON-NLS-1$
			if (level == null || "".equals(level)) { //$NON-NLS-1$
				return;
			}
			try {
				// The name must match a constant exactly: "WARN" is accepted, "warn" is rejected.
				LogLevel value = Enum.valueOf(LogLevel.class, level);
				currentDetails.setLevel(value);
			} catch (IllegalArgumentException e) {
				return;
			}
			include = true;
		} else {
			// Each nested element starts with an empty text buffer.
			currentText.setLength(0);
		}
	}

}
