package com.dalrevel.pinsafe.server.radius.mschap;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPPacket;

/**
 * The EAP-Success that ends an EAP-MSCHAPv2 conversation after the peer has answered the
 * success request.
 */
public class EAPMSChapFinal extends EAPPacket {
	private int requestId;

	public void setRequestId(int requestId) {
		// Only the low 8 bits are kept, as in EAPMSChapPacket.
		this.requestId = requestId & 0xFF;
	}

	@Override
	public AttributeList toAttributeList() {
		return createSuccess(requestId);
	}
}
