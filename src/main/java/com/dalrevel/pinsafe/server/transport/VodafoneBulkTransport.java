/*
 * Sends one SMS through an HTTP gateway. The constructor registers the URL, user, encrypted
 * password and sender settings before calling registerConfig. sendMessageText turns those settings
 * and the message into named request parameters and hands them to the inherited sendMessage. It
 * then reads the reply through getResponse, and counts the send as done only when that reply text
 * contains "uccess".
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

public class VodafoneBulkTransport
        extends AbstractHttpTransport
{

    private static final PINsafeLogger logger = PINsafeLogger.getLogger( VodafoneBulkTransport.class );
    private static final String URL = "http://www.phonosms.com/submit/legacy.aspx";
    private static final String  T_VODA_URL = "vodaurl";
    private static final String  T_VODA_USERNAME = "vodausername";
    private static final String  H_VODA_PASSWORD = "vodapassword";
    private static final String  T_VODA_FROM = "vodalfrom";


    public VodafoneBulkTransport( String identifier )
    {
        super( identifier );
        // The built-in URL is the default, used until another value is configured.
        configGroup.registerString( T_VODA_URL, URL );
        configGroup.registerString( T_VODA_USERNAME, "" );
        configGroup.registerEncrypted( H_VODA_PASSWORD );
        configGroup.registerString( T_VODA_FROM, "" );
        super.registerConfig();
    }

    @Override
    public String getName()
    {
        return "VodafoneBulk";
    }

    @Override
    protected boolean sendMessageText( String destination, String text, boolean alert )
    {

        String url = new String( configGroup.getString( T_VODA_URL ) );

        // A LinkedHashMap keeps insertion order, so iterating params yields the parameters in the
        // order they are put below.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        //It's a send message 
        params.put( "SMS-Type", "Text" );
        params.put( "SMS-Content", text );
        params.put( "SMS-To", destination );
        params.put( "SMS-Reverse", "FALSE" );
        //Username/Password
        params.put( "SMS-User", configGroup.getString( T_VODA_USERNAME ) );
        params.put( "SMS-Password", configGroup.getEncrypted( H_VODA_PASSWORD ) );
        params.put( "SMS-DestType", "Single" );
        //Sender is only sent when one is configured
        String from = configGroup.getString( T_VODA_FROM );
        // An empty sender setting leaves out the SMS-Sender parameter entirely, rather than
        // sending an empty value.
        if ( !from.equalsIgnoreCase( "" ) )
        {
            params.put( "SMS-Sender", from );
        }
        //Who to notify of the acknowledgement
        params.put( "SMS-NotifyID", "200" );

        // When sendMessage fails, the reply is never checked and the method returns false without
        // its own log entry.
        if ( sendMessage( url, params ) )
        {
            String res = getResponse();
            // The match is case-sensitive on the substring, so both "Success" and "success" are
            // accepted. Any other reply is logged in full as a warning.
            if ( res.contains( "uccess" ) )
            {
                return true;
            }
            else
            {
                logger.warn( "VODAFONE ERROR:" + res );
            }
        }

        return false;
    }

}
