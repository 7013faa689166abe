package com.dalrevel.pinsafe.server.transport;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.PayloadBuilder;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.CredentialsAlert;
import com.dalrevel.pinsafe.server.message.ManualProvisionAlert;
import com.dalrevel.pinsafe.server.message.OneTimeCodesMessage;
import com.dalrevel.pinsafe.server.message.PinChangeRequiredAlert;
import com.dalrevel.pinsafe.server.message.PinChangedAlert;
import com.dalrevel.pinsafe.server.message.PinExpiryAlert;
import com.dalrevel.pinsafe.server.message.PromptForResponseMessage;
import com.dalrevel.pinsafe.server.message.QuickProvisionAlert;
import com.dalrevel.pinsafe.server.message.ResetCodeAlert;
import com.dalrevel.pinsafe.server.message.SecurityStringsMessage;
import com.dalrevel.pinsafe.server.session.SessionQueue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.simple.JSONObject;

/**
 * Transport class for One Touch Push Notification messages
 * 
 */
public class PNATransport extends AbstractOneTouchTransport {
	private static final String BB_AUTHORIZATION = "Authorization";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String BB_RESPONSE_CODE_CORRECT = "<response-result code=\"1001\"";
	private static final String PNA_CERTS_FOLDER = "/pna_certs/";
	public static final String TIME_NAME = "time";
	public static final String MSG_NAME = "msg";
	public static final String TYPE_NAME = "type";
	public static final String CONF_KEY_NAME = "confKey";
	public static final String TIMEOUT = "timeout";
	private static final int MAX_LENGTH = 50;
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PNATransport.class);
	private static final String AUTH_TYPE = "0";
	private static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;
	private static final String IOS_PLATFORM_NAME = "iOS";
	private static final String WP_PLATFORM_NAME = "Win32NT";
	private static final String BLACKBERRY_PLATFORM_NAME = "blackberry10";
	private static final String ANDROID_PLATFORM_NAME = "android";
	private static final String DEFAULT_IOS_DEV_CERT = "PushNotificationCertDev.p12";
	private static final String DEFAULT_IOS_PROD_CERT = "PushNotificationCertProd.p12";
	private static final String DEFAULT_BB_PPG_URL = "https://cp1253.pushapi.na.blackberry.com";
	private static final String DEFAULT_BB_APP_ID = "YOUR_BB_APP_ID";
	private static final String DEFAULT_BB_PASSWORD = "YOUR_BB_PASSWORD";
	private static final String DEFAULT_ANDROID_APIKEY = "YOUR_ANDROID_API_KEY";
	private static final boolean DEFAULT_PROD_ENV = true;
	private static final String DEFAULT_BODY_MESSAGE = "Do you want to continue with the authentication?";
	private static final String DEFAULT_TITLE = "Authentication request received";
	private static final String DEFAULT_IOS_PROD_PASSWORD = "YOUR_IOS_CERT_PASSWORD";
	public static final String T_IOS_CERT_PASSWORD = "ioscertpassword";
	public static final String T_IOS_AUTH_TITLE = "title";
	public static final String T_IOS_AUTH_MESSAGE = "shortmessage";
	public static final String T_BB_PPG_URL = "bburl";
	public static final String T_BB_APP_ID = "bbappid";
	public static final String T_BB_PASSWORD = "bbpassword";
	public static final String T_ANDROID_APIKEY = "androidapikey";
	public static final String T_PROD_ENV = "prodenv";
	private HttpClient httpClient = null;
	private PostMethod postMethod = null;
	private Sender androidSender = null;
	private Message.Builder messageAndroidBuilder = null;

	public void setHttpClient(HttpClient client) {
		this.httpClient = client;
	}

	public void setPostMethod(PostMethod pMethod) {
		this.postMethod = pMethod;
	}

	public PNATransport(String id) {
		super(id);

		configGroup.setLong(T_TIMEOUT, DEFAULT_TIMEOUT);
		// Both the title and the short message are limited to MAX_LENGTH (50) characters.
		configGroup.registerString(T_IOS_AUTH_TITLE, DEFAULT_TITLE, MAX_LENGTH);
		configGroup.registerString(T_IOS_AUTH_MESSAGE, DEFAULT_BODY_MESSAGE, MAX_LENGTH);
		configGroup.registerEncrypted(T_IOS_CERT_PASSWORD, DEFAULT_IOS_PROD_PASSWORD);
		configGroup.registerString(T_BB_PPG_URL, DEFAULT_BB_PPG_URL);
		configGroup.registerString(T_BB_APP_ID, DEFAULT_BB_APP_ID);
		configGroup.registerEncrypted(T_BB_PASSWORD, DEFAULT_BB_PASSWORD);
		configGroup.registerString(T_ANDROID_APIKEY, DEFAULT_ANDROID_APIKEY);
		configGroup.registerBoolean(T_PROD_ENV, DEFAULT_PROD_ENV);
	}

	@Override
	public String getName() {
		return "pna";
	}

	/**
	 * This method is not implemented.
	 * 
	 * @param destination
	 *            The shortMessage address
	 * @param text
	 *            The text to send
	 * @return always false.
	 */
	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert) {
		// Plain text is not supported by this transport, so any path that reaches here reports
		// failure.
		LOGGER.error("PNA_TYPE_MESSAGE_ERROR");
		return false;
	}

	/**
	 * This method returns the authentication notification parameters as a map
	 * 
	 * @param confKey
	 *            The confKey to set as a parameter.
	 * @return The parameters.
	 */
	private Map<String, String> returnAuthNotifParams(String confKey) {
		// Insertion order is kept, so every platform receives the fields in the same order:
		// confKey (when present), msg, type, timeout, time.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (confKey != null) {
			params.put(CONF_KEY_NAME, confKey);
		}
		String msgNotif = configGroup.getString(T_IOS_AUTH_MESSAGE);
		params.put(MSG_NAME, msgNotif);
		params.put(TYPE_NAME, AUTH_TYPE);
		// The timeout is stored in milliseconds but sent in seconds. The default is 5 * 60 * 1000
		// = 300000 ms, which gives "300".
		Long timeoutInSec = configGroup.getLong(T_TIMEOUT) / 1000;
		params.put(TIMEOUT, timeoutInSec.toString());
		Date currentDate = new Date();
		// Unlike the timeout, this is epoch milliseconds.
		params.put(TIME_NAME, String.valueOf(currentDate.getTime()));
		return params;
	}

	/**
	 * This method sends the notification that the user has to accept or decline
	 * 
	 * @param destination
	 *            The destination in the format "platform - pushId"
	 * @param notifTitle
	 *            The title to set in the bubble.
	 * @param params
	 *            The map with the parameters.
	 * @param username
	 *            The username of the user from which the authentication was sent.
	 * @return Indicates if the message has been sent or not.
	 */
	private boolean sendNotification(String destination, String notifTitle, Map<String, String> params,
			String username) {
		boolean wasSent = false;
		String[] platformAndPushId = returnPlatformNameAndPushId(destination);
		if (platformAndPushId != null) {
			String devicePlatform = platformAndPushId[0];
			String pushId = platformAndPushId[1];
			if (devicePlatform.equals(IOS_PLATFORM_NAME)) {
				wasSent = sendIOSNotification(notifTitle, pushId, params, username);
			} else if (devicePlatform.equals(WP_PLATFORM_NAME)) {
				wasSent = sendWPNotification(notifTitle, pushId, params, username);
			} else if (devicePlatform.equals(BLACKBERRY_PLATFORM_NAME)) {
				wasSent = sendBlackberryNotification(notifTitle, pushId, params, username);
			} else if (devicePlatform.toLowerCase().equals(ANDROID_PLATFORM_NAME)) {
				wasSent = sendAndroidNotification(notifTitle, pushId, params, username);
			}
		}
		return wasSent;
	}

	/**
	 * This method gets the platform (iOS, Windows Phone, Blackberry or Android) and the push notification token from
	 * the destination string.
	 * 
	 * @param destination
	 *            String with all the data from the device in the format "iOS - &lt;push token&gt;"
	 * @return an array with 2 elements: The first one is the platform device, and the second one is the push token.
	 */
	private String[] returnPlatformNameAndPushId(String destination) {
		String[] platformAndPushId = null;
		// The destination is split on " - ", and only the first two pieces are used. For example,
		// "iOS - abc123" gives platform "iOS" and token "abc123". Without the separator, null is
		// returned and nothing is sent.
		if (destination != null && destination.indexOf(" - ") != -1) {
			platformAndPushId = destination.split(" - ");
		}
		return platformAndPushId;
	}

	/**
	 * This method returns an APNService to send push notifications.
	 * 
	 * @param username
	 *            The username.
	 * @param iosPassword
	 *            The iOS password to open the certificate.
	 * @return The APNService if it has been created.
	 */
	private ApnsService returnAPNsService(String username, String iosPassword) {
		ApnsService service = null;
		String iosPathCert = null;
		InputStream certStream = null;
		URL urlCert = null;
		boolean error = false;
		// The same flag picks both the certificate file and the APNs destination, so production
		// and sandbox are never mixed.
		boolean prodEnv = configGroup.getBoolean(T_PROD_ENV);
		if (prodEnv) {
			urlCert = getClass().getResource(PNA_CERTS_FOLDER + DEFAULT_IOS_PROD_CERT);
		} else {
			urlCert = getClass().getResource(PNA_CERTS_FOLDER + DEFAULT_IOS_DEV_CERT);
		}
		try {
			if (urlCert != null) {
				// The resource URL path is percent-encoded, with a space as %20, and must be
				// decoded before it can be opened as a file. This only works when the certificate
				// resolves to a plain file on disk.
				iosPathCert = URLDecoder.decode(urlCert.getPath(), "UTF-8");
				certStream = new FileInputStream(iosPathCert);
				if (prodEnv) {
					service = APNS.newService().withNoErrorDetection().withCert(certStream, iosPassword)
							.withProductionDestination().build();
				} else {
					service = APNS.newService().withNoErrorDetection().withCert(certStream, iosPassword)
							.withSandboxDestination().build();
				}
			} else {
				LOGGER.error("PNA_TRANSPORT_ERROR_CERT");
				error = true;
			}
		} catch (Exception e) {
			LOGGER.error("PNA_TRANSPORT_ERROR", e);
			error = true;
		} finally {
			// The certificate stream is closed whether or not building the service succeeded.
			if (certStream != null) {
				try {
					certStream.close();
				} catch (IOException e) {
					LOGGER.error("PNA_TRANSPORT_ERROR", e);
				}
			}
		}
		// Every failure path queues "-ERROR-" for the user's session and returns null; callers
		// only test for null.
		if (error) {
			SessionQueue.processMessage(username, "-ERROR-");
		}
		return service;
	}

	/**
	 * This method sends the iOS notification
	 * 
	 * @param titleNotif
	 *            The notification title.
	 * @param pushId
	 *            The push ID of the device to which we send the message.
	 * @param params
	 *            The parameters to send.
	 * @param username
	 *            The username of the user
	 * @return Indicates if the message has been sent or not.
	 */
	private boolean sendIOSNotification(String titleNotif, String pushId, Map<String, String> params, String username) {
		ApnsService service = null;
		boolean wasSent = false;
		try {
			String iosPassword = configGroup.getEncrypted(T_IOS_CERT_PASSWORD);
			// A null or empty certificate password skips APNs entirely, logs, and queues "-ERROR-"
			// for the user.
			if (iosPassword != null && !iosPassword.equals("")) {
				service = returnAPNsService(username, iosPassword);
				// A null service means returnAPNsService has already logged and queued "-ERROR-",
				// so nothing more is reported here.
				if (service != null) {
					// The service is started and stopped within each call; the finally block stops
					// it even when building the payload throws.
					service.start();
					PayloadBuilder payloadBuilder = APNS.newPayload();
					payloadBuilder = payloadBuilder.alertBody(titleNotif);
					payloadBuilder = payloadBuilder.forNewsstand(); // We make the contentAvailable true
					for (Map.Entry<String, String> entry : params.entrySet()) {
						payloadBuilder.customField(entry.getKey(), entry.getValue()); // We add all the parameters
					}
					// Only the alert body is shortened; the custom fields are kept whole.
					if (payloadBuilder.isTooLong()) {
						payloadBuilder = payloadBuilder.shrinkBody();
					}
					String payload = payloadBuilder.build();
					// With error detection off, wasSent means push returned without throwing, not
					// that the device received the notification.
					service.push(pushId, payload);
					wasSent = true;
				}
			} else {
				LOGGER.error("PNA_TRANSPORT_EMPTY_PASSWORD");
				SessionQueue.processMessage(username, "-ERROR-");
			}
		} finally {
			if (service != null) {
				service.stop();
			}
		}
		return wasSent;
	}

	/**
	 * This method returns the parameters of the Windows Phone notification as a String.
	 * 
	 * @param params
	 *            The parameters to insert in the XML.
	 * @return The string with all the parameters.
	 */
	private String getStringXmlParameters(Map<String, String> params) {
		StringBuilder parameters = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Each pair is prefixed with an XML-escaped ampersand because the string sits inside
			// wp:Param. {msg=Hi, type=0} gives "&amp;msg=Hi&amp;type=0".
			parameters.append("&amp;").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return parameters.toString();
	}

	/**
	 * This method returns the XML to send to the Windows Phone device with the notification.
	 * 
	 * @param titleNotif
	 *            The title to show in the toast notification
	 * @param params
	 *            The parameters to send in the toast parameter.
	 * @return The XML message as String
	 */
	String returnXmlNotificationMessage(String titleNotif, Map<String, String> params) {
		String xmlStringParameters = getStringXmlParameters(params);
		// The title and parameters are concatenated verbatim into the XML.
		String xmlMsg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<wp:Notification xmlns:wp=\"WPNotification\">" + "<wp:Toast>" + "<wp:Text1></wp:Text1>"
				+ "<wp:Text2>" + titleNotif + "</wp:Text2>" + "<wp:Param>/MainPage.xaml?ToastNotification="
				+ xmlStringParameters + "</wp:Param>" + "</wp:Toast> " + "</wp:Notification>";
		return xmlMsg;
	}

	/**
	 * This method configures the postMethod and sends it to the URI as a message.
	 * 
	 * @param pushId
	 *            The push ID to set as URL to post.
	 * @param xmlMsg
	 *            The message in XML format.
	 */
	void sendPostToastNotif(String pushId, String xmlMsg) throws Exception {
		// For Windows Phone the push ID is itself the notification URI, so it becomes the POST
		// target.
		if (postMethod == null) {
			postMethod = new PostMethod(pushId);
		}
		postMethod.addRequestHeader("X-WindowsPhone-Target", "toast");
		postMethod.addRequestHeader("X-NotificationClass", "2");
		postMethod.setRequestEntity(new StringRequestEntity(xmlMsg, "application/xml", "UTF8"));
		if (httpClient == null) {
			httpClient = new HttpClient();
		}
		httpClient.executeMethod(postMethod);
		// Reset so that a new client is created on the next send
		httpClient = null;
	}

	/**
	 * This method returns the status headers of the HTTP response as a String
	 * 
	 * @param headers
	 *            The array of headers of the response.
	 * @return The String with the headers status.
	 */
	private String getStatusResponse(Header[] headers) {
		// The status is the three headers joined with "|" in the order the headers arrive. If
		// X-DeviceConnectionStatus is absent, the string starts with "|".
		String status = "";
		for (Header header : headers) {
			if (header.getName().equals("X-DeviceConnectionStatus")) {
				status = status + header.getValue();
			}
			if (header.getName().equals("X-NotificationStatus")) {
				status = status + "|" + header.getValue();
			}
			if (header.getName().equals("X-SubscriptionStatus")) {
				status = status + "|" + header.getValue();
			}
		}
		return status;
	}

	/**
	 * This method sends the message to the Windows Phone device.
	 * 
	 * @param titleNotif
	 *            The text to send.
	 * @param pushId
	 *            The push ID (the URI).
	 * @param params
	 *            The parameters to include in the notification.
	 * @param username
	 *            The username of the user.
	 * @return Indicates if the message was received or not.
	 */
	private boolean sendWPNotification(String titleNotif, String pushId, Map<String, String> params, String username) {
		boolean wasSent = false;
		String xmlMsg = returnXmlNotificationMessage(titleNotif, params);
		try {
			sendPostToastNotif(pushId, xmlMsg);
			// The response is read from the postMethod field, so sendPostToastNotif must leave it
			// set; the finally block below clears it only afterwards.
			Header[] headers = postMethod.getResponseHeaders();
			for (Header header : headers) {
				// Only an X-NotificationStatus of exactly "Received" counts as delivered.
				if (header.getName().equals("X-NotificationStatus") && header.getValue().equals("Received")) {
					wasSent = true;
				}
			}
			if (!wasSent) {
				String status = getStatusResponse(headers);
				LOGGER.error("PNA_TRANSPORT_NOTIFICATION_NOT_RECEIVED", status);
			}
		} catch (Exception e) {
			LOGGER.error("PNA_TRANSPORT_ERROR", e);
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection(); // Release the connection
				// Nulling the field means a PostMethod injected through setPostMethod serves
				// exactly one send; the next send builds its own for its own URL.
				postMethod = null; // Reset the PostMethod for the next send
			}
		}
		return wasSent;
	}

	/**
	 * This method returns the message of the blackberry message. The message will be returned in JSON format.
	 * 
	 * @param titleNotif
	 *            The title of the notification.
	 * @param params
	 *            The map with the parameters.
	 * @return The String with the JSON content.
	 */
	private String returnJsonMessageBodyBlackberry(String titleNotif, Map<String, String> params) throws IOException {
		JSONObject obj = new JSONObject();
		// The title is put first, so a parameter named "title" would replace it.
		obj.put("title", titleNotif);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			obj.put(entry.getKey(), entry.getValue());
		}
		StringWriter out = new StringWriter();
		obj.writeJSONString(out);
		return out.toString();
	}

	/**
	 * This method returns the message to send to the PPG with all the content
	 * 
	 * @param titleNotif
	 *            The title of the notification.
	 * @param appId
	 *            The application ID.
	 * @param pushId
	 *            The push ID token.
	 * @param params
	 *            The map with the parameters.
	 */
	private String returnPostMessageData(String titleNotif, String appId, String pushId, Map<String, String> params)
			throws IOException {
		String pushBodyMsg = returnJsonMessageBodyBlackberry(titleNotif, params);
		StringBuilder postData = new StringBuilder();
		// This is a PAP multipart template. The $(...) placeholders are filled in below.
		postData.append("--$(boundary)\r\n");
		postData.append("Content-Type: application/xml; charset=UTF-8\r\n");
		postData.append("<?xml version=\"1.0\"?>\r\n");
		postData.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 1.0//EN\" "
				+ "\"http://www.openmobilealliance.org/tech/DTD/pap_1.0.dtd\">\r\n");
		postData.append("<pap>\r\n");
		postData.append("<push-message push-id=\"$(pushid)\"\r\n");
		postData.append(" source-reference=\"$(username)\"\r\n");
		postData.append(" deliver-before-timestamp=\"2050-12-31T23:59:59Z\" >\r\n");
		postData.append("<address address-value=\"$(addresses)\"/>\r\n");
		postData.append("<quality-of-service delivery-method=\"$(deliveryMethod)\"/>\r\n");
		postData.append("</push-message>\r\n");
		postData.append("</pap>\r\n");
		postData.append("--$(boundary)\r\n");
		postData.append("$(headers)\r\n");
		postData.append("\r\n");
		postData.append("$(content)\r\n");
		postData.append("--$(boundary)--");

		String messagePost = postData.toString();
		messagePost = messagePost.replace("$(boundary)", "qwertyuiop");
		// The push-id is the current epoch time in milliseconds, so two sends within the same
		// millisecond share an id.
		messagePost = messagePost.replace("$(pushid)", String.valueOf(new Date().getTime()));
		// The placeholder named $(username) receives the application ID, so source-reference
		// carries appId, not the user.
		messagePost = messagePost.replace("$(username)", appId);
		messagePost = messagePost.replace("$(addresses)", pushId);
		messagePost = messagePost.replace("$(deliveryMethod)", "confirmed");
		messagePost = messagePost.replace("$(headers)", "Content-Type: text/plain");
		// The JSON body is substituted last, so any placeholder-like text inside it is never
		// rewritten by the earlier replacements.
		messagePost = messagePost.replace("$(content)", pushBodyMsg);
		return messagePost;
	}

	/**
	 * This method sends the message to the PPG of Blackberry to send a notification to the device
	 * 
	 * @param titleNotif
	 *            The title of the notification.
	 * @param pushId
	 *            The push ID token.
	 * @param params
	 *            The map with all the parameters.
	 * @param username
	 *            The username of the user.
	 */
	void sendBBPostMessage(String titleNotif, String pushId, Map<String, String> params, String username)
			throws IOException {
		String appId = configGroup.getString(T_BB_APP_ID);
		String ppgUrl = configGroup.getString(T_BB_PPG_URL);
		String password = configGroup.getEncrypted(T_BB_PASSWORD);
		// This is the HTTP Basic credential "appId:password" in Base64, using the platform default
		// charset. For example, "a:b" gives "YTpi".
		byte[] authBytes = (appId + ":" + password).getBytes();
		String authorization = Base64.encodeBase64String(authBytes);
		String url = ppgUrl + "/mss/PD_pushRequest";
		if (postMethod == null) {
			postMethod = new PostMethod(url);
		}
		postMethod.addRequestHeader(CONTENT_TYPE, "multipart/related; type=\"application/xml\";" + " boundary=\""
				+ "qwertyuiop" + "\"");
		postMethod.addRequestHeader(BB_AUTHORIZATION, "Basic " + authorization);

		String messagePost = returnPostMessageData(titleNotif, appId, pushId, params);
		LOGGER.debug("PNA_BB_MESSAGE_SENT", messagePost);
		postMethod.setRequestEntity(new StringRequestEntity(messagePost, "application/xml", "UTF8"));
		// setRequestHeader replaces the values added above, so each header is sent once.
		postMethod.setRequestHeader(CONTENT_TYPE, "multipart/related; type=\"application/xml\";" + " boundary=\""
				+ "qwertyuiop" + "\"");
		postMethod.setRequestHeader(BB_AUTHORIZATION, "Basic " + authorization);
		if (httpClient == null) {
			httpClient = new HttpClient();
		}
		httpClient.executeMethod(postMethod);
		// Reset so that a new client is created on the next send
		httpClient = null;
	}

	/**
	 * This method is used to send the notification to the Blackberry device.
	 * 
	 * @param titleNotif
	 *            The title of the notification.
	 * @param pushId
	 *            The push ID token.
	 * @param params
	 *            The map with the parameters of the notification.
	 * @param username
	 *            The username of the user
	 * @return Indicates if the message has been sent or not.
	 */
	private boolean sendBlackberryNotification(String titleNotif, String pushId, Map<String, String> params,
			String username) {

		try {
			sendBBPostMessage(titleNotif, pushId, params, username);
			// Success requires the response body to contain the PPG result code element; anything
			// else is logged with the body and returns false.
			if (postMethod.getResponseBodyAsString().contains(BB_RESPONSE_CODE_CORRECT)) {
				return true;
			}
			LOGGER.error("PNA_TRANSPORT_ERROR", postMethod.getResponseBodyAsString());
		} catch (Exception ex) {
			LOGGER.error("PNA_TRANSPORT_ERROR", ex);
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection(); // Release the connection
				postMethod = null; // Reset the PostMethod for the next send
			}
		}
		return false;
	}

	/**
	 * Sets the Android Sender
	 * 
	 * @param androidSender
	 *            The sender to use.
	 */
	public void setAndroidSender(Sender androidSender) {
		this.androidSender = androidSender;
	}

	/**
	 * Sets the Message Android Builder
	 * 
	 * @param messageAndroidBuilder
	 *            The builder to use.
	 */
	public void setMessageAndroidBuilder(Message.Builder messageAndroidBuilder) {
		this.messageAndroidBuilder = messageAndroidBuilder;
	}

	/**
	 * This method sends a notification to the Android device with the relevant information
	 * 
	 * @param titleNotif
	 *            The title to display on the notification
	 * @param pushId
	 *            The push ID token.
	 * @param params
	 *            The notification parameters.
	 * @param username
	 *            The username.
	 * @return Indicates if the message was sent or not.
	 */
	private boolean sendAndroidNotification(String titleNotif, String pushId, Map<String, String> params,
			String username) {
		boolean wasSent = false;
		// This writes into the caller's map, so the extra key stays in params after the call.
		params.put("content-available", "1");
		String apiKey = configGroup.getString(T_ANDROID_APIKEY);
		// An injected sender or builder is used for one send only. Otherwise a new Sender is built
		// from the API key as configured now.
		if (androidSender == null) {
			androidSender = new Sender(apiKey);
		}
		if (messageAndroidBuilder == null) {
			messageAndroidBuilder = new Message.Builder();
		}
		messageAndroidBuilder.addData("message", titleNotif);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			messageAndroidBuilder.addData(entry.getKey(), entry.getValue());
		}

		Message message = messageAndroidBuilder.build();
		try {
			// The last argument is the retry count for the GCM sender.
			Result result = androidSender.send(message, pushId, 1);
			// Any non-null Result counts as sent; an IOException leaves wasSent false.
			if (result != null) {
				LOGGER.debug("PNA_ANDROID_RESULT", result.getMessageId());
				wasSent = true;
			}
		} catch (IOException e) {
			LOGGER.error("PNA_TRANSPORT_ERROR", e);
		}
		// After using the android sender and the builder, we initialize these objects again.
		androidSender = null;
		messageAndroidBuilder = null;
		return wasSent;
	}

	/**
	 * This method send the prompt response message that includes the request two factor authentication for the user.
	 * 
	 * @param msg
	 *            The request two factor authentication message.
	 * @return boolean true in case it was sent correctly, false otherwise.
	 */
	@Override
	public boolean sendPromptForResponse(PromptForResponseMessage msg) {
		// The prompt's message text travels as the confKey field.
		Map<String, String> params = returnAuthNotifParams(msg.getMessageText());
		// The title key named for iOS is used for every platform.
		String notifTitle = configGroup.getString(T_IOS_AUTH_TITLE);
		return sendNotification(msg.getDestination(), notifTitle, params, msg.getUsername());
	}

	/**
	 * This method is not implemented
	 * 
	 * @param msg
	 *            The credentials message as a CredentialsAlert
	 * @return always false.
	 */
	@Override
	public boolean sendCredentialsAlert(CredentialsAlert msg) {
		LOGGER.error("PNA_TYPE_MESSAGE_ERROR");
		return false;
	}

	/**
	 * The one time codes messages.
	 * 
	 * @param msg
	 *            The one time codes message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendOneTimeCodesMessage(OneTimeCodesMessage msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The Pin changed alert message.
	 * 
	 * @param msg
	 *            The Pin changed alert message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendPinChangedAlert(PinChangedAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The pin required alert message.
	 * 
	 * @param msg
	 *            The pin required alert message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendPinChangeRequiredAlert(PinChangeRequiredAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The pin expiry alert message.
	 * 
	 * @param msg
	 *            The pin expiry alert message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendPinExpiryAlert(PinExpiryAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The quick provision alert messages.
	 * 
	 * @param msg
	 *            The quick provision alert message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendQuickProvisionAlert(QuickProvisionAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The manual provision alert message.
	 * 
	 * @param msg
	 *            The manual provision alert message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendManualProvisionAlert(ManualProvisionAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The reset code alert message.
	 * 
	 * @param msg
	 *            The reset code message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendResetCodeAlert(ResetCodeAlert msg) {
		return sendMessage(msg, "", true);
	}

	/**
	 * The security strings message.
	 * 
	 * @param msg
	 *            The security strings message.
	 * @return boolean true if OK = false in case there's any error when sending it.
	 */
	@Override
	public boolean sendSecurityStringsMessage(SecurityStringsMessage msg) {
		// Only security strings pass false as the last argument to the inherited sendMessage.
		return sendMessage(msg, "", false);
	}
}
