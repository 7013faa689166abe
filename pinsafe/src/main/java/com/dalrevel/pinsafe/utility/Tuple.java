/*
 * Holds a pair of untyped objects, fixed once constructed, and prints them as "(a, b)".
 */
package com.dalrevel.pinsafe.utility;

public class Tuple
{
	private Object _a;
	private Object _b;

	public Tuple(Object a, Object b)
	{
		_a=a;
		_b=b;
	}

	public Object a()
	{
		return _a;
	}

	public Object b()
	{
		return _b;
	}

	@Override
	public String toString()
	{
		// String concatenation prints null members as "null", so Tuple(1, null) gives "(1, null)".
		return "("+_a+", "+_b+")";
	}
}
