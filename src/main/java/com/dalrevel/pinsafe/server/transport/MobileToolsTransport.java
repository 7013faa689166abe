/*
 * Sends SMS by posting an XML gateway document, built from the configured login, password and
 * sender plus the destination and text, as a single form field named xml. sendMessageText escapes
 * and assembles the XML and then calls sendMessage. The overriding four-argument sendMessage
 * writes the form body and stores the reply in the mtresponse field, which sendMessageText reads
 * afterwards. A reply containing <transid> means success; otherwise the text inside <errortext> is
 * logged when it is found.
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
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MobileToolsTransport extends AbstractHttpTransport {
	/**
	 * Body of the most recent reply, with "\n" after each line; it is reset to "" at the start of
	 * every sendMessage call, so calls on one instance overwrite it.
	 */
	private String mtresponse;
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(MobileToolsTransport.class);

	private static final String URL = "https://xmlapi.mobiletools.dk";
	private static final String T_MOBILETOOLS_URL="mobiletoolsurl";
	private static final String T_MOBILETOOLS_FROM="mobiletoolfrom";
	private static final String T_MOBILETOOLS_USERNAME="mobiletoolsusername";
	private static final String H_MOBILETOOLS_PASSWORD="mobiletoolspassword";
	/**
	 * Opening tag searched for in a failed reply to extract the error text.
	 */
	private static final String ERROR_TEXT_TAG = "<errortext>";
	/**
	 * Constructor
	 * @param location The transport identifier.
	 */
	public MobileToolsTransport (String location) {
		super(location);

		configGroup.registerString(T_MOBILETOOLS_URL, URL);
		configGroup.registerString(T_MOBILETOOLS_USERNAME,"");
		configGroup.registerString(T_MOBILETOOLS_FROM, "");
		configGroup.registerEncrypted(H_MOBILETOOLS_PASSWORD);
		
		super.registerConfig();
	}
	
	@Override
	public String getName() {
		return "mobiletools";
	}

	/**
	 * Escapes characters that would break the XML element content.
	 */
	private static String escapeXml(String value) {
		// '&' is replaced first, so the entities added for '<' and '>' are not escaped twice. For
		// example, "a<b&c" becomes "a&lt;b&amp;c". A null value stays null and ends up as "null"
		// in the XML.
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected boolean sendMessageText(String destination, String text,boolean alert) {
		// Values are escaped because they are concatenated straight into element content; the
		// DOCTYPE line names gateway.dtd.
		String xml = "<!DOCTYPE gateway SYSTEM \"gateway.dtd\">\n"+
		"<gateway>\n"+
		" <user>\n"+ 
		" <login>"+escapeXml(configGroup.getString(T_MOBILETOOLS_USERNAME))+"</login>\n"+
		" <password>"+escapeXml(configGroup.getEncrypted(H_MOBILETOOLS_PASSWORD))+"</password>\n"+
		" </user>\n"+ 
		" <sms>\n"+
		" <to>"+escapeXml(destination)+"</to>\n"+
		" <message>"+escapeXml(text)+"</message>\n"+
		" <from>"+escapeXml(configGroup.getString(T_MOBILETOOLS_FROM))+"</from> "+
		" </sms>\n"+
		"</gateway>\n";
		
		String url = new String(configGroup.getString(T_MOBILETOOLS_URL));
		
		LinkedHashMap<String,String> parameters = new LinkedHashMap<String,String>();
		// The whole XML document is one parameter under the key xml, so with encoding on the body
		// becomes xml= followed by the URL-encoded document.
		parameters.put("xml", xml);
			
		// Success needs sendMessage to return true and the reply to contain <transid>; mtresponse
		// is read only after sendMessage has filled it.
		if (this.sendMessage(url, parameters))
			if (mtresponse.contains("<transid>")) return true;
			else {
			// error trap
				int indexOfErrorTextTag = mtresponse.indexOf(ERROR_TEXT_TAG);
				String errorMessage = "MOBILE_TOOLS_ERROR " + mtresponse;
				// Trace: the reply "<r><errortext>Bad login</errortext></r>" has the tag at index
				// 3, the rest is "Bad login</errortext></r>", and the logged text is
				// "MOBILE_TOOLS_ERROR Bad login". When the tag is absent or at index 0, the whole
				// reply stays in the message.
				if (indexOfErrorTextTag > 0) {
					// contains error text tag, so keep only the text that follows it
					mtresponse = mtresponse.substring(indexOfErrorTextTag + ERROR_TEXT_TAG.length());
					if (mtresponse.contains("<")) 
						errorMessage = "MOBILE_TOOLS_ERROR " + mtresponse.substring(0, mtresponse.indexOf('<'));
				}
				logger.warn(errorMessage);				
			}
		
		return false;
	}
	@Override
	protected boolean sendMessage(String SMSurl, LinkedHashMap<String, String> parameters, LinkedHashMap<String, String> headers,boolean encode)	{
	
		mtresponse = "";
		
		// check the URL
		URL url;
		try {
			// A malformed URL is logged and returns false before any connection is attempted.
			url = new URL(SMSurl);
		} catch (MalformedURLException e) {
			url = null;
			logger.warn("LOG_HTTP_TRANSPORT_ERROR","MALFORMED_URL");
			return false;// can't do anything else
		}		
		
		try {			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// The timeout comes from the inherited T_TIMEOUT setting and limits only connecting,
			// not reading the reply.
			conn.setConnectTimeout(configGroup.getLong(T_TIMEOUT).intValue());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");			
			if (encode) conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Encoding", "UTF-8");
			
			if (headers!=null) {
				Iterator<String> keys = headers.keySet().iterator();

				while (keys.hasNext()) {
					String key = keys.next().toString();
					conn.setRequestProperty(key, headers.get(key));					
				}
			}			

			// Getting the output stream opens the connection, so all request properties must be
			// set above this point.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			
			
			if (parameters!=null) {
				Iterator<String> keys = parameters.keySet().iterator();
				String rs="";
					while (keys.hasNext()) {
						String key = keys.next().toString();
						// An empty key writes only the value, with no "=" before it.
						if ("".equals(key)) {
							if (encode)
							{
								// removes the "=" sign when there's no key
								out.writeBytes(URLEncoder.encode(parameters.get(key),"UTF8"));
								rs=rs.concat(URLEncoder.encode(parameters.get(key),"UTF8"));
							}
							else 
							{
								// removes the "=" sign when there's no key
								out.writeBytes(parameters.get(key));
								rs=rs.concat(parameters.get(key));
							}
							
								
						}
						else
							{
										if (encode) {
										// For example, key xml with value "<a>" writes
										// "xml=%3Ca%3E".
										out.writeBytes(key + "=" + URLEncoder.encode(parameters.get(key),"UTF8"));
										rs=rs.concat(key + "=" + URLEncoder.encode(parameters.get(key),"UTF8"));
										}
										else 
										{out.writeBytes(key + "=" + parameters.get(key));
										rs=rs.concat(key + "=" + parameters.get(key));
										}
							}
						// An "&" is written only between pairs, never after the last pair.
						if (keys.hasNext()) {
							out.writeBytes("&");
							rs=rs.concat("&");
						}
					}
			}
			
			
			out.flush();
			out.close();
			

			int httpResponseCode = conn.getResponseCode();
			
			// Process the response
			if (httpResponseCode != HttpURLConnection.HTTP_OK) {
				logger.warn("LOG_HTTP_TRANSPORT_ERROR",String.valueOf(httpResponseCode)+" "+conn.getResponseMessage());
				
				// On a non-200 status the body is still read into mtresponse and logged, and
				// result is set to false.
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
			    String line = in.readLine();
			    mtresponse="";
			    while (line != null) {
			    	mtresponse=mtresponse.concat(line)+"\n";
			    	line = in.readLine();			    	 			    	
			    }
			    in.close();
			    logger.warn("LOG_HTTP_TRANSPORT_ERROR",String.valueOf(httpResponseCode)+" "+mtresponse);
			    result=false;
			    
			} 
			else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// A 200 status alone makes result true; the caller judges the body through
				// mtresponse.
				result=true;
			    String line = in.readLine();
			    mtresponse="";
			    while (line != null) {
			    	mtresponse=mtresponse.concat(line)+"\n";
			    	line = in.readLine();
			    	
			    }
			    in.close();
			}
			
		} catch (IOException x) {
			// I/O failures, including those while reading the reply, return false; mtresponse then
			// holds "" or a partly read body.
			logger.warn("LOG_HTTP_TRANSPORT_ERROR",x.getLocalizedMessage());		
			return false;
		}
		
		return result;	
		
	}
}
