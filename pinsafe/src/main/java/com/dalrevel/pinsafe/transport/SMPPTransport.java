/*
 * Sends SMS text to an SMSC over SMPP and logs the PDUs it receives. The connection is bound
 * lazily as a transceiver when a send finds none or finds it unbound. sendMessageText cleans up
 * the destination number, builds a submit_sm, waits up to one second for the bind, sends, and then
 * calls checkKeepAlive. checkKeepAlive starts or stops a fixed-rate enquire_link timer, depending
 * on configuration. The connection, link, timer, task and version are static, so all instances
 * share them, and each constructor call replaces the timer and task. packetReceived answers
 * deliver_sm and unbind requests from the SMSC and logs the responses it gets.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import ie.omk.smpp.Address;
import ie.omk.smpp.BadCommandIDException;
import ie.omk.smpp.Connection;
import ie.omk.smpp.event.ConnectionObserver;
import ie.omk.smpp.event.ReceiverExitEvent;
import ie.omk.smpp.event.SMPPEvent;
import ie.omk.smpp.message.DeliverSMResp;
import ie.omk.smpp.message.EnquireLink;
import ie.omk.smpp.message.EnquireLinkResp;
import ie.omk.smpp.message.SMPPPacket;
import ie.omk.smpp.message.SubmitSM;
import ie.omk.smpp.message.SubmitSMResp;
import ie.omk.smpp.message.UnbindResp;
import ie.omk.smpp.net.TcpLink;
import ie.omk.smpp.version.SMPPVersion;
import ie.omk.smpp.version.SMPPVersion34;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SMPP transport.
 */
public class SMPPTransport extends AbstractPINsafeTransport implements ConnectionObserver {

    /** Logger. */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(SMPPTransport.class);

    /**
     * Keys registered with defaults in the constructor and read from configGroup on every connect,
     * send and keep-alive check.
     */
    private static final String T_SMPP_SERVER = "T_SMPP_SERVER";
    private static final String T_SMPP_PORT = "T_SMPP_PORT";
    private static final String T_SMPP_SYSTEM_TYPE = "T_SMPP_SYSTEM_TYPE";
    private static final String T_SMPP_USER = "T_SMPP_USER";
    private static final String T_SMPP_PASS = "T_SMPP_PASS";
    private static final String T_SMPP_LA = "T_SMPP_LA";
    private static final String T_SMPP_KEEP_ALIVE = "T_SMPP_KEEP_ALIVE";
    private static final String B_SMPP_KEEP_ALIVE = "B_SMPP_KEEP_ALIVE";

    /**
     * Stays null until connect() builds a connection, and goes back to null when host lookup or
     * bind throws.
     */
    private static Connection conn;
    private static Timer heartbeat;
    private static KeepAlive keepAlive;
    /**
     * True while keepAlive is scheduled on heartbeat; whenever it is reset to false, a new Timer
     * and KeepAlive are created because a java.util.Timer cannot be reused after cancel().
     */
    private static boolean keepAliveFlag = false;
    private static SMPPVersion34 version;

    private static TcpLink link;

