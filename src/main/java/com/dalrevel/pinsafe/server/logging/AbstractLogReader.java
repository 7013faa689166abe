/*
 * Parses a log stream with SAX into a list of LogDetails, disabling external entities. When the
 * whole stream fails to parse, it asks the stream for an event start near the middle and parses
 * the two sections separately, recursing on halves until each section parses or holds no event
 * start. Each section is set with LogStreamReader.limit and parsed again with the same parser and
 * handler; the stream is closed once the top-level read ends. Errors other than parse errors are
 * logged and give null.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.IOException;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

abstract class AbstractLogReader {

	protected abstract PINsafeLogger getLogger();

	protected LinkedList<LogDetails> readLogEntries(LogStreamReader xStream,
			long fileSize) throws IOException {
		return readLogEntries(xStream, fileSize, false);
	}

	protected LinkedList<LogDetails> readLogEntries(LogStreamReader xStream,
			long fileSize, boolean indexing) throws IOException {
		LogParser parser = new LogParser();
		parser.setIndexing(indexing);

		SAXParser xReader = null;
		LinkedList<LogDetails> details;

		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setValidating(false);
			saxFactory.setNamespaceAware(true);
			// do not resolve external entities from the log contents
			saxFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			saxFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);

			xReader = saxFactory.newSAXParser();
			xReader.parse(new InputSource(xStream), parser);

			details = parser.getDetails();

		} catch (SAXParseException e) {
			// On a 1000-byte stream the lookup starts at 500; a negative result means no usable
			// event start, so null is returned.
			long offset = xStream.locateEventStart(fileSize / 2);

			if (offset < 0) {
				details = null;
			}

			else if (offset < fileSize) {
				// The later section is read first and the earlier one appended after it, so
				// entries from the start of the stream come last in the list.
				details = readLogEntries(xStream, xReader, parser, offset,
						fileSize);

				// if we have some details, also read the start of the stream
				if (offset > 0) {
					details.addAll(readLogEntries(xStream, xReader, parser, 0,
							offset));
				}
			} else if (offset > 0) {
				// The returned offset lies at or past the end of the stream, so only the section
				// before it is read.
				details = readLogEntries(xStream, xReader, parser, 0, offset);

			} else {
				details = null;
			}
		} catch (SAXException e) {

			getLogger().error("LOG_ERROR", e);
			return null;
		} catch (ParserConfigurationException e) {
			getLogger().error("LOG_ERROR", e);
			return null;
		} finally {
			if (xStream != null) {
				xStream.close();
			}
		}

		return details;
	}

	/**
	 * Reads the section from start to end, returning an empty list when it is one byte or less,
	 * and splitting it at its midpoint on a parse error.
	 */
	private LinkedList<LogDetails> readLogEntries(LogStreamReader reader,
			SAXParser parser, LogParser handler, long start, long end)
			throws IOException {
		LinkedList<LogDetails> details = new LinkedList<LogDetails>();

		// if given an invalid stream section, return empty details
		if (end > 0 && start >= end - 1) {
			return details;
		}

		reader.limit(start, end);

		try {
			parser.parse(new InputSource(reader), handler);
			details = handler.getDetails();
		} catch (SAXParseException e) {
			// For start 0 and end 400 the lookup starts at 200; an offset outside the section
			// leaves the list empty.
			long offset = reader.locateEventStart((end + start) / 2);

			if (offset < 0 || offset >= end) {
				// there is no start entry in this section so just return no
				// details
			}

			else {

				// ensure that we have actually moved forward in the stream
				if (offset < start) {
					// Clamping keeps the next recursion from covering bytes before this section.
					offset = start;
				}

				details.addAll(readLogEntries(reader, parser, handler, offset,
						end));
				// Only when the split point moved past start is there an earlier part left to
				// read.
				if (offset > start) {
					details.addAll(readLogEntries(reader, parser, handler,
							start, offset));
				}

			}
		} catch (SAXException e) {
			getLogger().error("LOG_ERROR", e);
			details = null;
		}

		return details;
	}
}
