package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.xml.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base handler for one element of an admin XML request. start checks and reads attributes, nested
 * elements become children, and action builds the response element.
 */
public abstract class AbstractActuator {

	public static final String ADMIN_ERROR_MISSING_NAME = "ADMIN_ERROR_MISSING_NAME";
	public static final String ADMIN_ERROR_UNKNOWN_REPOSITORY = "ADMIN_ERROR_UNKNOWN_REPOSITORY";
	public static final String ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE = "ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE";

	private static final List<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "repository" });

	/**
	 * This actuator's child nodes
	 */
	protected List<AbstractActuator> children = new ArrayList<AbstractActuator>();
	
	/**
	 * Identifies the repository given in the incoming request
	 */
	protected int repositoryId = -1;
	
	/**
	 * The name of the element on completion
	 */
	private String elementName;

	/**
	 * Indicates if this actuator's element is required even when no processing is
	 * performed
	 */
	protected boolean required;

	/**
	 * The name of the repository to use for processing
	 */
	protected String repository;
	
	/**
	 * The response attributes which are to be included when an enclosing element
	 * is created. For example if an element has a repository attribute then that
	 * needs to be set for any enclosing repository element to set the correct
	 * value for any attribute foreign key in a child element being processed
	 */
	private String[][] responseAttributes;
	
	/**
	 * Identifies the attribute tested when processing XML starting tags
	 */
	protected Collection<String> supported;

	AbstractActuator(String elementName) {
		this(elementName, false);
	}

	AbstractActuator(String elementName, boolean required) {
		this(elementName, required, SUPPORTED_ATTRIBUTES);
	}

	AbstractActuator(String elementName, Collection<String> supported) {
		this(elementName, false, supported);
	}

	AbstractActuator(String elementName, boolean required,
			Collection<String> supported) {
		this.elementName = elementName;
		this.required = required;
		this.supported = supported;
	}

	/**
	 * Only a required actuator builds its element up front. Otherwise one is made only when a
	 * child returns content, so an actuator with nothing to report returns null. -1 means no
	 * repository was given; the id passed down from the parent is taken and handed on, so under
	 * "*" (0) children without their own attribute get 0.
	 */
	Element action(int id) {
		Element e = required ? new Element(elementName) : null;
		if (e != null && responseAttributes != null) {
			e.addAttributes(responseAttributes);
		}

		if (repositoryId == -1) {
			repositoryId = id;
		}

		for (AbstractActuator child : children) {
			Element element = child.action(repositoryId);
			if (element != null) {
				if (e == null) {
					e = new Element(elementName);
				}
				e.addContent(element);
			}
		}
		return e;
	}
	
	final AbstractActuator addChild(AbstractActuator child) {
		 children.add(child);
		 return this;
	}
	
	void end() {
		
	}
	
	/**
	 * Returns the actuator which handles the named element
	 * 
	 * @param childQName
	 *            The name of the element
	 * @return The actuator to handle the element
	 */
	AbstractActuator getActuator(String childQName) {
		// Returns null when there is no map, the name is unknown, or the class can't be built with
		// its no-argument constructor.
		Map<String, Class<? extends AbstractActuator>> childAcuatorMap = getChildActuatorMap();
		if (childAcuatorMap != null) {
			try {
				Class<? extends AbstractActuator> actuatorClass = childAcuatorMap
						.get(childQName);
				return actuatorClass == null ? null : actuatorClass
						.newInstance();
			} catch (InstantiationException x) {
				// TODO Handle bad class
				return null;
			} catch (IllegalAccessException x) {
				// TODO Handle bad class
				return null;
			}

		}
		return null;
	}

	Map<String, Class<? extends AbstractActuator>> getChildActuatorMap() {
		return null;
	}
	
	final List<AbstractActuator> getChildren() {
		return children;
	}
	
	final String getElementName() {
		return elementName;
	}

	/**
	 * "*" selects id 0. Any other name must resolve to a server id, else the element is rejected.
	 * The accepted name is echoed in the response.
	 */
	void processAttributes(Attributes attributes) throws SAXException {
		// If there is a repository name then lookup the id
		if ((repository = attributes.getValue("repository")) != null) {
			if (repository.equals("*")) {
				repositoryId = 0;
			} else if ((repositoryId = DatabaseManager.getDatabase().getServerID(
					repository)) == -1) {
				throw new SAXException(ADMIN_ERROR_UNKNOWN_REPOSITORY);
			}
			setResponseAttributes(new String[][] { {
					"repository", repository } });
		}
	}

	/**
	 * @param responseAttributes the responseAttributes to set
	 */
	final void setResponseAttributes(String[][] responseAttributes) {
		this.responseAttributes = responseAttributes;
	}
	
	/**
	 * One attribute outside the supported set rejects the whole element before any is processed.
	 */
	void start(Attributes attributes) throws SAXException {
		// Check the supported attributes
		for (int i = attributes.getLength(); i-- > 0;) {
			if (!supported.contains(attributes.getQName(i))) {
				throw new SAXException(ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE);
			}
		}
		
		// Process the allowed attributes
		processAttributes(attributes);
	}
	
	/**
	 * Failure always gives an element marked "FAIL". Success gives an empty element only when
	 * required, otherwise null.
	 */
	final Element tag(boolean success) {
		Element e = !success ? new Element(elementName, "FAIL",
				responseAttributes) : required ? new Element(elementName,
				(String) null, responseAttributes) : null;
		return e;
	}

}