    /**
     * Constructor.
     * 
     * @param name the name of the SMPP transport
     */
    public SMPPTransport(String name)
    {
        super(name);
        logger.warn("SMPP Constructor");

        configGroup.registerString(T_SMPP_SERVER, "sandbox");
        configGroup.registerLong(T_SMPP_PORT, 2775L);
        configGroup.registerString(T_SMPP_SYSTEM_TYPE, "pcsms");
        configGroup.registerString(T_SMPP_USER, "smppclient");
        configGroup.registerString(T_SMPP_PASS, "password");
        configGroup.registerString(T_SMPP_LA, "778");
        configGroup.registerLong(T_SMPP_KEEP_ALIVE, 30000L);
        configGroup.registerBoolean(B_SMPP_KEEP_ALIVE, false);

        super.registerConfig();

        keepAlive = new KeepAlive();
        heartbeat = new Timer("heartbeat");
        // The cast requires the library's default version to be SMPP 3.4; any other version throws
        // ClassCastException here.
        version = (SMPPVersion34) SMPPVersion.getDefaultVersion();
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return "SMPP";
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized boolean sendMessageText(String address, String messageText, boolean flFlash) throws Exception {
        SubmitSM sm;

        // Binds lazily: a missing connection, or one in state 0 (unbound), triggers connect();
        // because connect() can leave conn null, the check below makes the send return false.
        if (conn == null) {
            logger.info("Attemping to bind, conn = null");
            connect();
        }
        else if (conn.getState() == 0) {
            logger.info("Attemping to bind, conn = unbound");
            connect();
        }

        if (conn == null)
            return false;

        logger.info("Bound" + conn.toString() + "," + conn.getState());

        // 4 = submit_sm
        sm = (SubmitSM) conn.newInstance(4);

        Address addr1 = new Address();
        Address addr2 = new Address();

        /*
         * Replace a leading + with 00
         */
        if (address.startsWith("+"))
            address = "00".concat(address.substring(1));

        // For example, "+44 (20) 1234" first becomes "0044 (20) 1234" and then "0044201234" once
        // spaces and brackets are removed.
        address = address.replace(" ", "").replace("(", "").replace(")", "");

        addr1.setAddress(address);
        sm.setDestination(addr1);
        // The source address is the configured T_SMPP_LA value and the service type reuses
        // T_SMPP_SYSTEM_TYPE.
        addr2.setAddress(configGroup.getString(T_SMPP_LA));
        sm.setSource(addr2);
        sm.setServiceType(configGroup.getString(T_SMPP_SYSTEM_TYPE));
        sm.setMessageText(messageText);

        if (flFlash)
            sm.setProtocolID(65);
        else
            sm.setProtocolID(66);

        // wait up to a second for the bind to complete
        long now = System.currentTimeMillis();
        // Polls isBound for at most 1000 ms, because the bind result arrives as a
        // bind_transceiver_resp in packetReceived rather than from connect().
        while (System.currentTimeMillis() - now < 1000) {
            if (conn.isBound())
                break;
        }
        if (conn.isBound()) {
            try {
                logger.warn("sending message after " + (System.currentTimeMillis() - now));
                // The response is not inspected; only an IOException turns the send into a false
                // result.
                SubmitSMResp sm_resp = (SubmitSMResp) conn.sendRequest(sm);
                logger.info("Sent");
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage());
                return false;
            }
        }
        else {
            logger.info("Still not bound " + conn.getState());
            return false;
        }

        // Keep-alive handling runs only after a send on a bound connection.
        checkKeepAlive();

        // True means the submit_sm was passed to the connection without an IOException, not that
        // the SMSC delivered it.
        return true;
    }

    /**
     * Connect to SMSC
     */
    private void connect()
    {
        logger.info("connecting");

        try {
            // Each call builds a new TcpLink and Connection and registers this object as observer,
            // so packetReceived and update see this session's PDUs and events.
            link = new TcpLink(configGroup.getString(T_SMPP_SERVER), configGroup.getLong(T_SMPP_PORT).intValue());
            conn = new Connection(link, true);
            conn.setVersion(version);
            conn.addObserver(this);
        } catch (UnknownHostException e) {
            logger.warn(e.getLocalizedMessage());
            link = null;
            conn = null;
            return;
        }
        try {
            logger.info("connecting" + configGroup.getString(T_SMPP_USER) + configGroup.getString(T_SMPP_SYSTEM_TYPE));
            // 3 = transceiver bind
            conn.bind(3, configGroup.getString(T_SMPP_USER), configGroup.getString(T_SMPP_PASS), configGroup.getString(T_SMPP_SYSTEM_TYPE));
        } catch (IOException e) {
            logger.error("bind error " + e.getLocalizedMessage());
            // After a failed bind, the observer is removed and the heartbeat state is reset as in
            // checkKeepAlive, so a later successful bind can schedule a fresh KeepAlive.
            conn.removeObserver(this);
            conn = null;
            try {
                heartbeat.cancel();
                heartbeat = new Timer("heartbeat");
                keepAlive = new KeepAlive();
                keepAliveFlag = false;
            }
            catch (Exception x)
            {
            }
        }
    }

