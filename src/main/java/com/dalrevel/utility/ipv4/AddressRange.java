package com.dalrevel.utility.ipv4;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressRange {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(AddressRange.class);

	private InetAddress addr;
	private InetAddress mask;


	public AddressRange() {
	}

	public AddressRange(String address) throws UnknownHostException {
		setRange(address);
	}

	public boolean contains(InetAddress address) throws UnknownHostException {
		if (addr == null) {
			logger.warn("AddressRange is empty");
			return false;
		}

		byte[] addressBytes = address.getAddress();
		byte[] thisBytes = addr.getAddress();
		byte[] maskBytes = mask.getAddress();

        // An IPv4 address never matches an IPv6 range or the reverse, since their byte lengths
        // differ.
        if (addressBytes.length != thisBytes.length) return false;

		for (int idx = 0; idx < addressBytes.length; idx++) {
			if ((addressBytes[idx] & maskBytes[idx]) != (thisBytes[idx] & maskBytes[idx])) return false;
		}
		return true;
	}

	public boolean contains(String address) throws UnknownHostException {
		// The string is resolved by InetAddress.getByName, so a host name may cause a DNS lookup.
		return contains(InetAddress.getByName(address));
	}

	private void setRange(String address) throws UnknownHostException {
		if ((address != null) && (address.length() > 0)) {
			String[] parts = address.split("/");
			addr = InetAddress.getByName(parts[0]);

			// Parse the mask
			if (parts.length > 1) {
				// A '.' or ':' after the first character marks a dotted or IPv6 mask; otherwise
				// the text is read as a prefix length.
				if ((parts[1].indexOf('.') > 0) || (parts[1].indexOf(':') > 0)) {
					mask = InetAddress.getByName(parts[1]);
				} else {
					int bitCount = Integer.parseInt(parts[1]);
					byte[] bytes = new byte[addr.getAddress().length];

					// For /20 on IPv4, bytes 0 and 1 take 0xff, leaving 12 and then 4 bits. Byte 2
					// sets bits 7 down to 4, giving 0xf0, and byte 3 stays 0, so the mask is
					// 255.255.240.0.
					for (int idx = 0; idx < bytes.length; idx++) {
						if (bitCount == 0) {
							bytes[idx] = 0;
						} else if (bitCount >= 8) {
							bytes[idx] = (byte)0xff;
							bitCount -= 8;
						} else {
							bytes[idx] = 0;
							int jdx = 7;
							while (bitCount > 0) {
								bytes[idx] |= (1 << jdx--);
								bitCount--;
							}
						}
					}
					mask = InetAddress.getByAddress(bytes);
				}
			} else {
				// No mask given: match the full address
				byte[] bytes = new byte[addr.getAddress().length];
				for (int idx = 0; idx < bytes.length; idx++) {
					bytes[idx] = (byte)0xff;
				}
				mask = InetAddress.getByAddress(bytes);
			}
		}

	}

	@Override
	public String toString() {
		return String.valueOf(addr) + "/" + String.valueOf(mask);
	}

}
