/*
 * Parses a peer's MS-CHAPv2 response payload and checks it against the expected answer. After the
 * base header checks, disassemble requires the RESPONSE opcode and at least 50 data bytes (1 + 16
 * + 8 + 24 + 1). Bytes 1 to 16 become the peer challenge and bytes 25 to 48 the response; bytes 0,
 * 17 to 24 and 49 are not read. Everything from byte 50 on is the full name, and name is that text
 * after its first backslash. checkResponse recomputes the response from the server challenge,
 * these fields and the password, then compares byte by byte.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;

public class EAPMSChapResponse extends EAPMSChapPacket {
	private static final int CHALLENGE_LEN = 16;
	private static final int RESPONSE_LEN = 24;
	private static final int RESERVED_LEN = 8;
	private static final int CHALLENGE_POS = 1;
	private static final int RESPONSE_POS = CHALLENGE_POS + CHALLENGE_LEN + RESERVED_LEN;
	private static final int FIXED_DATA_LEN = RESPONSE_POS + RESPONSE_LEN + 1;
	private static final int NAME_POS = FIXED_DATA_LEN;
	
	private byte peerChallenge[];
	private byte response[];
	private byte name[];
	private byte fullname[];
	
	public EAPMSChapResponse(EAPPacket packet) throws AccessDropException {
		super(packet);
	}

	public boolean checkResponse (byte myChallenge[], byte password[]) throws AccessRejectException {
		// An unparsed response yields false rather than an exception.
		if (response == null) {
			return false;
		}
		
		// The name without its domain prefix goes into the recomputation.
		byte result[] = MSChapUtil.getInstance().getNTResponse(myChallenge, peerChallenge, name, password);
		if (result.length != response.length) {
			return false;
		}
		
		for (int idx = 0; idx < response.length; idx++) {
			if (result[idx] != response[idx]) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void disassemble(byte[] rawData) throws EAPException {
		super.disassemble (rawData);
		
		if (getOpCode() != MSChapOpCode.RESPONSE) {
			throw new EAPException("RADIUS_INVALID_PACKET");
		}
		
		int dataLen  = getInternalDataLen();
		if (dataLen < FIXED_DATA_LEN) {
			throw new EAPException("RADIUS_INVALID_PACKET");
		}
		
		byte data[] = getInternalData();
		
		peerChallenge = new byte[CHALLENGE_LEN];
		System.arraycopy(data, CHALLENGE_POS, peerChallenge, 0, CHALLENGE_LEN);
		
		response = new byte[RESPONSE_LEN];
		System.arraycopy(data, RESPONSE_POS, response, 0, RESPONSE_LEN);
		
		int nameLen = dataLen - FIXED_DATA_LEN;
		fullname = new byte[nameLen];
		System.arraycopy(data, NAME_POS, fullname, 0, nameLen);
		
		int idx = 0, jdx = 0;
		name = null;
		// On the first backslash the inner loop copies the rest and ends the outer loop, e.g.
		// "DOM\\bob" gives "bob" and "a\\b\\c" gives "b\\c"; a trailing backslash gives an empty
		// name.
		while (idx < nameLen) {
			if (fullname[idx] == '\\') {
				name = new byte[nameLen - idx - 1];
				jdx = 0;
				idx++;
				for (; idx < nameLen; idx++) {
					name[jdx] = fullname[idx];
					jdx++;
				}
			} else {
				idx++;
			}
		}
		
		// With no backslash, name is a copy of the whole full name.
		if (name == null) {
			name = new byte[nameLen];
			System.arraycopy(fullname, 0, name, 0, nameLen);
		}
	}
	
	public byte[] getFullname () {
		return fullname;
	}
	
	public byte[] getName () {
		return name;
	}
	
	public byte[] getPeerChallenge() {
		return peerChallenge;
	}
	
	public byte[] getResponse () {
		return response;
	}
}
