package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.LinkedHashMap;

/**
 * Implements the HTTP GET API provided by Phonovation (sending transport).
 * This implementation just deals with sending a message (support for delivery traffic is not implemented).
 *
 */
public class VodafoneBulk2Transport
        extends AbstractHttpTransport
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger( VodafoneBulk2Transport.class );

    private static final String DEFAULT_URL = "http://api.interactsms.com/HTTP_API/V1/sendmessage.aspx";

    /*
     * Log resource used for the response of the HTTP Bulk api.
     */
    private static final String PHONOVATION_RESPONSE = "TRANSPORT_VODAFONE_ERROR";

    /*
     * Parameter names for the API credentials and sender.
     */
    private static final String PHONO_USERNAME = "User";
    private static final String PHONO_PASSWORD = "Password";
    private static final String PHONO_FROM = "From";
    private static final String PHONO_API_ID = "Api_id";


    /*
     * Parameter names for the API.
     */
    private static final String PHONO_DEST = "To";
    private static final String PHONO_MESSAGE = "Text";

    /*
     * Transport specific configuration parameters
     */
    private static final String T_PHONO_URL = "url";
    private static final String T_PHONO_USERNAME = "username";
    private static final String H_PHONO_PASSWORD = "password";
    private static final String T_PHONO_FROM = "from";
    private static final String T_PHONO_API_ID = "apiid";


    /**
     * The constructor.
     * @param ident
     */
    public VodafoneBulk2Transport( String ident )
    {
        super( ident );
        configGroup.registerString( T_PHONO_URL, DEFAULT_URL );
        configGroup.registerString( T_PHONO_USERNAME, "" );
        configGroup.registerEncrypted( H_PHONO_PASSWORD );
        configGroup.registerString( T_PHONO_API_ID, "" );
        configGroup.registerString( T_PHONO_FROM, "" );
        super.registerConfig();
    }


    private String cleanField( String toClean )
    {
        return toClean;
    }

    /*
     * Hook for message text handling; currently the same as any other field.
     */
    private String cleanMessage( String toClean )
    {
        return cleanField( toClean );
    }


    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractPINsafeTransport#getName()
     */
    @Override
    public String getName()
    {
         return "Vodafone2";
    }


    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.transport.AbstractPINsafeTransport#sendMessageText(java.lang.String, java.lang.String, boolean)
     */
    @Override
    protected boolean sendMessageText( String destination, String text, boolean alert )
    {
        String url = new String( configGroup.getString( T_PHONO_URL ) );

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put( PHONO_USERNAME, cleanField( configGroup.getString( T_PHONO_USERNAME ) ) );
        params.put( PHONO_PASSWORD, cleanField( configGroup.getEncrypted( H_PHONO_PASSWORD ) ) );
        params.put( PHONO_API_ID, cleanField( configGroup.getString( T_PHONO_API_ID ) ) );
        params.put( PHONO_FROM, cleanField( configGroup.getString( T_PHONO_FROM ) ) );
        params.put( PHONO_DEST, cleanField( destination ) );
        params.put( PHONO_MESSAGE, cleanMessage( text ) );

        boolean bResult = sendMessage( url, params );
        if ( bResult )
        {
            // We have some form of response from Phonovation
            String[] respLines = getResponse().split( "\n" );
            if ( respLines != null && respLines.length > 0 )
            {
                // First line is the status code. If it's not parsable, that's still
                // OK (so don't throw an exception).
                String respCode = respLines[0];
                int retCode = -1;
                try
                {
                    retCode = Integer.parseInt( respCode );
                }
                catch ( IllegalArgumentException e )
                {
                    // Don't care
                    retCode = -1;
                }
                String retMessage = "";
                if ( respLines.length > 1 )
                {
                    retMessage = respLines[1];
                }
                logger.info( PHONOVATION_RESPONSE, retCode, retMessage );
            }
        }

        return bResult;
    }

}
