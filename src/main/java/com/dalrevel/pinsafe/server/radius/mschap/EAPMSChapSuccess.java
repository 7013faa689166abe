/*
 * Builds the server's MS-CHAP success request. setResponse computes the 20-byte authenticator
 * response, writes it as 40 characters after the "S=" prefix, and appends a fixed message, giving
 * data of 2 + 40 + 11 = 53 bytes. setResponse must run before assemble, since the constructor sets
 * only the opcode.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.radutil.Util;

public class EAPMSChapSuccess extends EAPMSChapPacket {
	private static final byte[] RESPONSE_PREFIX = "S=".getBytes();
	private static final int RESPONSE_POS = RESPONSE_PREFIX.length;
	private static final int AUTH_RESP_BYTE_LEN = 20;
	private static final int AUTH_RESP_LEN = 40;
	private static final int MESSAGE_POS = RESPONSE_POS + AUTH_RESP_LEN;
	private static final byte[] MESSAGE = " M=LOGIN OK".getBytes();
	private static final int TOTAL_LEN = MESSAGE_POS + MESSAGE.length;
	
	private byte response[];
	
	public EAPMSChapSuccess() {
		super (true);
		
		setOpCode (MSChapOpCode.SUCCESS);
	}
	
	private byte[] calculateResponse (byte password[], byte ntResponse[], byte peerChallenge[], byte myChallenge[], byte username[]) throws AccessRejectException {
		return MSChapUtil.getInstance().getAuthenticatorResponse(password, ntResponse, peerChallenge, myChallenge, username);				
	}

	public byte[] getResponse () {
		return response;
	}
	
	public void setResponse (byte password[], byte ntResponse[], byte peerChallenge[], byte myChallenge[], byte username[]) throws AccessRejectException {
		byte output[] = new byte[TOTAL_LEN];
		
		System.arraycopy(RESPONSE_PREFIX, 0, output, 0, RESPONSE_PREFIX.length);
		// The ntResponse parameter is reused to hold the computed authenticator response, not the
		// peer's answer.
		ntResponse = calculateResponse(password, ntResponse, peerChallenge, myChallenge, username);
		// Only a 20-byte digest is accepted, matching the 40 characters copied into the output
		// next.
		if (ntResponse == null || ntResponse.length != AUTH_RESP_BYTE_LEN) {
			throw new AccessRejectException("RADIUS_INTERNAL_LENGTH_ERROR");
		}
		
		String sResponse = Util.toHexString(ntResponse);
		System.arraycopy(sResponse.getBytes(), 0, output, RESPONSE_POS, AUTH_RESP_LEN);
		System.arraycopy(MESSAGE, 0, output, MESSAGE_POS, MESSAGE.length);
		
		setInternalData(output);
	}
	

}
