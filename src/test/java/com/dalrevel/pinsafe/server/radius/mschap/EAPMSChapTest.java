package com.dalrevel.pinsafe.server.radius.mschap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPPacket;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * EAP-MSCHAPv2 packets with the sample values of RFC 2759 section 9.2 (user "User", password
 * "clientPass").
 */
class EAPMSChapTest {
	private static final byte[] AUTH_CHALLENGE = hex("5B5D7C7D7B3F2F3E3C2C602132262628");
	private static final byte[] PEER_CHALLENGE = hex("21402324255E262A28295F2B3A337C7E");
	private static final byte[] NT_RESPONSE = hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF");
	private static final byte[] PASSWORD = "clientPass".getBytes(StandardCharsets.UTF_8);

	/** The peer's Response packet: opcode 2, id, length, value size 49, response, name. */
	private static EAPPacket peerResponse(String name) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		value.write(49);
		value.writeBytes(PEER_CHALLENGE);
		value.writeBytes(new byte[8]);
		value.writeBytes(NT_RESPONSE);
		value.write(0);
		value.writeBytes(name.getBytes(StandardCharsets.UTF_8));
		byte[] v = value.toByteArray();
		byte[] data = new byte[4 + v.length];
		data[0] = 2;
		data[1] = 7;
		data[2] = (byte) (data.length >> 8);
		data[3] = (byte) data.length;
		System.arraycopy(v, 0, data, 4, v.length);
		return new EAPPacket(2, 7, EAPMSChapPacket.TYPE_EAP_MSCHAP_V2, data);
	}

	@Test
	void responseIsCheckedAgainstThePassword() throws Exception {
		EAPMSChapResponse response = new EAPMSChapResponse(peerResponse("DOMAIN\\User"));
		assertEquals(7, response.getRequestId());
		assertArrayEquals("User".getBytes(), response.getName());
		assertTrue(response.checkResponse(AUTH_CHALLENGE, PASSWORD));
		assertFalse(response.checkResponse(AUTH_CHALLENGE, "clientPasS".getBytes()));
	}

	@Test
	void malformedResponseIsDropped() {
		EAPPacket wrongType = new EAPPacket(2, 7, 4, peerResponse("User").getData());
		assertThrows(AccessDropException.class, () -> new EAPMSChapResponse(wrongType));
		byte[] shortData = Arrays.copyOf(peerResponse("User").getData(), 20);
		assertThrows(AccessDropException.class, () -> new EAPMSChapResponse(new EAPPacket(2, 7, EAPMSChapPacket.TYPE_EAP_MSCHAP_V2, shortData)));
	}

	@Test
	void successCarriesTheAuthenticatorResponse() throws Exception {
		EAPMSChapSuccess success = new EAPMSChapSuccess();
		success.setRequestId(7);
		success.setResponse(PASSWORD, NT_RESPONSE, PEER_CHALLENGE, AUTH_CHALLENGE, "User".getBytes());
		byte[] eap = eapMessage(success.toAttributeList());
		// EAP request, MSCHAPv2, opcode 3 (success), the id, then "S=<hex> M=LOGIN OK"
		assertEquals(1, eap[0]);
		assertEquals(EAPMSChapPacket.TYPE_EAP_MSCHAP_V2, eap[4]);
		assertEquals(3, eap[5]);
		assertEquals(7, eap[6]);
		assertEquals("S=407A5589115FD0D6209F510FE9C04566932CDA56 M=LOGIN OK",
			new String(eap, 9, eap.length - 9, StandardCharsets.US_ASCII));
	}

	@Test
	void challengeAndFinalPackets() throws Exception {
		EAPMSChapChallenge challenge = new EAPMSChapChallenge();
		challenge.setRequestId(3);
		byte[] eap = eapMessage(challenge.toAttributeList());
		assertEquals(1, eap[5]);
		assertEquals(3, eap[6]);
		assertEquals(16, eap[9]);
		assertArrayEquals(challenge.getChallenge(), Arrays.copyOfRange(eap, 10, 26));
		assertEquals("PINsafe", new String(eap, 26, eap.length - 26, StandardCharsets.US_ASCII));

		EAPMSChapFinal done = new EAPMSChapFinal();
		done.setRequestId(9);
		assertArrayEquals(new byte[] { 3, 9, 0, 4 }, eapMessage(done.toAttributeList()));
	}

	/** The EAP-Message value of a one-attribute list (read through the list's field, no getter is offered). */
	@SuppressWarnings("unchecked")
	private static byte[] eapMessage(AttributeList list) throws Exception {
		assertEquals(1, list.size());
		Field f = AttributeList.class.getDeclaredField("attributes");
		f.setAccessible(true);
		Object attribute = ((java.util.List<Object>) f.get(list)).get(0);
		Field v = attribute.getClass().getDeclaredField("value");
		v.setAccessible(true);
		return (byte[]) v.get(attribute);
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