    public void packetReceived(Connection source, SMPPPacket p)
    {
        int commandId = p.getCommandId();

        // Command ids with bit 0x80000000 set are responses; the others are requests sent by the
        // SMSC.
        switch (commandId) {
            case 0x80000015: // enquire_link_resp
                return;

            case 0x00000005: // deliver_sm
                try {
                    // The DeliverSMResp reuses the incoming sequence number so the SMSC can match
                    // it before the message is logged.
                    DeliverSMResp resp = new DeliverSMResp();
                    resp.setSequenceNum(p.getSequenceNum());
                    source.sendResponse(resp);
                    processRequest(p);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            case 0x00000006: // unbind
                logger.info("unbound by SMSC");
                try {
                    // Nothing here clears conn, so the next send depends on the getState() check
                    // to rebind.
                    source.sendResponse(new UnbindResp());

                    return;

                } catch (Exception e) {
                    logger.warn(e.getLocalizedMessage());
                    return;
                }
            case 0x80000004: // submit_sm_resp
                logger.info("Submit Response Recieved " + p.getSequenceNum());
                return;

            case 0x80000005: // deliver_sm_resp
                break;

            case 0x80000009: // bind_transceiver_resp
                // A nonzero command status means the bind failed; the observer is removed so later
                // packets from this connection are no longer handled here.
                if (p.getCommandStatus() != 0) {
                    logger.error("Error binding: " + p.getCommandStatus());
                    source.removeObserver(this);
                    Object o = null;
                    synchronized (this) {
                        notify();
                        break;
                    }
                }
                else
                {
                    logger.info("Bounded");
                }
                break;

            default:
                logger.info("unknown packet received type " + p.getCommandId());
                return;

        }

        // Reached only for deliver_sm_resp and bind_transceiver_resp, since every other case
        // returns first.
        logger.info("Send response" + p.getCommandStatus() + ", " + p.getErrorCode());
    }

    public void update(Connection source, SMPPEvent event)
    {
        // 3 = receiver exit event
        if (event.getType() == 3) {
            ReceiverExitEvent ree = (ReceiverExitEvent) event;
            // 2 = exited after unbind response
            if (ree.getReason() == 2) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    /**
     * Inbound messages are only logged: the text and source first, then through logPacket with the
     * "IN" flow.
     */
    private void processRequest(SMPPPacket pdu) throws BadCommandIDException {

        logger.info(pdu.getMessageText() + "from " + pdu.getSource());
        logPacket(pdu, "IN");
    }

    private void logPacket(SMPPPacket pdu, String flow)
    {
        String s;
        Address a;

        // For "OUT" the destination address is logged; for any other flow, the source address.
        if (flow.equals("OUT")) {
            a = pdu.getDestination();
            s = a.getAddress();
        }
        else {
            a = pdu.getSource();
            s = a.getAddress();
        }

        logger.info(flow + ": " + s + " - " + pdu.getMessageText());
    }

    /**
     * Returns the connection.
     * 
     * @return The SMPP packet connection.
     */
    public Connection getConnection()
    {
        // Returns null before the first connect and after a failed host lookup or bind.
        return conn;
    }

    private void checkKeepAlive()
    {
        // When enabled, the task is scheduled once, starting 100 ms later and repeating every
        // T_SMPP_KEEP_ALIVE ms (default 30000); when disabled, a running timer is cancelled and
        // replaced.
        if (configGroup.getBoolean(B_SMPP_KEEP_ALIVE)) {
            if (!keepAliveFlag) {
                // If the connection is not yet bound, nothing is scheduled and the check is
                // repeated on the next successful send.
                if (conn.isBound())
                    try {
                        heartbeat.scheduleAtFixedRate(keepAlive, 100, configGroup.getLong(T_SMPP_KEEP_ALIVE).longValue());
                        keepAliveFlag = true;
                    } catch (Exception e) {
                        logger.warn(e.getLocalizedMessage());
                    }
            }
        }
        else {
            if (keepAliveFlag) {
                try {
                    heartbeat.cancel();
                    heartbeat = new Timer("heartbeat");
                    keepAlive = new KeepAlive();
                    keepAliveFlag = false;
                } catch (Exception e) {
                    logger.warn(e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * Timer task that sends an enquire_link on each tick of the shared connection so the session
     * does not stay idle between messages.
     */
    private class KeepAlive extends TimerTask {
        boolean bound = false;

        KeepAlive()
        {
            bound = true;
        }

        public void unbind()
        {
            bound = false;
        }

        @Override
        public void run()
        {
            logger.info("Starting keepalive");
            // isBound is checked on every tick, so while the session is unbound the heartbeats are
            // skipped until a send rebinds it.
            if (conn.isBound()) {
                try {
                    // 21 = enquire_link
                    EnquireLink el = (EnquireLink) conn.newInstance(21);
                    EnquireLinkResp elr = (EnquireLinkResp) conn.sendRequest(el);
                    logger.info("Heartbeat Sent");
                } catch (Exception e) {
                    logger.warn("Heartbeat" + e.getLocalizedMessage());

                    // something is wrong, so re-check the bind state
                    bound = conn.isBound();
                }
            }
        }
    }

}
