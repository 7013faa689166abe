package com.dalrevel.pinsafe.server.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.message.GenericMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.RandomMessageIDGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMPP transport binding as a transceiver to an SMSC on 127.0.0.1 (jsmpp) and submitting a message.
 */
class SMPPTransportTest {

	@TempDir
	static Path home;

	private static SMPPServerSessionListener smsc;

	private static final LinkedBlockingQueue<String> binds = new LinkedBlockingQueue<String>();

	private static final LinkedBlockingQueue<SubmitSm> submitted = new LinkedBlockingQueue<SubmitSm>();

	private static volatile SMPPServerSession smscSession;

	@BeforeAll
	static void start() throws Exception {
		TransportTestSetup.freshConfiguration(home);
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		smsc = new SMPPServerSessionListener(socket.getLocalPort(), 60000, 50, new ServerConnectionFactory() {
			public ServerConnection listen(int port) {
				return new ServerSocketConnection(socket);
			}

			public ServerConnection listen(int port, int timeout) throws IOException {
				socket.setSoTimeout(timeout);
				return new ServerSocketConnection(socket);
			}

			public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
				return listen(port, timeout);
			}
		});
		smsc.setMessageReceiverListener(new ServerMessageReceiverListener() {
			public org.jsmpp.util.MessageId onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession session) {
				submitted.add(submitSm);
				return new RandomMessageIDGenerator().newMessageId();
			}

			public org.jsmpp.bean.SubmitMultiResult onAcceptSubmitMulti(org.jsmpp.bean.SubmitMulti m, SMPPServerSession s) {
				return null;
			}

			public org.jsmpp.session.QuerySmResult onAcceptQuerySm(org.jsmpp.bean.QuerySm q, SMPPServerSession s) {
				return null;
			}

			public void onAcceptReplaceSm(org.jsmpp.bean.ReplaceSm r, SMPPServerSession s) {
			}

			public void onAcceptCancelSm(org.jsmpp.bean.CancelSm c, SMPPServerSession s) {
			}

			public DataSmResult onAcceptDataSm(DataSm dataSm, Session session) {
				return null;
			}
		});
		Thread acceptor = new Thread(() -> {
			try {
				SMPPServerSession session = smsc.accept();
				smscSession = session;
				BindRequest bind = session.waitForBind(10000);
				binds.add(bind.getBindType() + " " + bind.getSystemId() + " " + bind.getPassword());
				bind.accept("smsc");
			} catch (Exception e) {
				binds.add("failed: " + e);
			}
		}, "smsc-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		smscPort = socket.getLocalPort();
	}

	private static int smscPort;

	@AfterAll
	static void stop() throws IOException {
		smsc.close();
	}

	@Test
	void anIncomingMessageIsAcknowledged() throws Exception {
		SMPPTransport transport = new SMPPTransport("smpp");
		transport.configGroup.setString("T_SMPP_SERVER", "127.0.0.1");
		transport.configGroup.setLong("T_SMPP_PORT", smscPort);
		transport.configGroup.setString("T_SMPP_USER", "swivel");
		transport.configGroup.setEncrypted("T_SMPP_PASS", "pw");
		GenericMessage message = new GenericMessage("bob", "+44 (7700) 900456");
		message.setMessageText("text");
		assertTrue(transport.sendMessage(message));
		assertNotNull(submitted.poll(10, TimeUnit.SECONDS));

		// throws ResponseTimeoutException when no deliver_sm_resp comes back
		smscSession.deliverShortMessage("", TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, "447700900456",
				TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, "SWIVEL", new ESMClass(), (byte) 0, (byte) 0,
				new RegisteredDelivery(), new GeneralDataCoding(), "reply".getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void submitsTheMessageToTheSmsc() throws Exception {
		SMPPTransport transport = new SMPPTransport("smpp");
		transport.configGroup.setString("T_SMPP_SERVER", "127.0.0.1");
		transport.configGroup.setLong("T_SMPP_PORT", smscPort);
		transport.configGroup.setString("T_SMPP_USER", "swivel");
		transport.configGroup.setEncrypted("T_SMPP_PASS", "pw");
		transport.configGroup.setString("T_SMPP_LA", "SWIVEL");
		GenericMessage message = new GenericMessage("alice", "+44 (7700) 900123");
		message.setMessageText("Your code is 1234");

		assertTrue(transport.sendMessage(message));

		assertEquals("BIND_TRX swivel pw", binds.poll(10, TimeUnit.SECONDS));
		SubmitSm submit = submitted.poll(10, TimeUnit.SECONDS);
		assertNotNull(submit);
		assertEquals("00447700900123", submit.getDestAddress());
		assertEquals("SWIVEL", submit.getSourceAddr());
		assertEquals("Your code is 1234", new String(submit.getShortMessage(), StandardCharsets.ISO_8859_1));
		// alerts go with protocol id 65
		assertEquals(65, submit.getProtocolId());
	}
}
