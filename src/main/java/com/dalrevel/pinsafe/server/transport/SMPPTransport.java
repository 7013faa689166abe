/*
 * Sends text messages over one SMPP transceiver session, and receives them on it, using a TcpLink
 * and Connection held in static fields that every instance shares. sendMessageText connects and
 * binds on demand when there is no connection or its state is 0. It then builds a SubmitSM from
 * configured encoding, addresses and TON/NPI values, waits up to a second for the bind and sends.
 * checkKeepAlive then starts or stops a KeepAlive task on a shared Timer that sends periodic
 * EnquireLink requests. Incoming packets reach packetReceived through the observer registration
 * made in connect(), which acknowledges and logs deliveries and answers unbind requests.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import ie.omk.smpp.Address;
import ie.omk.smpp.BadCommandIDException;
import ie.omk.smpp.Connection;
import ie.omk.smpp.event.ConnectionObserver;
import ie.omk.smpp.event.ReceiverExitEvent;
import ie.omk.smpp.event.SMPPEvent;
import ie.omk.smpp.message.DeliverSM;
import ie.omk.smpp.message.EnquireLink;
import ie.omk.smpp.message.SMPPPacket;
import ie.omk.smpp.message.SubmitSM;
import ie.omk.smpp.message.UnbindResp;
import ie.omk.smpp.net.TcpLink;
import ie.omk.smpp.util.AlphabetEncoding;
import ie.omk.smpp.util.EncodingFactory;
import ie.omk.smpp.version.SMPPVersion;
import ie.omk.smpp.version.SMPPVersion34;
import ie.omk.smpp.version.VersionException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class SMPPTransport 
	extends AbstractPINsafeTransport
	implements ConnectionObserver
{
	/**
	 * Heartbeat task run by the shared Timer: each tick sends an EnquireLink while a connection
	 * exists and is bound, and logs instead of rethrowing so an exception cannot end the Timer's
	 * thread.
	 */
	private class KeepAlive extends TimerTask
	{
		KeepAlive()
		{
		}
		
		@Override
		public void run()
		{
			Connection c = conn;
			if(c != null && c.isBound())
			{
				try {
					EnquireLink message = (EnquireLink)conn.newInstance(
						SMPPPacket.ENQUIRE_LINK
						);
					conn.sendRequest(message);
				} catch (Exception e) {
					logger.warn("Heartbeat" + e.getLocalizedMessage());
				}
			}
			
		}
		
	}
	
	private static final PINsafeLogger logger 
		= PINsafeLogger.getLogger(SMPPTransport.class);
	
	private static final String T_SMPP_SERVER = "T_SMPP_SERVER";
	private static final String T_SMPP_PORT = "T_SMPP_PORT";
	private static final String T_SMPP_SYSTEM_TYPE = "T_SMPP_SYSTEM_TYPE";
	private static final String T_SMPP_ENCODING = "T_SMPP_SYSTEM_ENCODING";
	private static final String T_SMPP_USER = "T_SMPP_USER";
	private static final String T_SMPP_PASS = "T_SMPP_PASS";
	private static final String T_SMPP_LA = "T_SMPP_LA";
	private static final String T_SMPP_KEEP_ALIVE = "T_SMPP_KEEP_ALIVE";
	
	private static final String L_SMPP_SOURCE_TON = "L_SMPP_SOURCE_TON";
	private static final String L_SMPP_SOURCE_NPI = "L_SMPP_SOURCE_NPI";
	private static final String L_SMPP_DEST_TON = "L_SMPP_DEST_TON";
	private static final String L_SMPP_DEST_NPI = "L_SMPP_DEST_NPI";
	
	private static final String B_SMPP_KEEP_ALIVE = "B_SMPP_KEEP_ALIVE";
	
	/**
	 * These fields are static, so all instances share one SMPP session, link, version and
	 * heartbeat; a reconnect or a new instance affects every other instance.
	 */
	private static Connection conn;
	private static Timer heartbeat;
	private static KeepAlive ka;
	/**
	 * True once the current ka task is scheduled; it prevents scheduling the same TimerTask twice,
	 * which Timer rejects with IllegalStateException.
	 */
	private static boolean keepAliveFlag = false;
	private static SMPPVersion34 ver;
	private static TcpLink link;
		
	/**
	 * Constructor
	 * 
	 * @param identifier
	 */
	public SMPPTransport(final String identifier)
	{
		super(identifier);
		
		logger.warn("SMPP Constructor");
		
		this.configGroup.registerString(T_SMPP_SERVER, "");
		this.configGroup.registerLong(T_SMPP_PORT, 2775L);
		this.configGroup.registerString(T_SMPP_SYSTEM_TYPE, "pcsms");
		this.configGroup.registerString(T_SMPP_ENCODING, "");
		this.configGroup.registerString(T_SMPP_USER, "");
		this.configGroup.registerEncrypted(T_SMPP_PASS);
		
		this.configGroup.registerString(T_SMPP_LA, "");
		this.configGroup.registerLong(L_SMPP_SOURCE_TON, 5L);
		this.configGroup.registerLong(L_SMPP_SOURCE_NPI, 0L);
		
		this.configGroup.registerLong(L_SMPP_DEST_TON, 1L);
		this.configGroup.registerLong(L_SMPP_DEST_NPI, 0L);
		
		this.configGroup.registerBoolean(B_SMPP_KEEP_ALIVE, false);
		this.configGroup.registerLong(T_SMPP_KEEP_ALIVE, 30000L);
		super.registerConfig();
		
		// Each new instance replaces the shared task and timer. The old timer is cancelled, so any
		// heartbeat already scheduled on it stops.
		if(heartbeat != null)
		{
			heartbeat.cancel();
		}
		// The new timer has nothing scheduled, so the flag is reset to let checkKeepAlive schedule
		// the new task after the next successful send.
		keepAliveFlag = false;
		ka = new KeepAlive();
		heartbeat = new Timer("heartbeat");
		
		// The default version is cast to SMPPVersion34, and connect() applies it to each new
		// Connection.
		ver = (SMPPVersion34)SMPPVersion.getDefaultVersion();
		
	}
	
	/**
	 * Starts the heartbeat once, while enabled and bound. The first tick comes after 100 ms, then
	 * every T_SMPP_KEEP_ALIVE ms (default 30000). When the option is disabled, the heartbeat task is
	 * cancelled and replaced by a fresh one.
	 */
	private void checkKeepAlive()
	{
		if(configGroup.getBoolean(B_SMPP_KEEP_ALIVE))
		{
				//If the keep alive flag is false and the session is bound
			if(!keepAliveFlag && conn.isBound())
			{
				try {
					// The period comes from T_SMPP_KEEP_ALIVE; a non-positive period or a
					// cancelled timer makes Timer throw, which is logged below and leaves the flag
					// false so a later send tries again.
					heartbeat.scheduleAtFixedRate(ka, 100, 
						configGroup.getLong(T_SMPP_KEEP_ALIVE));
					keepAliveFlag = true;
				} catch (Exception e) {
					logger.warn(e.getLocalizedMessage());
				}
			}
		}
		else
		{
			if(keepAliveFlag)
			{
				try {
					ka.cancel();
					// A cancelled TimerTask cannot be scheduled again, so a fresh task is prepared
					// for when the option is turned back on.
					ka = new KeepAlive();
					keepAliveFlag = false;
				} catch (Exception e) {
					logger.warn(e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * On an unknown host, both link and conn are null afterwards. On a bind I/O failure, conn is
	 * null and the heartbeat task is cancelled. Callers detect either failure by checking conn ==
	 * null.
	 */
	private void connect()
	{
		logger.info("connecting");
		try
		{
			link = new TcpLink(
				configGroup.getString(T_SMPP_SERVER),
				configGroup.getLong(T_SMPP_PORT).intValue()
			);
			// Registering this instance as observer routes incoming packets to packetReceived and
			// events to update.
			conn = new Connection(link, true);
			conn.setVersion(ver);
			conn.addObserver(this);
		}
		catch(UnknownHostException uhe)
		{
			logger.warn(uhe.getLocalizedMessage());
			link = null;
			conn = null;
			return;
		}
	
	
		try
		{
			// A transceiver bind lets this single connection both submit messages and receive
			// DeliverSM packets.
			conn.bind(
				Connection.TRANSCEIVER,
				configGroup.getString(T_SMPP_USER), 
				configGroup.getEncrypted(T_SMPP_PASS),
				configGroup.getString(T_SMPP_SYSTEM_TYPE)
				);
		}
		catch(IOException ioe)
		{
			logger.error("bind error " + ioe.getLocalizedMessage());
			// Clearing conn makes the next sendMessageText connect afresh, and resetting the task
			// and flag lets checkKeepAlive schedule a new heartbeat after a later bind.
			conn.removeObserver(this);
			conn = null;
			try{
				ka.cancel();
				ka = new KeepAlive();
				keepAliveFlag = false;
			}
			catch (Exception ex){};
		}
	}
	
	public Connection getConnection()
	{
		return conn;
	}
	
	/**
	 * Get the human readable name of the transport
	 * 
	 * @return the name of this transport
	 */
	public String getName()
	{
		return "SMPP";
	}
	
	/**
	 * Logs the phone number and text of a packet: the destination address for "OUT", the source
	 * address for any other direction; processRequest passes "IN".
	 */
	private void logPacket(final SMPPPacket packet, final String direction)
	{
		String phone;
		if(direction.equals("OUT"))
		{
			phone = packet.getDestination().getAddress();
		}
		else
		{
			phone = packet.getSource().getAddress();
		}
		
		logger.info(direction + ": " + phone + " - " +
			packet.getMessageText());
	}	
	
	public void packetReceived(
		Connection conn, 
		final SMPPPacket pack
		)
	{
		// Dispatches on the SMPP command id; SUBMIT_SM_RESP and both enquire-link ids are ignored,
		// and unknown ids are only logged.
		switch(pack.getCommandId())
		{
		
			case SMPPPacket.BIND_TRANSCEIVER_RESP:
				// A non-zero status means the bind was refused; any thread waiting on this
				// instance's monitor is woken.
				if(pack.getCommandStatus() != 0)
				{
					logger.error("Error binding: " + pack.getCommandStatus());
					conn.removeObserver(this);
					conn = null;
					synchronized(this)
					{
						notify();
					}
				}
				else
				{
					logger.info("Bounded");
				}
				// fall through
				
			case SMPPPacket.DELIVER_SM_RESP:
				logger.info("Send response" + pack.getCommandStatus() 
					+ ", " + pack.getErrorCode());
				break;
			
			// The SMSC asked to unbind, so an UnbindResp is returned; a failure to send it is only
			// logged.
			case SMPPPacket.UNBIND:
				logger.info("unbound by SMSC");
				try {
					UnbindResp response = new UnbindResp();
					conn.sendResponse(response);
				}
				catch (Exception e) {
					logger.warn(e.getLocalizedMessage());
				}
				break;
				
			case SMPPPacket.SUBMIT_SM_RESP:
			case SMPPPacket.ENQUIRE_LINK:
			case SMPPPacket.ENQUIRE_LINK_RESP:
				break;
				
			// Incoming messages are acknowledged and logged. Exceptions are printed and swallowed so
			// packet handling continues.
			case SMPPPacket.DELIVER_SM:
				try {
					conn.ackDeliverSm((DeliverSM) pack);
					processRequest(pack);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			
			default:
				logger.info("unknown packet received type " 
						+ pack.getCommandId());
				break;
		}
	}

	private void processRequest(final SMPPPacket request) 
	throws BadCommandIDException 
	{
		logPacket(request, "IN");
	}

	/**
	 * Calls on the same instance run one at a time; it returns true only when the connection is
	 * bound within the wait and sendRequest completes without an IOException.
	 */
	@Override
	protected synchronized boolean sendMessageText(
		String destination, 
		final String text, 
		final boolean alert
		)
	{
		// Both a missing connection and state 0 lead to connect(), which leaves conn null on
		// failure; that is checked right after.
		if(conn == null)
		{
			logger.info("Attemping to bind, conn = null");
			connect();	
		} 
		else if(conn.getState() == 0)
		{
			logger.info("Attemping to bind, conn = unbound");
			connect();
		}
		
		if(conn == null)
		{
			return false;
		}
		
		logger.info("Bound" + conn.toString() + "," + conn.getState());
		
		//Actually send
		SubmitSM message;
			
		try
		{
			message = (SubmitSM) conn.newInstance(SMPPPacket.SUBMIT_SM);
		} 
		catch (VersionException e1)
		{
			logger.error("Version Exception" + e1.getLocalizedMessage());
			return false;
		} 
		catch (BadCommandIDException e1)
		{
			logger.error(e1.getLocalizedMessage());
			return false;
		}
		
		//Set the encoding for the text
		String encoding = configGroup.getString(T_SMPP_ENCODING);
		// An empty T_SMPP_SYSTEM_ENCODING leaves the message's alphabet at whatever the new
		// SubmitSM has.
		if(!"".equals(encoding))
		{
			AlphabetEncoding alphabet = EncodingFactory.getInstance()
				.getAlphabet(encoding);
			message.setAlphabet(alphabet);
		}
		
		Address destinationAddress = new Address();
		Address from = new Address();
		
		//Replace a leading + with the 00 international prefix
		if(destination.startsWith("+"))
		{
			// For example "+44 (20) 1234" becomes "0044 (20) 1234" here and "0044201234" after the
			// removals below.
			destination = "00".concat(destination.substring(1));
		}
		
		//Remove spaces and brackets
		destination = destination.replace(" ", "");
		destination = destination.replace("(", "");
		destination = destination.replace(")", "");
		
		destinationAddress.setAddress(destination);
		// TON and NPI for both ends come from configuration; the defaults are 1/0 for the
		// destination and 5/0 for the source.
		destinationAddress.setTON(
			configGroup.getLong(L_SMPP_DEST_TON).intValue()
			);
		destinationAddress.setNPI(
			configGroup.getLong(L_SMPP_DEST_NPI).intValue()
			);
		message.setDestination(destinationAddress);
		
		
		from.setAddress(configGroup.getString(T_SMPP_LA));
		from.setTON(configGroup.getLong(L_SMPP_SOURCE_TON).intValue());
		from.setNPI(configGroup.getLong(L_SMPP_SOURCE_NPI).intValue());
			
		message.setSource(from);
		
		message.setServiceType(configGroup.getString(T_SMPP_SYSTEM_TYPE));
		message.setMessageText(text);
		message.setRegistered(0);
		
		// The protocol ID is 64 plus 1 for alerts (65), or 64 plus 2 otherwise (66).
		if(alert)
		{
			message.setProtocolID((1<<6) + (1));
		}
		else
		{
			message.setProtocolID((1<<6) + (2));
		}
		
		//Wait up to a second for the bind to complete
		long start = System.currentTimeMillis();
		// Polls the bound state in a tight loop, reading the clock on each pass; after 1000 ms it
		// stops and the check below returns false.
		while(!conn.isBound() && 
				(System.currentTimeMillis() - start) < 1000){
				//Just spin
			}
		
		if(conn.isBound())
		{
			try
			{
				conn.sendRequest(message);
			}
			catch(IOException ioe)
			{
				logger.error(ioe.getLocalizedMessage());
				return false;
			}
			// The heartbeat is started or stopped only after a successful send, since
			// checkKeepAlive needs a non-null, bound connection.
			checkKeepAlive();
			return true;
		}
		else
		{
			logger.info("Still not bound " + conn.getState());
			return false;
		}
			
	}

	/**
	 * Observer callback registered in connect(): an event of type 3 is cast to ReceiverExitEvent,
	 * and a reason of 2 wakes any thread waiting on this instance's monitor.
	 */
	public void update(final Connection conn, final SMPPEvent ev)
    {
		if(ev.getType() == 3)
		{
		    int reason = ((ReceiverExitEvent)ev).getReason();
		    if(reason == 2)
			{
				synchronized(this)
				{
					notify();
				}
		    }
		}
    }
}
