/*
 * Represents an EAP MS-CHAPv2 payload on top of the library EAPPacket: an opcode byte, a request
 * id byte, a two-byte big-endian total length that includes those four header bytes, then
 * type-specific data. Incoming packets pass through disassemble, which validates the header and
 * splits out the data for subclasses to parse further. Outgoing packets get their data from
 * subclasses through setInternalData, which keeps dataLen in step, and assemble then writes the
 * header in front of that data.
 */
package com.dalrevel.pinsafe.server.radius.mschap;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;

import java.util.Arrays;

public class EAPMSChapPacket extends EAPPacket {

	public static final int TYPE_EAP_MSCHAP_V2 = 26;
	 
	private MSChapOpCode opCode;
    private byte requestId;
    /**
     * Total payload length including the four header bytes, not just the data length.
     */
    private int dataLen;
    private byte data[];
    
    protected EAPMSChapPacket(boolean isRequest) {
    	// EAP code 1 = request, 2 = response
    	super (isRequest ? 1 : 2, 0, TYPE_EAP_MSCHAP_V2, null);
    	
    	setOpCode (MSChapOpCode.NONE);
    	setRequestId(0);
    	
        data = null;
    }

    public EAPMSChapPacket (EAPPacket packet) throws AccessDropException {
    	super (packet.getCode(), packet.getPacketIdentifier(), TYPE_EAP_MSCHAP_V2, packet.getEAPPacketData());
    	// The type check can only run after the superclass constructor, which Java requires to
    	// come first.
    	if (packet.getType() != TYPE_EAP_MSCHAP_V2) {
    		throw new AccessDropException("RADIUS_INVALID_PACKET");
    	}
    	
    	try {
			disassemble(packet.getEAPPacketData());
		} catch (EAPException e) {
			throw new AccessDropException("RADIUS_INVALID_PACKET");
		}
    }
    
    public byte[] assemble() {
		byte packetData[] = new byte[dataLen];
		
		packetData[0] = getOpCode().getCode();
		packetData[1] = getRequestId();
		// Big-endian length, e.g. 300 bytes gives 0x01 then 0x2C.
		packetData[2] = (byte)(dataLen / 256);
		packetData[3] = (byte)(dataLen % 256);
		
		// Requires setInternalData to have run, since the protected constructor leaves data null
		// and dataLen zero.
		System.arraycopy(data, 0, packetData, 4, dataLen - 4); 
		
		setData(packetData);
		
		return packetData;
    }
    
    protected void disassemble(byte rawData[]) throws EAPException {
		// Raw bytes are stored in the superclass and read back through getData, so the checks
		// apply to what the superclass holds.
		super.setData (rawData);
		
		byte packetData[] = getData();
		 
		if (packetData == null || packetData.length < 4) {
			throw new EAPException("RADIUS_INVALID_PACKET");
		}
		
		setOpCode (packetData[0]);
		setRequestId (packetData[1]);
		// Masking with 0xFF turns signed bytes into 0 to 255 before combining, e.g. 0x01 and 0xC8
		// give 456.
		dataLen = (packetData[2] & 0xFF) * 256 + (packetData[3] & 0xFF);
		
		// The declared length must match the buffer exactly, so truncated or padded payloads are
		// rejected.
		if (dataLen != packetData.length) {
			throw new EAPException("RADIUS_INVALID_PACKET");
		}

		if (dataLen > 4) {
			data = Arrays.copyOfRange(packetData, 4, dataLen);
		} else {
			data = new byte[0];
		}
    }
    
    public int getDataLen() {
		return dataLen;
	}
    
    protected byte[] getInternalData () {
		return data;
	}

    protected int getInternalDataLen() {
		return (data == null) ? 0 : data.length;
	}
    
	public MSChapOpCode getOpCode() {
		return opCode;
	}

	public byte getOpCodeAsByte() {
		return opCode.getCode();
	}
	
	public byte getRequestId() {
		return requestId;
	}
	
	protected void setInternalData (byte theData[]) {
		data = theData;
		// Null data still gives 4, the header size alone.
		dataLen = (theData == null) ? 4 : theData.length + 4;
	}
	
	public void setOpCode (byte opCode) throws EAPException {
		switch (opCode) {
		case 1:
			setOpCode (MSChapOpCode.CHALLENGE);
			break;
		case 7:
			setOpCode (MSChapOpCode.CHANGE_PASSWORD);
			break;
		case 4:
			setOpCode (MSChapOpCode.FAILURE);
			break;
		case 2:
			setOpCode (MSChapOpCode.RESPONSE);
			break;
		case 3:
			setOpCode (MSChapOpCode.SUCCESS);
			break;
		default:
			throw new EAPException("RADIUS_INVALID_PACKET");
		}
	}
	
	public void setOpCode (MSChapOpCode opCode) {
		this.opCode = opCode;
	}
	
	public void setRequestId (int requestId) {
		// Keeps the low eight bits, e.g. 258 stores 2.
		this.requestId = (byte)(requestId % 256);
	}

}
