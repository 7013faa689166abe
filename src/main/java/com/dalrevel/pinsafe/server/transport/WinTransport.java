/*
 * Sends one SMS by posting a form whose WIN_XML field holds an XML delivery document to one of
 * four fixed gateway addresses, and reports success only when the gateway's reply carries the
 * request status "R0". The constructor registers a user name, an encrypted password and a gateway
 * choice. sendMessageText reads those settings, builds and posts the form body, then passes the
 * decoded reply to extractElement to pull out the status. A class-wide counter, shared by every
 * instance, gives each message a four-digit transaction number.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

   public class WinTransport extends AbstractPINsafeTransport
   {
      private static final PINsafeLogger logger = PINsafeLogger.getLogger( WinTransport.class );

      /**
       * Shared by every instance and changed only inside the synchronized block in
       * sendMessageText, so concurrent sends never read or write it at the same time.
       */
      private static int transactionID = 0;
      private static final String typeID = "2";

      private static final String standard = "http://gateway3.go2mobile.net:10030/gateway/v3/gateway.aspx";
      private static final String secure = "https://gateway3.go2mobile.net:14430/gateway/v3/gateway.aspx";
      private static final String dual = "http://bulk.wingateway.com:3003/gateway/v3/gateway.aspx";
      private static final String secureDual = "https://bulk.wingateway.com:3443/gateway/v3/gateway.aspx";
   
      /**
       * Option names for the "url" choice. sendMessageText compares the chosen value against
       * these, ignoring case, to pick one of the four gateway addresses.
       */
      private static final String[] urlOptions =
      {
         "Standard", "Secure", "Dual", "DualSecure"
      };
   
      private final ConfigurationChoice urlChoice;

      public WinTransport( String identifier )
      {
         super( identifier );
         configGroup.registerString( "usr", "" );
         configGroup.registerEncrypted( "pwd" );
         // The choice is created from the configuration group, given its four options and
         // defaulted to "Secure" before registerConfig runs.
         urlChoice = configGroup.getChoice( "url" );
         urlChoice.registerOptions( urlOptions );
         urlChoice.setDefault( "Secure" );
         super.registerConfig();
      }
   
      /**
       * Returns the text between the first opening tag and the first closing tag of the named
       * element, or an empty string when either tag is absent. For example,
       * "<REQUESTID>X_R0</REQUESTID>" with element "REQUESTID" yields "X_R0".
       */
      private String extractElement( String response , String element )
      {
         String startElement = "<" + element + ">";
         String endElement = "</" + element + ">";
         int start = response.indexOf( startElement );
         int end =  response.indexOf( endElement );
      
         if ( start != -1 && end != -1 )
         {
            start += startElement.length();
            return response.substring( start , end );
         }
         return "";
      
      }

      @Override
      public String getName()
      {
         return "WinTransport";
      }

      @Override
      protected boolean sendMessageText( String destination , String message , boolean alert )
      {
         HttpURLConnection conn = null;
         try 
         {
            URL url;
            String gateway = urlChoice.getValue();

            // Any value other than Secure, Dual or DualSecure, including Standard, falls through
            // to the standard address.
            if ( gateway.equalsIgnoreCase( "Secure" ) )
            {
               url = new URL( secure );
            }
            else if ( gateway.equalsIgnoreCase( "Dual" ) )
            {
               url = new URL( dual );
            }
            else if ( gateway.equalsIgnoreCase( "DualSecure" ) )
            {
               url = new URL( secureDual );
            }
            else
            {
               url = new URL( standard );
            }
            // Every value is URL-encoded as UTF-8, so the finished form body contains only ASCII
            // characters.
            StringBuffer request = new StringBuffer();
            request.append( "User=" );
            request.append( URLEncoder.encode( configGroup.getString( "usr" ) , "UTF-8" ) );
            request.append( "&Password=" );
            request.append( URLEncoder.encode( configGroup.getEncrypted( "pwd" ) , "UTF-8" ) );
            request.append( "&RequestID=" );
            request.append( URLEncoder.encode( "1234" , "UTF-8" ) );
            request.append( "&WIN_XML=" );
            request.append( URLEncoder.encode( "<?xml version=\"1.0\" standalone=\"no\"?>\r\n" , "UTF-8" ) );
            request.append( URLEncoder.encode( "<! DOCTYPE WIN_DELIVERY_2_SMS SYSTEM \"winbound_messages_v1.dtd\">\r\n" , "UTF-8" ) );

            // The destination is always sent with a leading plus: "447700900000" becomes
            // "+447700900000", while a number already starting with "+" is left unchanged.
            if ( !destination.startsWith( "+" ) )
            {
               destination = "+" + destination;
            }

            String tid;
            synchronized ( WinTransport.class )
            {
               // The counter wraps at 10000, so successive values run 1 to 9999 and then 0. The
               // class lock is needed because the field is static.
               tid = Integer.toString( transactionID = ( transactionID + 1 ) % 10000 );
            }

            Element msg = new Element( "SMSMESSAGE" );
            msg.addContent( new Element( "DESTINATION_ADDR" , destination ) );
            msg.addContent( new Element( "TEXT" , message ) );
            // Left-pads to four digits. For tid "7", "0000".substring(1) is "000", giving "0007";
            // a four-digit tid gets an empty pad.
            msg.addContent( new Element( "TRANSACTIONID" , "0000".substring( tid.length() ) + tid ) );
            msg.addContent( new Element( "TYPEID" , typeID ) );
            msg.addContent( new Element( "SERVICEID" , "1" ) );
            msg.addContent( new Element( "COSTID" , "1" ) );
         
            Element sms = new Element( "WIN_DELIVERY_2_SMS" ).addContent( msg );

            // The serialised SMS document is appended right after the encoded prolog and DOCTYPE,
            // completing the WIN_XML value.
            request.append( URLEncoder.encode( sms.toString() , "UTF-8" ) );

            conn = ( HttpURLConnection ) url.openConnection(); 
            conn.setDoInput( true );
            conn.setDoOutput( true );
            conn.setUseCaches( false );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type" , "application/x-www-form-urlencoded" );
            conn.setRequestProperty( "Content-Encoding" , "UTF-8" ); 

            DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
            // writeBytes keeps only the low byte of each char, and that loses nothing here because
            // the URL-encoded body is pure ASCII.
            out.writeBytes( request.toString() );
            out.flush();
            out.close();
         
            int responseCode = conn.getResponseCode();
         
            if ( responseCode == 200 )
            {
               // Lines are joined without separators, and the whole reply is URL-decoded before
               // the REQUESTID element is searched for.
               BufferedReader br = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
         
               StringBuffer b = new StringBuffer();

               String l;
               while ( ( l = br.readLine() ) != null )
               {
                  b.append( l );
               }
               br.close();
               String r = URLDecoder.decode( b.toString() , "UTF-8" );
               String id = extractElement( r , "REQUESTID" );
	       // Keeps only the part after the last underscore, so "ABC_R0" gives "R0". An id with no
	       // underscore, or whose only underscore is its first character, is compared unchanged.
	       int c = id.lastIndexOf( "_" );
	       if ( c > 0 )
		{
		    id = id.substring( c + 1 );
		}
               if ( id.equals( "R0" ) )
               {
                  return true;
               }
               logger.warn( "Not OK " + id );
            }
            else
            {
               logger.warn( "Not OK " + responseCode );
            }  
         } 
         catch ( IOException x )
         {
            // A malformed address, an unsupported encoding and connection failures are all
            // IOExceptions here. Each is logged, and the method returns false.
            logger.warn( "Error sending message: " + x );
         }
         finally
         {
            // Runs on every path, including the early return of true, so the connection is always
            // released.
            if ( conn != null )
            {
               conn.disconnect();
            }
         }
         return false;
      }
   }
