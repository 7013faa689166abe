/*
 * Sends SMS through a SOAP web service. The constructor registers namespace, URL, login and
 * password settings, subscribes itself to configuration changes, and calls reloadConfiguration
 * once, so the base class holds the current namespace and request URL from the start. The
 * overridden hooks work as a set: one builds an envelope with an empty header and body, one fills
 * the body with the sendShortMessage request, and one judges the parsed reply. A message counts as
 * sent only when the reply body holds exactly one sendShortMessageResponse, which holds exactly
 * one return element whose text is exactly "0".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VodafonePTSMSTransport
        extends AbstractSoapTransport
        implements ConfigurationListener
{
    private static String defaultsmsNamespace = "http://smswebservices.vodafone.pt/SmsBroadcast";

    private static final String T_VODAFONEPT_LOGIN = "login";
    private static final String T_VODAFONEPT_PASSWORD = "password";
    private static final String T_VODAFONE_NAMESPACE = "namespace";
    private static final String T_VODAFONEPT_URL = "url";

    private static final String SOAP_ACTION_WITH_NS = "sms:sendShortMessage";
    private static final String SOAP_ACTION_WITHOUT_NS = "sendShortMessage";

    private static PINsafeLogger logger = PINsafeLogger.getLogger( VodafonePTSMSTransport.class );


    /**
     * Creates a new VodafonePTSMSTransport with the specified identifier.
     * @param identifier the logical identifier for this transport
     */
    public VodafonePTSMSTransport( String identifier )
    {
        // The base class starts with the built-in namespace and the unprefixed action name. The
        // namespace is replaced by the configured one once reloadConfiguration runs below.
        super( identifier, defaultsmsNamespace, SOAP_ACTION_WITHOUT_NS, logger );
        configGroup.registerString( T_VODAFONE_NAMESPACE, defaultsmsNamespace );
        configGroup.registerString( T_VODAFONEPT_URL, "" );
        configGroup.registerString( T_VODAFONEPT_LOGIN, "" );
        configGroup.registerString( T_VODAFONEPT_PASSWORD, "" );
        registerConfig();
        configGroup.addListener( this );
        // Null lists are acceptable here because reloadConfiguration never touches its errors or
        // infoMessages arguments.
        reloadConfiguration( configGroup, null, null );
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractSoapTransport#createSoapEnvelope()
     */
    @Override
    protected Element createSoapEnvelope()
    {
        String namespace;

        try
        {
            namespace = configGroup.getString( T_VODAFONE_NAMESPACE );

            DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
            // prefixes are written literally into the element names
            docFact.setNamespaceAware( false );
            DocumentBuilder docBuild = docFact.newDocumentBuilder();
            Document doc = docBuild.newDocument();

            // With a namespace-unaware factory, the xmlns attributes are ordinary attributes. On
            // serialization they declare the soap and sms prefixes used in the literal element
            // names.
            Element envelope = doc.createElement( "soap:Envelope" );
            envelope.setAttribute( "xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/" );
            // The sms prefix is bound to the configured namespace, which is the same namespace
            // createMessage uses for the sms:sendShortMessage element.
            envelope.setAttribute( "xmlns:sms", namespace );

            doc.appendChild( envelope );

            // Header and Body are appended in this order. The header stays empty because
            // createHeader adds nothing.
            Element header = doc.createElement( "soap:Header" );
            envelope.appendChild( header );

            Element body = doc.createElement( "soap:Body" );
            envelope.appendChild( body );

            // The envelope element is returned rather than the Document. Callers can reach the
            // Document through getOwnerDocument, as createMessage does.
            return envelope;
        }
        catch ( ParserConfigurationException e )
        {
            logger.fatal( "ERR_XML_NOT_IMPLEMENTED" );
            // On a parser configuration failure, a fatal entry is logged and null is returned
            // instead of an envelope.
            return null;
        }
    }

    /**
     * The service needs nothing in the SOAP header, so it is left empty.
     */
    @Override
    protected void createHeader( Element soapHeader, String destination, String text, boolean alert )
    {
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractSoapTransport#createMessage(java.lang.String, java.lang.String, boolean)
     */
    @Override
    protected void createMessage( Element soapBody,
                                  String destination,
                                  String text,
                                  boolean alert )
    {
        // Builds this body: sendShortMessage, containing authentication (msisdn and password),
        // then text, then destination with type MSISDN. Only the action element carries the
        // configured namespace. Its children are created without one.
        Document doc = soapBody.getOwnerDocument();

        String namespace = configGroup.getString( T_VODAFONE_NAMESPACE );
        // add namespaced <sms:sendShortMessage>
        Element action = doc.createElementNS( namespace, SOAP_ACTION_WITH_NS );

        Element authenticationElem = doc.createElement( "authentication" );
        action.appendChild( authenticationElem );

        //<msisdn>
        Element loginElem = doc.createElement( "msisdn" );
        // The configured login value is sent as the msisdn element inside authentication.
        loginElem.setTextContent( configGroup.getString( T_VODAFONEPT_LOGIN ) );
        authenticationElem.appendChild( loginElem );

        //<password>
        Element passwordElem = doc.createElement( "password" );
        passwordElem.setTextContent( configGroup.getString( T_VODAFONEPT_PASSWORD ) );
        authenticationElem.appendChild( passwordElem );

        //<text> add text of the message
        Element textoElem = doc.createElement( "text" );
        // setTextContent stores the message as a text node, so characters such as < and & are
        // escaped when the document is serialized.
        textoElem.setTextContent( text );
        action.appendChild( textoElem );

        //<destination> adds destination -- needs to be MSISDN
        Element destinoElem = doc.createElement( "destination" );
        destinoElem.setAttribute( "type", "MSISDN" );

        destinoElem.setTextContent( destination );
        action.appendChild( destinoElem );
        // The action is attached to the body only after all its children are built.
        soapBody.appendChild( action );
    }

    @Override
    protected String getMessageId() {
        // No message id is supplied for this transport.
        return null;
    }

    
    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractPINsafeTransport#getName()
     */
    @Override
    public String getName()
    {
        return "vodaphoneptsms";
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractSoapTransport#getResult(org.w3c.dom.Element, java.lang.String, java.lang.String)
     */
    @Override
    protected boolean getResult( Document response, String namespace, String messageID )
    {
        // Serializes the whole reply and prints it to standard output. A TransformerException here
        // only prints a stack trace, and evaluation of the reply continues below.
        try
        {
            Source source = new DOMSource( response );
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult( stringWriter );
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();

            transformer.transform( source, result );

            String converted = stringWriter.getBuffer().toString();
            System.out.println( "*************************** The result ***************************" );

            System.out.println( "SOAP message response=" + converted );
        }
        catch ( TransformerException e )
        {
            e.printStackTrace();
        }

        // Stays false unless every check below succeeds.
        boolean result = false;

        NodeList nodes = null;

        // get body of the soap message
        nodes = response.getDocumentElement()
                .getElementsByTagNameNS( "http://schemas.xmlsoap.org/soap/envelope/", "Body" );
        // Body is matched by the SOAP envelope namespace URI and local name, so it is found
        // whatever prefix the reply uses. If there is none, the messageID argument is logged.
        if ( nodes.getLength() == 0 )
        {
            logger.error( "LOG_VODAFONEPT_RESPONSE_NO_BODY", messageID );
        }
        else
        {
            System.out.println( "found response body" );
            Element body = (Element) nodes.item( 0 );

            namespace = configGroup.getString( T_VODAFONE_NAMESPACE );

            // check for sendShortMessageResponse
            nodes = body.getElementsByTagNameNS( namespace, "sendShortMessageResponse" );
            // Zero or several sendShortMessageResponse elements leave the result false without a
            // log entry. The same holds for the return element below.
            if ( nodes != null && nodes.getLength() == 1 )
            {
                System.out.println( "found sendShortMessageResponse element" );
                Element returnElem = (Element) nodes.item( 0 );

                // getElementsByTagName matches by name at any depth under the response element,
                // not only direct children.
                nodes = returnElem.getElementsByTagName( "return" );
                if ( nodes != null && nodes.getLength() == 1 )
                {
                    System.out.println( "found return element" );
                    Element resultCodeElem = (Element) nodes.item( 0 );

                    String resultCode = resultCodeElem.getTextContent();
                    System.out.println( "result code=" + resultCode );

                    // result code <> 0 error on SMS sending!!
                    if ( resultCode == null || !resultCode.equals( "0" ) )
                    {
                        logger.error( "LOG_VODAFONEPT_ERROR code=" + resultCode );
                    }
                    else
                    {
                        result = true;
                        logger.info( "LOG_VODAFONEPT_MESSAGE_SENT" );
                        System.out.println( "message confirmed as sent" );
                    }
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.config.ConfigurationListener#reloadConfiguration(com.dalrevel.pinsafe.server.config.ConfigurationGroup, java.util.List, java.util.List)
     */
    @Override
    public void reloadConfiguration( ConfigurationGroup group, List<String> errors, List<String> infoMessages )
    {
        // Runs once from the constructor and again on each configuration change. New namespace and
        // URL values reach the base class through these setters, so later requests use them.
        setNamespace( configGroup.getString( T_VODAFONE_NAMESPACE ) );
        setRequestUrl( group.getString( T_VODAFONEPT_URL ) );
    }
}
