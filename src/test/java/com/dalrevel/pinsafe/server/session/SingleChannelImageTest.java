package com.dalrevel.pinsafe.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.agent.AuthenticationChannel;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The single-channel image and pinpad servlets drawing a session's security string from the
 * shipped WEB-INF/singleChannel resources.
 */
class SingleChannelImageTest
{
	@BeforeAll
	static void startServer() throws Exception
	{
		AgentTestServer.start();
		AgentTestServer.addUser("imageuser", "1234", UserRight.SINGLE);
	}

	@AfterAll
	static void removeUser()
	{
		ModeManager.getMode().removeUser("imageuser");
	}

	private static AuthenticationSession sessionStart()
	{
		return LocalAuth.authForUser("imageuser").sessionStart("127.0.0.1", null);
	}

	private static BufferedImage image(MockHttpServletResponse response) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	private static boolean dark(BufferedImage image, int x0, int x1)
	{
		for (int x = x0; x < x1; x++)
		{
			for (int y = 0; y < image.getHeight(); y++)
			{
				int rgb = image.getRGB(x, y);
				if (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3 < 96)
					return true;
			}
		}
		return false;
	}

	@Test
	void theImageOfASessionIsAJpegWithEveryCharacterDrawnAndDeliversTheSession() throws Exception
	{
		AuthenticationSession session = sessionStart();
		String securityString = session.getSecurityString();

		MockHttpServletResponse response = AgentTestServer.get(new SCImage(), Map.of("sessionid", session.getSessionID()));

		assertEquals("image/jpeg", response.getContentType());
		BufferedImage image = image(response);
		// the frame of turing.xml is 260 x 44, one slot per character
		assertEquals(260, image.getWidth());
		assertEquals(44, image.getHeight());
		int slot = 260 / securityString.length();
		for (int i = 0; i < securityString.length(); i++)
			assertTrue(dark(image, i * slot, (i + 1) * slot), "character " + i + " of " + securityString + " drawn");

		AuthenticationSession delivered = (AuthenticationSession) SessionQueue.getSessionById(session.getSessionID());
		assertEquals(securityString, delivered.getSecurityString());
		assertEquals(AuthenticationChannel.SINGLE, delivered.getDeliveryChannel());
	}

	@Test
	void aReloadThatCannotReadTheBackgroundsKeepsDrawingTheImage() throws Exception
	{
		File backgrounds = new File(PathStore.getPath(PathStore.Paths.BackgroundPath), "backgrounds.xml");
		File aside = new File(backgrounds.getPath() + ".aside");
		assertTrue(backgrounds.renameTo(aside));
		try
		{
			assertFalse(SingleChannelStore.getInstance().loadPropertyFiles());
		}
		finally
		{
			assertTrue(aside.renameTo(backgrounds));
		}

		MockHttpServletResponse response = AgentTestServer.get(new SCImage(), Map.of("sessionid", sessionStart().getSessionID()));

		assertEquals("image/jpeg", response.getContentType());
		assertEquals(260, image(response).getWidth());
	}

	@Test
	void aPinpadKeyShowsThePositionOfItsDigitInTheSecurityString() throws Exception
	{
		AuthenticationSession session = sessionStart();
		File pinpad = new File(PathStore.getPath(PathStore.Paths.PinpadPath));

		BufferedImage key = image(AgentTestServer.get(new SCPinpad(), Map.of("sessionid", session.getSessionID(), "padno", "pad1:3")));

		// the pinpad may have given the session a new, all-numeric, string
		String securityString = ((AuthenticationSession) SessionQueue.getSessionById(session.getSessionID())).getSecurityString();

		BufferedImage expected = ImageIO.read(new File(pinpad, (securityString.indexOf('3') + 1) + ".png"));
		assertEquals(expected.getWidth(), key.getWidth());
		for (int x = 0; x < key.getWidth(); x++)
			for (int y = 0; y < key.getHeight(); y++)
				assertEquals(expected.getRGB(x, y), key.getRGB(x, y));

		BufferedImage blank = image(AgentTestServer.get(new SCPinpad(), Map.of("padno", "-")));
		assertEquals(ImageIO.read(new File(pinpad, "q.png")).getRGB(20, 20), blank.getRGB(20, 20));
	}

	@Test
	void theWholePinpadForAnUnknownUserIsAnImage() throws Exception
	{
		assertNotNull(image(AgentTestServer.get(new SCPinpad(), Map.of("username", "nosuchuser"))));
	}
}
