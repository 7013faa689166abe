/*
 * Sends SMS as an XML SMS_MT_Traffic document posted over HTTP. sendMessageText builds one
 * SMS_MT_Message containing an id from the shared Mid generator, the creation time, the operator,
 * a country code and a national number split from the destination, the text, and the configured
 * charges and sender, then posts it as UTF-8 text/xml. The reply is joined into one string,
 * URL-decoded and judged by its opening RESULT tag, succeeding only when that tag contains "ok".
 * Failures are logged and return false.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class MobillionTransport extends AbstractPINsafeTransport {
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(MobillionTransport.class);
	private static int count = 0;
	
	/**
	 * Static, so all instances share one generator, and each constructor call replaces it with a
	 * new one whose counter starts again at 0.
	 */
	private static Mid mid;
	
	public MobillionTransport (String identifier) {
		super(identifier);
		configGroup.registerString("URL", "http://smsgw.nl/XMLSMS/MT/xmlmt.msp");
		configGroup.registerEncrypted("MOB PASSWORD");
		configGroup.registerString("APPLICATION", "");
		configGroup.registerString("DEFAULT_COUNTRY_CODE", "+31");
		configGroup.registerString("OPERATOR", "1000");
		configGroup.registerBoolean("OVERWRITE",false);
		configGroup.registerString("CHARGESCURRENCY","EUR");
		configGroup.registerString("CHARGESAMOUNT","0");
		configGroup.registerString("SENDER","PINsafe");
		// Suffix added to every message id; registered with the values 50, 10 and 99.
		configGroup.registerLong("MIDSUFF",50, 10, 99);

		super.registerConfig();
		mid = new Mid();
	}

	@Override
	public String getName() {
		return "MobillionTransport";
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag of element, or ""
	 * when either is missing; for substring to succeed, the first closing tag must come after the
	 * opening tag.
	 */
	private String extractElement(String response, String element) {
		String startElement = "<" + element + ">";
		String endElement = "</" + element + ">";
		int start = response.indexOf(startElement);
		int end = response.indexOf(endElement);
		if (start != -1 && end != -1) {
			start += startElement.length();
			return response.substring(start, end);
		}
		return "";
	}
	
	@Override
	protected boolean sendMessageText(String dest, String message, boolean alert) {
		boolean result = false;
		
	    String password = configGroup.getEncrypted("MOB PASSWORD");

	    Element mt_traffic = new Element("SMS_MT_Traffic", new String[][]{{"password", password}});
	    Element mt_message = new Element("SMS_MT_Message");
	    // The id suffix comes from the MIDSUFF setting on each call, not from the Mid's own suffix
	    // field.
	    mt_message.addContent(new Element("MT_ID", mid.getNextMid(String.valueOf(configGroup.getLong("MIDSUFF")))));
	    
	    Calendar c = Calendar.getInstance();
	    // Day-first date with a 24-hour clock, in the JVM default time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    String timeCreated = sdf.format(c.getTime());
	    
	    mt_message.addContent(new Element("TIMECREATED", timeCreated));
	    mt_message.addContent(new Element("OPERATOR", configGroup.getString("OPERATOR")));

	    // need to split out country code from phone number
	    dest = dest.replace(" ", "");
	    String countryCode;

	    // The country code is "+" and the calling code libphonenumber reads from dest. dest starts
	    // with "+" here, so the "0" branch is never taken and a 0 is always prefixed. For example,
	    // "+31612345678" becomes "+31" and "0612345678", "+12125550100" becomes "+1" and
	    // "02125550100".
	    if (dest.startsWith("+")) {
	        int codeLength;
	        try {
	            // The null region means parsing depends on the leading "+"; a number that cannot
	            // be parsed returns false before any connection is opened.
	            codeLength = String.valueOf(PhoneNumberUtil.getInstance().parse(dest, null).getCountryCode()).length() + 1;
	        } catch (NumberParseException x) {
	            logger.warn("LOG_MOBILLION_FAIL", x);
	            return false;
	        }
	        countryCode = dest.substring(0, codeLength);
	        dest = (dest.startsWith("0") ? dest : "0" + dest.substring(codeLength));
	    } else
	        countryCode = configGroup.getString("DEFAULT_COUNTRY_CODE");

	    mt_message.addContent(new Element("COUNTRYCODE", countryCode));
	    mt_message.addContent(new Element("MSISDN", dest));
	    mt_message.addContent(new Element("MESSAGE", message));
	    mt_message.addContent(new Element("APPLICATION", configGroup.getString("APPLICATION")));
	    mt_message.addContent(new Element("CHARGESCURRENCY", configGroup.getString("CHARGESCURRENCY")));
	    mt_message.addContent(new Element("CHARGESAMOUNT", configGroup.getString("CHARGESAMOUNT")));
	    mt_message.addContent(new Element("SENDER", configGroup.getString("SENDER")));

	    // PID is added only when OVERWRITE is on, with 65 for alerts and 66 otherwise.
	    if (configGroup.getBoolean("OVERWRITE"))
	    {
	    	if (alert)
	    		mt_message.addContent(new Element("PID", "65"));
	    	else
	    		mt_message.addContent(new Element("PID", "66"));
	    }
	    
	    mt_traffic.addContent(mt_message);
	    
	     HttpURLConnection conn = null;
	     DataOutputStream out = null;
	     BufferedReader in = null;
	     try {
	        	URL url = new URL(configGroup.getString("URL"));
	            conn = (HttpURLConnection)url.openConnection();

	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type", "text/xml");
	            conn.setRequestProperty("Content-Encoding", "UTF-8");
	            out = new DataOutputStream(conn.getOutputStream());
	            
	            String xmlMessage = mt_traffic.toXML("1.0", "UTF-8");
	            
	            // write with getBytes keeps multi-byte UTF-8 characters, unlike writeBytes, which
	            // keeps only the low byte of each char.
	            out.write(xmlMessage.getBytes("UTF-8"));

	            out.flush();
	            out.close();
	            
	            int httpResponseCode = conn.getResponseCode();
	            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
	            	logger.warn("LOG_MOBILLION_FAIL", String.valueOf(httpResponseCode)+" "+conn.getResponseMessage());
	            }
	            else {
	            	in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String l;
					StringBuffer b = new StringBuffer();
					
					// Lines are joined with no separator, so the reply becomes a single line
					// before decoding.
					while ((l = in.readLine()) != null)
					    b.append(l);
					
					in.close();
				    // URL-decoding turns "+" into spaces and %xx sequences into characters; an
				    // invalid % sequence throws IllegalArgumentException, which the IOException
				    // handler does not catch.
				    String r = URLDecoder.decode(b.toString(), "UTF-8");
				    
				    //check success
				    if (r.contains("<RESULT") && r.contains(">"))
				    {
				    	// Trace: for "<X><RESULT code='ok'>..." the slice is "<RESULT code='ok'",
				    	// which contains "ok"; "ok" anywhere inside that tag counts.
				    	String error = r.substring(r.indexOf("<RESULT"));
					    error = error.substring(0, error.indexOf(">"));
					    if (error.contains("ok"))
					    	result=true;
				    } else {
				    	// Without a RESULT tag the MESSAGE element text is logged; a RESULT tag
				    	// without "ok" leaves result false and logs nothing.
				    	String error = extractElement(r, "MESSAGE");
				    	logger.warn("MOBILLION Error" + error);
				    }
				  			    
				    
				}
	          
			}
			catch (IOException x) {
				// An I/O failure is logged and result stays false; the finally block closes the
				// streams and disconnects in every case.
				logger.warn("LOG_MOBILLION_FAIL",x);
			}
			finally {
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(in);
				if (conn != null) conn.disconnect();
			}
			
			return result;
			
	}
	
	
	/**
	 * Builds message ids from a random prefix, a rolling counter and a suffix.
	 */
	private class Mid implements Serializable {
private String prefix;
private String suffix = "000";
private int count;
private Calendar c;
public Mid ()
{
	c = Calendar.getInstance();
	// The Random is seeded with the current time in milliseconds. The prefix is chosen once per
	// Mid, ranges from 0 to 98 and is not padded, so ids can differ in length by one character.
	Random sr = new Random(c.getTimeInMillis());
	prefix = String.valueOf(sr.nextInt(99));
	count = 0;
}

public Mid (String newSuffix)
{
	this();
	// Replaces the default "000" suffix that the no-argument getNextMid uses.
	suffix = newSuffix;
}

public String getNextMid()
{
	return getNextMid(suffix);
}

public String getNextMid (String suf)
{
	// The counter runs up to 99999 before resetting to 0. For
	// example, prefix "42", count 7 and suffix "50" give "420000750".
	count = (count >= 99999 ? 0 : count+1);
	// Padding and then keeping the last five characters gives a fixed width, so count 7 becomes
	// "000007" and then "00007".
	String mid = ("00000".concat(Integer.toString(count)));
	mid=mid.substring(mid.length()-5);
	return prefix
			.concat(mid)
			.concat(suf);
}
	}
	
	}
