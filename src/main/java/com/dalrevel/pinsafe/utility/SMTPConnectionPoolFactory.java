package com.dalrevel.pinsafe.utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds one SMTPConnectionPool per pool name. A pool asked for with other settings than it was
 * built with is closed and replaced, so a configuration change applies to the next message.
 */
public class SMTPConnectionPoolFactory
{
	private static final SMTPConnectionPoolFactory instance = new SMTPConnectionPoolFactory();

	private final Map<String, SMTPConnectionPool> pools = new HashMap<String, SMTPConnectionPool>();

	private SMTPConnectionPoolFactory()
	{
	}

	public static SMTPConnectionPoolFactory getInstance()
	{
		return instance;
	}

	/**
	 * @param name The pool name
	 * @param host The SMTP server
	 * @param port The SMTP port
	 * @param timeout The connection and read timeout in milliseconds
	 * @param authenticate Whether to log in with the username and password
	 * @param username The SMTP username
	 * @param password The SMTP password
	 * @param debug Whether the mail session writes its protocol trace
	 * @return the pool for these settings
	 */
	public SMTPConnectionPool getPool(String name, String host, int port, long timeout, boolean authenticate, String username,
			String password, boolean debug)
	{
		Properties props = getProperties(host, port, timeout, authenticate);
		return getPool(name, props, host, port, timeout, authenticate, username, password, debug);
	}

	/**
	 * As getPool, for a server reached over SSL: STARTTLS when useTls is set, else SSL from the
	 * start of the connection.
	 *
	 * @param ignoreCertErrors Whether the server certificate is trusted without checks
	 */
	public SMTPConnectionPool getSecurePool(String name, String host, int port, long timeout, boolean authenticate, String username,
			String password, boolean ignoreCertErrors, boolean useTls, boolean debug)
	{
		Properties props = getProperties(host, port, timeout, authenticate);
		if (useTls) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		else {
			props.put("mail.smtp.ssl.enable", "true");
		}
		if (ignoreCertErrors) {
			props.put("mail.smtp.ssl.trust", "*");
			props.put("mail.smtp.ssl.checkserveridentity", "false");
		}
		else {
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}
		return getPool(name, props, host, port, timeout, authenticate, username, password, debug);
	}

	private Properties getProperties(String host, int port, long timeout, boolean authenticate)
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));
		props.put("mail.smtp.timeout", String.valueOf(timeout));
		if (authenticate) {
			props.put("mail.smtp.auth", "true");
		}
		return props;
	}

	private synchronized SMTPConnectionPool getPool(String name, Properties props, String host, int port, long timeout,
			boolean authenticate, String username, String password, boolean debug)
	{
		String settings = props.toString() + "|" + username + "|" + password + "|" + debug;
		SMTPConnectionPool pool = pools.get(name);
		if (pool == null || !pool.getSettings().equals(settings)) {
			if (pool != null) {
				pool.close();
			}
			pool = new SMTPConnectionPool(props, host, port, timeout, authenticate, username, password, debug, settings);
			pools.put(name, pool);
		}
		return pool;
	}

	/**
	 * Closes every pool and its connections.
	 */
	public synchronized void close() throws IOException
	{
		for (SMTPConnectionPool pool : pools.values()) {
			pool.close();
		}
		pools.clear();
	}
}
