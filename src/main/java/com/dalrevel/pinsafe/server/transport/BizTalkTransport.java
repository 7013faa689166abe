/*
 * Sends one SMS per call by posting an XML envelope over HTTP or HTTPS with NTLM authentication,
 * then reading a status tag from the reply. sendMessageText first builds the whole envelope: a
 * header with owner and access key, and a body with target, text and empty delay and validity
 * dates. It then creates a fresh HTTP client, registers NTLM credentials, posts the XML to the
 * configured host, port and context path, and decodes the reply. extractElement pulls the status
 * and error message out of that reply. The client is shut down in finally, so nothing is kept
 * between sends.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class BizTalkTransport extends AbstractPINsafeTransport {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(BizTalkTransport.class);

    private static final String B_BIZTALK_HTTPS     = "biztalkhttps";
    private static final String T_BIZTALK_HOST      = "biztalkhost";
    private static final String T_BIZTALK_CONTEXT   = "biztalkcontext";
    /**
     * Windows domain handed to the NTLM credentials along with user name and password.
     */
    private static final String T_BIZTALK_DOMAIN    = "bizdomain";
    private static final String T_BIZTALK_USERNAME  = "biztalkusername";
    private static final String H_BIZTALK_PASSWORD  = "biztalkpassword";
    private static final String N_BIZTALK_PORT      = "biztalkport";
    private static final String B_BIZTALK_DEBUG     = "biztalkdebug";
    /**
     * Name of the envelope's root element; the biztalkns setting is attached to it as the
     * xmlns:ns0 attribute.
     */
    private static final String T_BIZTALK_TAG       = "biztalktag";
    private static final String T_BIZTALK_NS        = "biztalkns";
    private static final String T_BIZTALK_OWNER     = "biztalkowner";
    /**
     * Encrypted value sent as the AccessKey header element, separate from the NTLM password below.
     */
    private static final String H_BIZTALK_KEY       = "biztalkkey";
    
    public BizTalkTransport(String identifier)
    {
        super(identifier);
        configGroup.registerString(T_BIZTALK_HOST, "");
        configGroup.registerString(T_BIZTALK_CONTEXT, "");
        configGroup.registerLong(N_BIZTALK_PORT, 80);
        configGroup.registerBoolean(B_BIZTALK_HTTPS, false);
        configGroup.registerString(T_BIZTALK_TAG, "");
        configGroup.registerString(T_BIZTALK_NS, "");
        configGroup.registerString(T_BIZTALK_OWNER, "");
        configGroup.registerEncrypted(H_BIZTALK_KEY);
        configGroup.registerString(T_BIZTALK_USERNAME, "");
        configGroup.registerEncrypted(H_BIZTALK_PASSWORD);
        configGroup.registerString(T_BIZTALK_DOMAIN, "");
        configGroup.registerBoolean(B_BIZTALK_DEBUG, false);
        super.registerConfig();
    }
    
    @Override
    public String getName() {
        return "BizTalkTransport";
    }
    
    /**
     * Returns the text between the first exact opening tag and the first closing tag, or an empty
     * string when either tag is missing; a tag that carries attributes does not match. For
     * example, "<ReturnType>S</ReturnType>" with "ReturnType" gives "S". If the closing tag comes
     * before the opening one, substring throws, and the catch in sendMessageText turns that into a
     * false result.
     */
    private String extractElement(String response, String element)
    {
        String startElement = "<" + element + ">";
        String endElement   = "</" + element + ">";
        
        int start = response.indexOf(startElement);
        int end = response.indexOf(endElement);
        
        if(start != -1 && end != -1)
        {
            start += startElement.length();
            return response.substring(start, end);
        }
        else
            return "";
    }

    @Override
    protected boolean sendMessageText(String dest, String message, boolean alert) {
        boolean debug = configGroup.getBoolean(B_BIZTALK_DEBUG);
        // The envelope is fully assembled before any network work, so the same string is both
        // posted and, in debug mode, logged.
        Element bizMessage = new Element(configGroup.getString(T_BIZTALK_TAG),
                                         new String[][] {{"xmlns:ns0", configGroup.getString(T_BIZTALK_NS)}});
        Element bizHeader = new Element("Header");
        Element bizMessageID = new Element("MessageId");
        bizMessageID.addAttributes(new String[][]{{"chkExist", "False"}, {"internalAck", "1"}, {"traceReq", "0"}});
        bizMessageID.addContent("");
        Element bizSmsOwner = new Element("SMSOwner", configGroup.getString(T_BIZTALK_OWNER));
        Element bizAccessKey = new Element("AccessKey", configGroup.getEncrypted(H_BIZTALK_KEY));
        bizHeader.addContent(bizMessageID);
        bizHeader.addContent(bizSmsOwner);
        bizHeader.addContent(bizAccessKey);
        
        Element bizBody = new Element("Body");
        // The destination is trimmed and given a leading plus when it lacks one: " 441234 "
        // becomes "+441234", while "+441234" is left as it is.
        dest = dest.trim();
        
        if(!dest.startsWith("+"))
            dest = "+".concat(dest);
        
        Element bizTarget = new Element("agSendTarget", dest);
        Element bizText = new Element("agSendMessage", new String[][] {
                                        {"agContentType", "Text"},
                                        {"agClassType", "2"},
                                        {"agSendNotification", "0"},
                                        {"procPty", "2"}});
        bizText.addContent(message);
        Element bizDelay = new Element("agSendDelayDate");
        bizDelay.addContent("");
        Element bizValid = new Element("agSendValidityDate");
        bizValid.addContent("");
        
        bizBody.addContent(bizTarget);
        bizBody.addContent(bizText);
        bizBody.addContent(bizDelay);
        bizBody.addContent(bizValid);

        bizMessage.addContent(bizHeader);
        bizMessage.addContent(bizBody);

        // build the HTTP client
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try
        {
            // Lists NTLM as the only preferred scheme for target authentication, so the client
            // chooses it when the server offers several schemes.
            List <String> authpref = new ArrayList <String>(); 
            authpref.add("NTLM"); 
            httpclient.getParams().setParameter("http.auth.target-scheme-pref", authpref); 
            
            // get hostname for credentials but only if we can
            String hostname = "";
            // The local host name fills the workstation field of the NTLM credentials; if it
            // cannot be resolved, the workstation is left empty and the send still goes ahead.
            try
            {
                InetAddress addr = InetAddress.getLocalHost();
                addr.getAddress();
                hostname = addr.getHostName();
            }
            catch (UnknownHostException e)
            {
                hostname = "";
            }
            NTCredentials creds = new NTCredentials(configGroup.getString(T_BIZTALK_USERNAME),
                                                    configGroup.getEncrypted(H_BIZTALK_PASSWORD), 
                                                    hostname, configGroup.getString(T_BIZTALK_DOMAIN));

            // Debug output shows the password only as its length, next to the user name, domain,
            // workstation and principal.
            if(debug)
                logger.info(new StringBuilder().append(" Username ").append(creds.getUserName()).append(" \n")
                        .append(creds.getPassword().length()).append("character password")
                        .append("\nDomain ").append(creds.getDomain()).append("\n Host ")
                        .append(creds.getWorkstation()).append("\nUPN ").append(creds.getUserPrincipal()).toString());

            //Use NTLM AUTH 
            httpclient.getCredentialsProvider().setCredentials(
                    AuthScope.ANY, creds);
            
            // The HTTPS flag only changes the scheme; the port still comes from biztalkport, whose
            // default of 80 is not switched when HTTPS is turned on.
            HttpHost target;
            
            if(configGroup.getBoolean(B_BIZTALK_HTTPS))
                target = new HttpHost(configGroup.getString(T_BIZTALK_HOST),
                                  configGroup.getLong(N_BIZTALK_PORT).intValue(),"https");
            else
                target = new HttpHost(configGroup.getString(T_BIZTALK_HOST),
                        configGroup.getLong(N_BIZTALK_PORT).intValue(),"http");
            
            new BasicHttpContext();
            
            // The request path is the context setting with a leading slash, so a context of
            // "sms/send" posts to "/sms/send"; the host and port travel separately in target.
            HttpPost httpost = new HttpPost("/".concat(configGroup.getString(T_BIZTALK_CONTEXT)));
            
            // The body is the envelope's string form, wrapped in a StringEntity with that class's
            // default content type and charset.
            httpost.setEntity(new StringEntity(bizMessage.toString()));

            if(debug)
            {
                logger.info("Message = ".concat(bizMessage.toString()));
                logger.info("Target = ".concat(target.toString()).concat("path ".concat(httpost.getURI().toString())));
            }

            // Execute and get the response.
            HttpResponse response1 = httpclient.execute(target, httpost);
            HttpEntity entity1 = response1.getEntity();

            // The reply is read in the platform's default charset, and line breaks are dropped as
            // the lines are joined.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(entity1.getContent()));
            
            String l;
            StringBuffer b = new StringBuffer();
            while ((l = in.readLine()) != null) {
                b.append(l);
            }
            in.close();
            if(debug)
                logger.info("response = ".concat(b.toString()));
            // The joined reply is URL-decoded as UTF-8 before any tag search, so "+" becomes a
            // space; a malformed percent escape throws and ends in the catch below, which returns
            // false.
            String r = URLDecoder.decode(b.toString(),"UTF-8");
            String error = extractElement(r, "ReturnType");
            // A return type of S or I, in either case, means success; any other value fails,
            // including the empty string returned when the tag is absent.
            if(error.equalsIgnoreCase("S") || error.equalsIgnoreCase("I"))
            {
                return true;
            }
            else
            {
                // On failure, the ReturnMessage text is logged when present; otherwise the whole
                // decoded reply is logged.
                error = extractElement(r, "ReturnMessage");
                if(error.length() > 0)
                    logger.warn("Biztalk Error" + error);
                else
                    logger.warn("Unknow Biztalk Error" + r);
                return false;
            }
        }
        catch(Exception e)
        {
            // Any exception from networking, decoding or tag extraction is logged and reported as
            // a failed send instead of being thrown.
            logger.warn("Bix Talk Error" + e.getLocalizedMessage());
            return false;
        }
        finally
        {
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
        }
    }
}
