/*
 * Wraps a JAX-RS client bound to one URL and posts requests to it as JAXB entities, plain text or
 * form data. The constructor chooses the kind of client. An https URL gets an SSL context built
 * for the protocol named by the sslProtocol property in the settings file, TLS by default, and a
 * plain URL gets a default client. close releases the client.
 */
package com.dalrevel.pinsafe.server.rest;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.rest.messages.RequestMessage;
import com.dalrevel.utility.ssl.DummyHostnameVerifier;
import com.dalrevel.utility.ssl.DummyTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ClientWrapper {
  private static final String SSL_PROTOCOL_PARAMETER_NAME = "sslProtocol";
  private static final String TLS					= "TLS";
  private static final String HTTPS                    = "https://";
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ClientWrapper.class);

  
  private Client                                       client;
  private String                                      url;
  private String                                      sslProtocol;
  
  
  /**
   * url must be non-null, since isSSL calls startsWith on it. getSSLProtocol must run before
   * getClient, because both SSL builders read the sslProtocol field when they create the context.
   */
  public ClientWrapper(String url, boolean allowSelfSigned) throws KeyManagementException, NoSuchAlgorithmException {
      sslProtocol = TLS;
      boolean isSSL = isSSL(url);
      sslProtocol = getSSLProtocol(); 
      client = getClient(isSSL, allowSelfSigned);
      this.url = url;
  }
  
  /**
   * Falls back to TLS when no settings path is known, when the property is missing or blank, or
   * when opening or loading the file throws IOException, which is logged. The stream is closed in
   * every case.
   */
  private String getSSLProtocol() {
      String sslProtocol = TLS;
      
      Properties p = new Properties();
      
      InputStream settingsInputStream = null;
      try {
          String path = PathStore.getPath(PathStore.Paths.SettingsFile);
          
          if (path != null) {
              settingsInputStream = new FileInputStream(new File(path));
              p.load(settingsInputStream);
              sslProtocol = p.getProperty(SSL_PROTOCOL_PARAMETER_NAME);
              if (StringUtils.isBlank(sslProtocol)) {
                  sslProtocol = TLS;
              }
          }
      } catch (IOException e) {
          LOGGER.error("SETTINGS_FILE_ERROR",  e);
      } finally {
          IOUtils.closeQuietly(settingsInputStream);
      }
      
      return sslProtocol;
  }

  
  /**
   * Each post method returns the raw Response; checking the status and reading or closing the
   * entity is left to the caller.
   */
  public Response postRequestMessage (RequestMessage requestMessage, MediaType mediaType) {
      Response response = client.target(url).
                                      request().
                                      post(Entity.entity(requestMessage, mediaType));           
      return response;
  }
  
  public Response postRequestString (String message) {
      
      Response response = client.target(url).
                                      request().
                                      post(Entity.entity(message, "text/plain"));           
      return response;
  }
  
  /**
   * Each map entry becomes a single-valued form field, which Entity.form sends as
   * application/x-www-form-urlencoded.
   */
  public Response postRequestForm(Map<String, String> params) {
      MultivaluedHashMap<String,String> paramsRequest = new MultivaluedHashMap<>(params);
      Response response = client.target(url).
              request().
              post(Entity.form(paramsRequest));           
      return response;
  }
  
  
  /**
   * An https URL with allowSelfSigned set gets the client from getClientIgnoreCerts. An https URL
   * without it gets the protocol-specific client, and any other URL gets a default client.
   */
  private Client getClient(boolean isSSL, boolean allowSelfSigned) throws KeyManagementException, NoSuchAlgorithmException {    
    if (isSSL && allowSelfSigned) {
        return getClientIgnoreCerts();
    } else {
        if (isSSL) {
            return getClientSSLProtocolSpecified();
        } else {
            return javax.ws.rs.client.ClientBuilder.newClient();
        }
        
    }
    
 
  
  }
  
 
  
 
  
  public Client getClientSSLProtocolSpecified() throws NoSuchAlgorithmException, KeyManagementException {
      SSLContext sslContext = SSLContext.getInstance(sslProtocol);
      // With null key managers, trust managers and random source, the context uses the JSSE
      // defaults, so only the protocol differs from a default client.
      sslContext.init(null, null, null);
      return ClientBuilder.newBuilder().sslContext(sslContext).build();
  }
  
  private Client getClientIgnoreCerts() throws NoSuchAlgorithmException, KeyManagementException {
      SSLContext sslcontext = SSLContext.getInstance(sslProtocol);
      sslcontext.init(null, new TrustManager[] { new DummyTrustManager() }, new SecureRandom());

	  return javax.ws.rs.client.ClientBuilder.newBuilder().sslContext(sslcontext).hostnameVerifier(new DummyHostnameVerifier()).build();

  }

 
  
  private boolean isSSL(String url) {
      if (url.startsWith(HTTPS)) {
          return true;
      } else {
          return false;
      }
  }
  
  public void close() {
      if (client != null) {
          client.close();
      }
  }
}
