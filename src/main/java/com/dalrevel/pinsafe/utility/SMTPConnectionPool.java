package com.dalrevel.pinsafe.utility;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * The connections to one SMTP server: a mail session built from the server settings and a pool of
 * transports already connected with them. SMTPConnectionPoolFactory creates these.
 */
public class SMTPConnectionPool
{
	private final Session session;

	private final String host;

	private final int port;

	private final boolean authenticate;

	private final String username;

	private final String password;

	/** The settings this pool was built with, to tell when they change. */
	private final String settings;

	private final GenericObjectPool<Transport> transports;

	SMTPConnectionPool(Properties props, String host, int port, long timeout, boolean authenticate, String username, String password,
			boolean debug, String settings)
	{
		this.host = host;
		this.port = port;
		this.authenticate = authenticate;
		this.username = username;
		this.password = password;
		this.settings = settings;

		session = Session.getInstance(props);
		session.setDebug(debug);

		transports = new GenericObjectPool<Transport>(new BasePoolableObjectFactory<Transport>() {
			@Override
			public Transport makeObject() throws Exception
			{
				return connect();
			}

			@Override
			public void destroyObject(Transport transport) throws Exception
			{
				transport.close();
			}

			@Override
			public boolean validateObject(Transport transport)
			{
				return transport.isConnected();
			}
		});
		transports.setMaxActive(8);
		transports.setMaxIdle(8);
		transports.setMaxWait(timeout);
		transports.setTestOnBorrow(true);
		// Idle connections are closed before the server drops them.
		transports.setTimeBetweenEvictionRunsMillis(30000L);
		transports.setMinEvictableIdleTimeMillis(60000L);
	}

	/**
	 * @return the mail session messages for this server are created in
	 */
	public Session getSession()
	{
		return session;
	}

	String getSettings()
	{
		return settings;
	}

	private Transport connect() throws MessagingException
	{
		Transport transport = session.getTransport("smtp");
		if (authenticate) {
			transport.connect(host, port, username, password);
		}
		else {
			transport.connect();
		}
		return transport;
	}

	/**
	 * @return a connected transport, to be given back with returnTransport or invalidateTransport
	 */
	Transport borrowTransport() throws MessagingException
	{
		try {
			return transports.borrowObject();
		}
		catch (MessagingException e) {
			throw e;
		}
		catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	void returnTransport(Transport transport)
	{
		try {
			transports.returnObject(transport);
		}
		catch (Exception e) {
			invalidateTransport(transport);
		}
	}

	void invalidateTransport(Transport transport)
	{
		try {
			transports.invalidateObject(transport);
		}
		catch (Exception e) {
			// the transport is dropped either way
		}
	}

	void close()
	{
		try {
			transports.close();
		}
		catch (Exception e) {
			// the idle connections are dropped either way
		}
	}
}
