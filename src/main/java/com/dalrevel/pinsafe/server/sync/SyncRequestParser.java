package com.dalrevel.pinsafe.server.sync;

import java.io.IOException;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to parse an XMLSync request and build up the associated Actuators.
 *
 */
public final class SyncRequestParser extends DefaultHandler {
  /**
   * Error code to indicate there is a problem parsing the XML.
   */
  private static final String SYNC_ERROR_DOCUMENT_MALFORMED = "SYNC_ERROR_DOCUMENT_MALFORMED";

  /**
   * The current Actuator to handle XML.
   */
  private AbstractSyncActuator actuator;

  /**
   * The Stack of Parent Actuators.
   */
  private Stack<AbstractSyncActuator> stack;

  /**
   * End the current actuator and restore the previous one from the stack.
   *
   * @param uri
   *          the namespace URI
   * @param localName
   *          the local name of the element (unused)
   * @param qName
   *          the qualified name of the element. This is the element name to
   *          match
   *
   * @throws SAXException
   *           if there is a document error
   */
  @Override
  public void endElement(final String uri, final String localName, final String qName)
                         throws SAXException {
    // end runs on the closing element's actuator before its parent is restored. A closing tag with
    // nothing left on the stack reports the document as malformed.
    try {
      actuator.end();
      actuator = stack.pop();
    } catch (EmptyStackException x) {
      throw new SAXException(SYNC_ERROR_DOCUMENT_MALFORMED);
    }
  }

  /**
   * Return the secret field.
   *
   * @return the secret field.
   */
  String getSecret() {
    // The cast holds only after a parse whose elements all closed, which restores the
    // SyncDocumentActuator set at the start of parse.
    return (((SyncDocumentActuator) actuator).getSecret());
  }

  /**
   * Method called by other Object to parse the XML. Creates the initial stack,
   * the initial SyncDocumentActuator and then calls the XML parser with this class
   * as a handler.
   *
   * @param xmlData
   *          the string of XML data posted from the client.
   *
   * @return the initial Actuator for this request, a SyncDocumentActuator.
   *
   * @throws ParserConfigurationException
   *           if the creation of the XML parser fails. Unlikely but possible.
   * @throws SAXException
   *           if there is an error in the XML.
   * @throws IOException
   *           if there is an error reading the string of XML.
   */
  public AbstractSyncActuator parse(final String xmlData) throws ParserConfigurationException,
                        SAXException, IOException {

    // The state is reset on every call, so one instance can parse several documents in turn. The
    // fields are shared, so two parses on one instance must not run at once.
    actuator = new SyncDocumentActuator();
    stack = new Stack<AbstractSyncActuator>();

    // A missing or empty body is reported as a malformed document, so SyncXML's catch blocks turn
    // it into an error reply.
    if ((xmlData == null) || (xmlData.length() == 0)) {
      throw new SAXException(SYNC_ERROR_DOCUMENT_MALFORMED);
    } else {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities from the posted XML
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Both features must be set on the factory before newSAXParser so that the parser is created
      // with them.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final StringReader xmlReader = new StringReader(xmlData);
      final InputSource xmlSource = new InputSource(xmlReader);
      final SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(xmlSource, this);
    }
    return (actuator);
  }

  /**
   * Handle the start of an XML element, instantiate the correct Actuator.
   *
   * @param uri
   *          The namespace uri (unused)
   * @param localName
   *          The local name (unused)
   * @param qName
   *          The element name, which is used to find the corresponding Actuator class
   *          to instantiate.
   * @param attributes
   *          the XML element attributes.
   *
   * @throws SAXException
   *           if there is an error in the XML. Caused if there is a missing, or
   *           duplicate XML element where only one should exist.
   */
  @Override
  public void startElement(final String uri, final String localName,
                           final String qName, final Attributes attributes)
      throws SAXException {

    // Every element name must be known to the current actuator, including the root, which is
    // looked up from the SyncDocumentActuator. An unknown name aborts the parse.
    AbstractSyncActuator a = actuator.getActuator(qName);

    if (a != null) {
      // Whatever addChild returns is pushed, and endElement restores it as the current actuator.
      stack.push(actuator.addChild(a));
      actuator = a;
      actuator.start(attributes);
    } else {
      throw new SAXException(SYNC_ERROR_DOCUMENT_MALFORMED);
    }
  }
}
