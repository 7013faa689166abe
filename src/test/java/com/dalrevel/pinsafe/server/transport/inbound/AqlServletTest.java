package com.dalrevel.pinsafe.server.transport.inbound;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An SMS reply posted by the AQL gateway answering the session that waits for its sender.
 */
class AqlServletTest {

	@BeforeAll
	static void startServer() throws Exception {
		AgentTestServer.start();
	}

	@Test
	void anInboundSmsAnswersTheWaitingSession() throws Exception {
		PINsafeUser user = ModeManager.getMode().addUser("inbound", "inbound", DatabaseManager.getDatabase().getServerID("local"), "local");
		assertNotNull(user);
		AuthenticationSession session;
		try {
			assertTrue(user.setRights(EnumSet.of(UserRight.DUAL)));
			assertTrue(user.setAttribute("phone", "447700900777"));
			session = SessionQueue.createAuthenticationSession("inbound", user);
		} finally {
			user.close();
		}
		assertNotNull(session);
		assertFalse(session.isDelivered());

		AgentTestServer.get(new AqlServlet(), Map.of("originator", "447700900777", "message", "4821"));

		AuthenticationSession answered = (AuthenticationSession) SessionQueue.getSessionByUsername("inbound");
		assertEquals("4821", answered.getOtc());
		assertEquals(AuthenticationChannel.DUAL, answered.getDeliveryChannel());
	}
}
