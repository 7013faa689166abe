/*
 * Mutable long counter where inc and dec return the value after the change.
 */
package com.dalrevel.utility;

public class LongHolder {

	public LongHolder(long initValue) {
		value = initValue;
	}

	public long dec() {
		return --value;
	}

	public long dec(int c) {
		value -= c;

		return value;
	}

	public long getValue() {
		return value;
	}

	public long inc() {
		return ++value;
	}

	/**
	 * The int step is widened to long before it is added.
	 */
	public long inc(int c) {
		value += c;

		return value;
	}

	public void setValue(long newValue) {
		value = newValue;
	}

	private long value;
}
