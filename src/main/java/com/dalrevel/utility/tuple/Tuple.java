/*
 * Holds two values of independent types, set only at construction.
 */
package com.dalrevel.utility.tuple;

public class Tuple<X, Y> { 

	private X _a;
	private Y _b;

	public Tuple (X a, Y b) {
		_a = a;
		_b = b;
	}

	public X a() {
		return _a;
	}

	public Y b() {
		return _b;
	}

	@Override
	public String toString() {
		// Renders as "(a, b)", showing null parts as "null".
		return "(" + _a + ", " + _b + ")";
	}

}
