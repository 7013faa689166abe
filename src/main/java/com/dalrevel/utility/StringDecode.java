package com.dalrevel.utility;

import java.io.ByteArrayOutputStream;

public class StringDecode {

	/**
	 * If a string contains 0xA3 which is a single byte representation of
	 * the pound sign, convert it to 0xC2A3 which is the UTF-8
	 * representation of the same pound sign.
	 *
	 * @param stringToBeFixed String in which you want to fix the pound
	 * sign representation.
	 */
	public static byte [] fixPoundSign(
			byte[] stringToBeFixed) {

		Byte poundSign = (byte)0xA3;
		Byte poundPrefix = (byte)0xc2;
		ByteArrayOutputStream fixedString =	new ByteArrayOutputStream();

		for (int c = 0; c < stringToBeFixed.length; c++) {
			if (stringToBeFixed[c] == poundSign) {
				if (c == 0 || stringToBeFixed[c - 1] != poundPrefix) {

					fixedString.write(poundPrefix);

				}
			}
			fixedString.write(stringToBeFixed[c]);
		}

		return fixedString.toByteArray();

	}
	
}
