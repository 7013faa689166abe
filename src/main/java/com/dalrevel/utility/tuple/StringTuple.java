/*
 * Pair of two strings, adding nothing to the generic pair.
 */
package com.dalrevel.utility.tuple;

public class StringTuple extends Tuple<String, String> {

	public StringTuple(String a, String b) {
		super(a, b);
	}

}
