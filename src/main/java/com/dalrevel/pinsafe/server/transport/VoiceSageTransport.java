/*
 * Delivers SMS by posting a hand-built XML transaction over HttpURLConnection, rather than through
 * an HTTP base class. sendMessageText escapes each configured value and message field into the
 * XML, numbers the transaction from a per-instance counter, and sends the text as a UTF-8 POST. A
 * send succeeds when the server answers with HTTP 200 and the reply can be read. The reply body is
 * logged but its content is not checked.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VoiceSageTransport
	extends AbstractPINsafeTransport
{
	//
	// Class constants 

	private static final String DEFAULT_URL = "http://www.voicesage.com/api/SendSMS.aspx";
	/**
	 * The default protocol version is written into the transaction's version attribute unless
	 * another version is configured.
	 */
	private static final String DEFAULT_VERSION = "2.8";

	// Config names
	private static final String T_VOICESAGE_URL = "url";
	private static final String T_VOICESAGE_USERNAME = "username";
	private static final String H_VOICESAGE_PASSWORD = "password";
	private static final String T_VOICESAGE_VERSION ="version";
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger( VoiceSageTransport.class );

	// Instance variables
	private int transactionId = 0;

	public VoiceSageTransport( String name ) 
	{
		super( name );
		configGroup.registerString( T_VOICESAGE_URL, DEFAULT_URL );
		configGroup.registerString( T_VOICESAGE_USERNAME, "" );
		configGroup.registerEncrypted( H_VOICESAGE_PASSWORD );
		configGroup.registerString( T_VOICESAGE_VERSION, DEFAULT_VERSION );
		super.registerConfig();
	}

	@Override
	public String getName() 
	{
		return "voicesage";
	}

	// Escapes XML special characters for use in text or attribute values
	private static String escapeXml( String value )
	{
		// Null passes through unchanged. Appending that null to the StringBuilder in
		// sendMessageText writes the four characters "null".
		if ( value == null )
		{
			return value;
		}
		// Works one character at a time, so an & is never escaped twice. For example, a<b & 'c'
		// becomes a&lt;b &amp; &apos;c&apos;.
		StringBuilder escaped = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch ( c )
			{
				case '&': escaped.append( "&amp;" ); break;
				case '<': escaped.append( "&lt;" ); break;
				case '>': escaped.append( "&gt;" ); break;
				case '"': escaped.append( "&quot;" ); break;
				case '\'': escaped.append( "&apos;" ); break;
				default: escaped.append( c );
			}
		}
		return escaped.toString();
	}

	@Override
	protected boolean sendMessageText(String destination, String text,
			                                boolean alert) 
	{
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		message.append("<transaction id=\"");
		// The counter is incremented before it is used, so the first transaction of an instance
		// has id 1, the next 2, and so on. The counter is kept only in memory, per instance.
		message.append(++transactionId);
		message.append("\" version=\"");
		message.append(escapeXml(configGroup.getString(T_VOICESAGE_VERSION)));
		message.append("\" username=\"");
		message.append(escapeXml(configGroup.getString(T_VOICESAGE_USERNAME)));
		message.append("\" password=\"");
		message.append(escapeXml(configGroup.getEncrypted(H_VOICESAGE_PASSWORD)));
		message.append("\">");
		message.append("<SMS><recipient>");
		message.append(escapeXml(destination));
		message.append("</recipient>");
		message.append("<text>");
		message.append(escapeXml(text));
		message.append("</text></SMS></transaction>");
		
		URL url = null;
		try
		{
			// A malformed configured URL logs a warning and returns false before any connection is
			// opened.
			url = new URL( configGroup.getString( T_VOICESAGE_URL  ) );
		}
		catch ( MalformedURLException e )
		{
			logger.warn( "LOG_HTTP_TRANSPORT_ERROR", "MALFORMED_URL" );
			return false;
		}
		
		boolean result = false;
		HttpURLConnection conn = null;
		try 
		{
			conn = (HttpURLConnection) url.openConnection();
			// The connect timeout is 180000 ms, which is three minutes.
			conn.setConnectTimeout(180000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml" );
			conn.setRequestProperty("Content-Encoding", "UTF-8");

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The body is encoded as UTF-8 to match the encoding declared in the XML prolog.
			out.write(message.toString().getBytes("UTF-8"));
			out.flush();
			out.close();

			int httpResponseCode = conn.getResponseCode();
			// Only status 200 counts as delivered. Any other code, including other 2xx codes, is
			// logged with its reason phrase and leaves result false.
			if (httpResponseCode != 200) 
			{
				logger.warn( "LOG_HTTP_TRANSPORT_ERROR", 
					           String.valueOf( httpResponseCode ) + " " +  conn.getResponseMessage());
			} 
			else 
			{
				BufferedReader in = 
					new BufferedReader(new InputStreamReader(conn.getInputStream()));

				result = true;
				String line;
				StringBuilder response = new StringBuilder();

				// readLine strips line endings, so each line is re-joined with a single \n before
				// the whole reply is logged.
				while ((line = in.readLine()) != null) 
				{
					response.append(line);
					response.append("\n");
				}
				in.close();
				logger.info("VOICESAGE_RESPONSE",response);
			}
		} 
		catch (IOException e) 
		{
			// Any I/O failure while connecting, writing or reading is logged as a warning, and
			// result keeps the value it had at that moment.
			logger.warn( "LOG_HTTP_TRANSPORT_ERROR", e.getLocalizedMessage() );
		}
		finally
		{
			// conn is non-null once openConnection has succeeded, so the connection is released on
			// every path after that point.
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		return result;
	}
}
