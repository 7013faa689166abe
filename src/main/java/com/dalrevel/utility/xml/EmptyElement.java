package com.dalrevel.utility.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Base element for the XML DOM - most functionality in this class is irrelevant
 * for EmptyElement classes
 */
public class EmptyElement implements XmlEntity {
	
	/**
	 * Characters used to build tags and attribute lists.
	 */
	public static final char	EQUAL	= '=',
								QUOTE	= '"',
								SPACE	= ' ',
								TAG_C	= '/',
								TAG_L	= '<',
								TAG_R	= '>',
								UNDER	= '_';
	/** List of all of the attributes in an element */
	private final List<String[]>	attr;
	
	/** Element name */
	private final String			name;
	
	/**
	 * Default constructor - creates the basic infrastructure for the Element.
	 * For an empty element, only the name is required
	 * 
	 * @param name The name of the element
	 */
	public EmptyElement(final String name) {
		this(name, (String[][]) null);
	}
	
	/**
	 * @see EmptyElement(String)
	 * 
	 * @param attributes The attributes of the element
	 */
	public EmptyElement(final String name, final String[][] attributes) {
		// A null attribute array gives an element with no attributes; the list is sized to the
		// array so it need not grow.
		if (attributes != null) {
			// Used so the size of the list does not have to change
			this.attr = new ArrayList<String[]>(attributes.length);
			addAttributes(attributes);
		} else {
			this.attr = new ArrayList<String[]>(0);
		}

		this.name = name;
	}
	
	/**
	 * Add an attribute to the element
	 * 
	 * @param attribute The attribute to add (only contains one value)
	 */
	public void addAttribute(final String attribute) {		
		// A single-value attribute renders as a bare name with no "=value".
		attr.add(new String[] {attribute});
	}
	
	/**
	 * Adds an attribute to an element
	 * 
	 * @param att The attributes name
	 * @param value The attributes value
	 */
	public void addAttribute(final String att, final String value) {
		attr.add(new String[] { att, value });
	}
	
	/**
	 * Add an attribute to the element
	 * 
	 * @param attribute The attribute to add
	 */
	public void addAttribute(final String[] attribute) {
		// An empty array is ignored. Only index 0 (name) and index 1 (value) are ever rendered.
		if(attribute.length > 0){
			attr.add(attribute);
		}
	}
	
	/**
	 * Add a set of attributes
	 * 
	 * @param attributes Attributes to add
	 */
	public void addAttributes(final String[][] attributes) {
		if (attributes.length > 0) {
			for (final String[] att : attributes) {
				addAttribute(att);
			}
		}
	}
	
	/**
	 * Gets the list of attributes
	 * 
	 * @return The attributes in a formatted String buffer
	 */
	protected StringBuffer attributeList() {
		final StringBuffer	xml	= new StringBuffer();

		for (final String[] att : attr) {
			// Attribute names are written unencoded; only values go through XmlEncoder.encode. For
			// example, {"id","a"} followed by {"checked"} renders as ` id="a" checked`.
			xml.append(SPACE).append(att[0]);				
			
			if(att.length > 1){
				xml.append(EQUAL).append(QUOTE).append(XmlEncoder.encode(att[1])).append(QUOTE);
			}
		}

		return xml;
	}
	
	/** @return The name of the element */
	public final String getName() {
		return name;
	}
	
	/** @see XmlEntity #toString() */
	@Override
	public String toString() {
		// Self-closing form, e.g. `<img src="x"/>`.
		return new StringBuffer().append(TAG_L).append(name).append(attributeList()).append(TAG_C).append(TAG_R).toString();
	}
	
	/**
	 * toString() using the default xml header "Version = 1.0"
	 * 
	 * @return xml document
	 */
	public String toXML(){
		return toXML("1.0");
	}

	/**
	 * toString() using user input for the XMl version
	 * 
	 * @return xml document
	 */
	public String toXML(final String version) {
		return toXML(version, "UTF-8");
	}
	
	/**
	 * toString() using user input for the XMl version and encoding
	 * 
	 * @return xml document
	 */
	public String toXML(final String version, final String encoding) {
		// The prolog is prepended with no newline, e.g. toXML() gives `<?xml version="1.0"
		// encoding="UTF-8"?><x/>`. The version and encoding are inserted as given.
		return "<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>" + toString();
	}
}
