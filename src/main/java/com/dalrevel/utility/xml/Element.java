package com.dalrevel.utility.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an Xml Element - extends EmptyElement
 */
public class Element extends EmptyElement {
	
	/**
	 * Filters out any xml "illegal" characters from Strings
	 * 
	 * @param text The text to filter
	 * 
	 * @return The filtered text - filters out any '\0' characters
	 */
	public static String filterText(final String text) {
		if (text != null) {
			// Strips every NUL character, which XML does not allow; a null input yields an empty
			// string rather than null.
			return text.replace("\0", "");
		} else {
			return "";
		}
	}
	
	/** List containing all of the contents of the element */
	private final List<XmlEntity>	contents = new ArrayList<XmlEntity>();
	
	/**
	 * Default constructor - requires an element name
	 * 
	 * @param name The name of the element
	 */
	public Element(final String name) {
		// Passing "" rather than null adds an empty text entry, so this element renders as
		// "<name></name>" instead of the self-closing "<name/>".
		this(name, "");
	}
	
	/**
	 * @see Element(String)
	 * 
	 * @param content The contents of the element
	 */
	public Element(final String name, final String content) {
		this(name, content, (String[][]) null);
	}
	
	/**
	 * @see Element(String)
	 * 
	 * @param content The contents of the element
	 * @param attributes The attributes of the element
	 */
	public Element(final String name, final String content, final String[][] attributes) {
		super(name, attributes);
		
		if(content != null){
			contents.add(new XmlText(content));
		}
	}
	
	/**
	 * @see Element(String)
	 * 
	 * @param attributes The attributes of the element
	 */
	public Element(final String name, final String[][] attributes) {
		// A null content adds no entry, so the element stays self-closing until content is added.
		this(name, null, attributes);
	}
	
	/**
	 * Adds data and wraps it in CDATA
	 * 
	 * @param text          The text to add
	 * 
	 * @return A self reference
	 */
	public Element addCData(final String text) {
		// CDATA content is not passed through the encoder.
		return addContent(new CData(text));
	}
	
	/**
	 * Adds data to the contents of the element
	 * 
	 * @param text          The text to add
	 * 
	 * @return A self reference
	 */
	public Element addContent(final String text) {
		// Plain text is wrapped in XmlText so it is encoded when rendered; a null text is ignored.
		if(text != null){
			addContent(new XmlText(text));
		}
		
		return this;
	}
	
	/**
	 * Adds data to the contents of the element
	 * 
	 * @param entity          The XmlEntity to add
	 * 
	 * @return A self reference
	 */
	public Element addContent(final XmlEntity entity) {
		if(entity != null){
			contents.add(entity);
		}
		
		return this;
	}
	
	/**
	 * Adds data to the contents of the element without encoding it
	 * 
	 * @param text          The text to add
	 * 
	 * @return A self reference
	 */
	public Element addRaw(final String text) {
		// The text is inserted verbatim, so the caller must supply well-formed markup.
		return addContent(new RawXml(text));
	}

	/** @return The close section for a normal element */
	private StringBuffer close() {
		final StringBuffer xml = new StringBuffer();
		xml.append(TAG_L).append(TAG_C).append(getName()).append(TAG_R);
		return xml;
	}

	/** @return The contents of the element in a single buffer */
	public StringBuffer contents() {
		final StringBuffer xml = new StringBuffer();

		if (contents != null && contents.size() > 0) {
			for (final XmlEntity entity : contents) {
				if(entity != null){
					// Each entity's toString() is its serialised form, and entities are joined in
					// the order they were added.
					xml.append(entity.toString());
				}
			}
		}

		return xml;
	}

	/**
	 * Gets the contents of the element as a byte array
	 * 
	 * @return The contents of the element as a byte array
	 */
	public byte[] contentsAsBytes() {
		// Uses the platform default charset, not the encoding named in toXML.
		return contentsAsString().getBytes();
	}

	/**
	 * Gets the contents of the element as a String
	 * 
	 * @return The contents of the element as a String
	 */
	public String contentsAsString() {
		return contents().toString();
	}
	
	/**
	 * Empties the contents of the element
	 */
	public void deleteContents(){
		contents.clear();
	}

	/**
	 * Recursively searches the XML document for a specific element
	 * 
	 * @param element The name of the element to search for
	 * @return The first occurrence of a member with a specified name
	 */
	public Element find(String element) {
		// Depth-first, pre-order search: this element's own name is checked first, then children
		// in insertion order. Returns null when nothing matches.
		final int size = contents.size();
		XmlEntity xml;
		Element found = null;

		if (getName().equals(element)) {
			return this;
		} else {
			// The loop stops at the first match, so an earlier subtree wins over later ones.
			for (int i = 0; i < size && found == null; i++) {
				xml = contents.get(i);
				
				if(xml instanceof Element){
					found = ((Element) xml).find(element);
				}
			}
		}

		return found;
	}

	/** @return The open section for a normal element */
	private StringBuffer open() {
		final StringBuffer xml = new StringBuffer();

		xml.append(TAG_L).append(getName()).append(attributeList()).append(TAG_R);

		return xml;
	}
	
	/** @see EmptyElement Object#toString */
	public String toString() {
		// With no contents the self-closing form is used, e.g. "<br/>"; otherwise it renders as
		// open tag, contents, close tag.
		if (contents == null || contents.size() <= 0) {
			return super.toString();
		} else {
			return open().append(contents()).append(close()).toString();
		}
	}
}
