package com.dalrevel.utility.xml;

/**
 * Wraps text in a CDATA section; the text is written as given, with no encoding, except that a
 * "]]>" in it is split across two sections.
 */
class CData implements XmlEntity {
	
	private final String text;
	
	public CData(String text) {
		this.text = text;
	}
	
	public String toString(){
		return "<![CDATA[" + String.valueOf(text).replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
