/*
 * Sends one SMS as an HTTP GET whose XMLPost query parameter carries a URL-encoded XML request
 * holding the configured user name, encrypted password, message text and destination. The
 * constructor registers the three settings that sendMessageText reads. Success rests only on an
 * HTTP 200 status: the reply body is read through and closed, but its content does not change the
 * result. Failures are logged under LOG_TXTTOOLS_FAIL and reported as false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Implements the XML-POST API provided by txtTools (sending transport).
 *
 */
public class txtToolsTransport
   extends AbstractPINsafeTransport
{
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger( txtToolsTransport.class );

    private static final String DEFAULT_URL = "http://www.txttools.co.uk/connectors/XML/xml.jsp";
 
    /**
     * The constructor.
     * @param ident
     */
    public txtToolsTransport( final String ident )
    {
        super( ident );

        // The url setting defaults to the built-in address, the username defaults to empty, and
        // the password is kept as an encrypted setting.
        configGroup.registerString( "url", DEFAULT_URL );
        configGroup.registerString( "username", "" );
        configGroup.registerEncrypted( "password" );
        super.registerConfig();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.
     * AbstractPINsafeTransport#getName()
     */
    @Override
    public String getName()
    {
         return "txttools";
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.
     * AbstractPINsafeTransport#sendMessageText(java.lang.
     * String, java.lang.String, boolean)
     */
    @Override
    protected boolean sendMessageText( final String dest, final String text, final boolean alert )
    {
        String destination = dest;
        boolean result = false;
        try
        {
            // Converts E.164 to international dialling format: "447700900000" becomes
            // "00447700900000", while numbers starting with "+" or "00" pass through unchanged.
            if ( !destination.startsWith( "+" ) && !destination.startsWith( "00" ) )
            {
                // convert E.164 format to International Dialling format
                destination = "00" + destination;
            }

            // Builds Request containing Authentication (Username, Password) and Message
            // (MessageText, Phone, Type fixed at "1"). Each addContent returns the element it was
            // called on, which lets the calls chain.
            Element xmlRequestBuffer =
                new Element( "Request" ).addContent(
                    new Element( "Authentication" ).addContent(
                        new Element( "Username", configGroup.getString( "username" ) ) ).addContent(
                        new Element( "Password", configGroup.getEncrypted( "password" ) ) ) ).addContent(
                    new Element( "Message" ).addContent( new Element( "MessageText", text ) ).addContent(
                        new Element( "Phone", destination ) ).addContent( new Element( "Type", "1" ) ) );

            // The XML is placed in the query string, with "UTF8" accepted by Java as an alias for
            // UTF-8.
            URL url =
                new URL( configGroup.getString( "url" ) + "?XMLPost="
                        + URLEncoder.encode( xmlRequestBuffer.toXML(), "UTF8" ) );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );

            // Reading the response code sends the request and waits for the reply status.
            int httpResponseCode = conn.getResponseCode();
            if ( httpResponseCode == 200 )
            {
                BufferedReader br =
                    new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
                // The finally block closes the reader even if reading a line throws.
                try
                {
                    StringBuffer results = new StringBuffer();
                    String oneline;
                    while ( ( oneline = br.readLine() ) != null )
                    {
                        results.append( oneline );
                    }
                }
                finally
                {
                    br.close();
                }
                result = true;
            }
            else
            {
                // For a non-200 status, the log records the numeric code and the server's reason
                // phrase, and result stays false.
                LOGGER.warn( "LOG_TXTTOOLS_FAIL", 
                    String.valueOf( httpResponseCode ) + " " + conn.getResponseMessage() );
            }
        }
        catch ( IOException x )
        {
            // This also catches a malformed configured URL, so a bad url setting is logged rather
            // than thrown.
            LOGGER.warn( "LOG_TXTTOOLS_FAIL" , x );
        }
        return result;
    }

}
