package com.dalrevel.utility.xml;

/**
 * Allows a string of XML to be added unencoded
 * 
 */
class RawXml implements XmlEntity {
	
	/**
	 * Holds markup that toString() returns unchanged, with no encoding applied.
	 */
	private final String text;
	
	public RawXml(String text) {
		this.text = text;
	}
	
	public String toString(){
		return text;
	}
}
