/*
 * Sends text as email through a secure SMTP connection pool driven by its own settings group. The
 * constructor registers defaults for server, port 587, a 20-second timeout, TLS on and certificate
 * warnings not ignored. sendMessageText takes a session from the pool, builds the message with the
 * inherited getMessage, sets the text and hands it to sendSmtpMessage. getPool builds its pool
 * request from the current configuration on every send.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.SMTPConnectionPool;
import com.dalrevel.pinsafe.utility.SMTPConnectionPoolFactory;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;

public class SecureSmtpTransport 
	extends SmtpTransport
{
	private static final String T_SECUREMAIL_SERVER = "t_secure_server";
	private static final String N_SECUREMAIL_PORT = "t_secure_port";
	private static final String T_SECUREMAIL_NAME = "t_secure_username";
	private static final String H_SECUREMAIL_PASSWORD = "t_secure_password";
	private static final String B_SECUREMAIL_IGNORE_CERT_WARNINGS = "t_secure_ignore_ssl_warnings";
	private static final String N_SECUREMAIL_TIMEOUT = "t_secure_timeout";
	private static final String B_SECUREMAIL_DEBUG = "t_secure_debug";
	private static final String B_SECUREMAIL_USE_TLS = "t_secure_tls";
	
	private static final String SECURE_SMTP_POOL = "Secure_SMTP_Transport";
	
	private static final PINsafeLogger LOGGER = 
		PINsafeLogger.getLogger(SecureSmtpTransport.class);

	public SecureSmtpTransport(final String name)
	{
		super(name);
		
		this.configGroup.registerString(
			T_SECUREMAIL_SERVER,
			"smtp.gmail.com"
			);
			
		this.configGroup.registerLong(
			N_SECUREMAIL_PORT, 
			587L
			); 
			
		this.configGroup.registerLong(
			N_SECUREMAIL_TIMEOUT, 
			20L
			); 
			
		this.configGroup.registerString(
			T_SECUREMAIL_NAME,
			"username"
			); 
			
		this.configGroup.registerEncrypted(
			H_SECUREMAIL_PASSWORD
			); 
			
		this.configGroup.registerBoolean(
			B_SECUREMAIL_IGNORE_CERT_WARNINGS,
			false
			); 
			
		this.configGroup.registerBoolean(
			B_SECUREMAIL_USE_TLS,
			true
			); 
			
		this.configGroup.registerBoolean(
			B_SECUREMAIL_DEBUG,
			false
			); 
	}
	
	@Override
	public String getName()
	{
		return "securemailtransport";
	}
	
	@Override
	protected boolean sendMessageText(
		final String destination,
		final String text,
		final boolean alert
		)
	{
		// Stays false when building or sending throws MessagingException; the failure is logged
		// with the destination.
		boolean result = false;
		
		SMTPConnectionPool pool = getPool();
		try
		{
			Session session = pool.getSession();
			Message m = getMessage(session, destination);
			m.setText(text);
			m.saveChanges();
			result = sendSmtpMessage(pool, m);
		}
		catch(MessagingException x)
		{
			LOGGER.error(
				"SMTP_FAILED_SENDING_TEXT", 
				destination, 
				x
				);
		}
		
		return result;
	}
	
	protected SMTPConnectionPool getPool()
	{
		String hostName = configGroup.getString(T_SECUREMAIL_SERVER);
		int hostPort = configGroup.getLong(N_SECUREMAIL_PORT).intValue();
		
		Long timeout1 = configGroup.getLong(N_SECUREMAIL_TIMEOUT);
		Long timeout2 = ConfigurationStore
			.getSection("transport")
			.getGroup("general")
			.getLong("sendtimeout");
		
		// Uses the larger of this transport's timeout and the general transport sendtimeout when
		// both are set, the set one when only one is, and 10 seconds when neither is; e.g. 20 and
		// 30 give 30.
		long nTimeout = 10L;
		if(timeout1 == null)
		{
			if(timeout2 != null)
			{
				nTimeout = timeout2.longValue();
			}
		}
		else
		{
			if(timeout2 == null)
			{
				nTimeout = timeout1.longValue();
			}
			else
			{
				nTimeout = Math.max(timeout1, timeout2);
			}
		}
		
		// Seconds become milliseconds, so 30 gives 30000.
		long timeout = nTimeout * 1000L;
		
		// Authentication is always requested, with the configured username and the decrypted
		// password.
		boolean authenticate = true;
		String username = configGroup.getString(T_SECUREMAIL_NAME);
		String password = configGroup.getEncrypted(H_SECUREMAIL_PASSWORD);
		boolean ignore = configGroup
			.getBoolean(B_SECUREMAIL_IGNORE_CERT_WARNINGS);
		
		boolean useTls = configGroup.getBoolean(B_SECUREMAIL_USE_TLS);
		
		boolean debug = configGroup.getBoolean(B_SECUREMAIL_DEBUG);
		
		// The pool is requested under the fixed name Secure_SMTP_Transport together with all the
		// current settings.
		return SMTPConnectionPoolFactory.getInstance()
			.getSecurePool(
				SECURE_SMTP_POOL,
				hostName, 
				hostPort,
				timeout,
				authenticate,
				username,
				password,
				ignore,
				useTls,
				debug
				);
	}
}
