/*
 * Builds the server's MS-CHAP challenge request, whose data is a length byte of 16, sixteen
 * freshly created challenge bytes, then a fixed system-name string; the challenge is kept so the
 * peer's answer can be checked against it later.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

public class EAPMSChapChallenge extends EAPMSChapPacket {
	private static final byte[] SYSNAME_BYTES = "PINsafe".getBytes();
	private static final int SYSNAME_LEN = SYSNAME_BYTES.length;
	private static final int CHALLENGE_LEN = 16;
	private static final int DATA_LEN = CHALLENGE_LEN + SYSNAME_LEN + 1;
	
	private byte[] challenge;
	
	public EAPMSChapChallenge() {
		super(true);
		
		setOpCode (MSChapOpCode.CHALLENGE);
		// DATA_LEN counts the leading length byte as well as the challenge and name bytes.
		byte data[] = new byte[DATA_LEN];
		data[0] = CHALLENGE_LEN;
		challenge = createChallenge16();
		int idx = 1;
		for (int i = 0; i < CHALLENGE_LEN; i++) {
			data[idx] = challenge[i];
			idx++;
		}
		
		for (int i = 0; i < SYSNAME_LEN; i++) {
			data[idx] = SYSNAME_BYTES[i];
			idx++;
		}
		
		setInternalData(data);
	}

	public byte[] getChallenge() {
		return challenge;
	}
}
