/*
 * Mutable int box where each inc or dec changes the stored value and returns the new result,
 * wrapping silently on overflow.
 */
package com.dalrevel.utility;

public class IntHolder {

	public IntHolder(int initValue) {
		value = initValue;
	}

	public int dec() {
		return --value;
	}

	public int dec(int c) {
		value -= c;

		return value;
	}

	public int getValue() {
		return value;
	}

	public int inc() {
		return ++value;
	}

	public int inc(int c) {
		value += c;

		return value;
	}

	public void setValue(int newValue) {
		value = newValue;
	}

	private int value;
}
