/*
 * Common type for element contents, each rendered by its toString.
 */
package com.dalrevel.utility.xml;

public interface XmlEntity{

	/**
	 * Element joins these results unescaped, so each must return finished markup.
	 */
	public String toString();

}
