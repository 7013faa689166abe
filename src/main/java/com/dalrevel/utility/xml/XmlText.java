package com.dalrevel.utility.xml;

/**
 * Wrapper for the contents of an XML element
 * 
 */
class XmlText implements XmlEntity {
	
	private final String text;
	
	public XmlText(String text) {
		this.text = text;
	}
	
	public String toString(){
		// Encoding happens on every toString() call, so the stored text remains unencoded.
		return XmlEncoder.encode(text);
	}	
}
