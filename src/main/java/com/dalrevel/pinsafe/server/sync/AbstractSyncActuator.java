/*
 * Builds a tree of handlers, one for each element of an incoming sync XML document, and then turns
 * that tree into the XML reply. start checks each attribute name against the handler's supported
 * set and passes the attributes to processAttributes, which may record a repository and the
 * attributes to echo in the reply. getActuator creates the handler for a child element by its
 * name, and addChild links it into the tree. action walks the tree depth first: a required handler
 * wraps its children's results in its own element, while an optional one passes a child's element
 * up unchanged.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.xml.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractSyncActuator
{
  public static final String ADMIN_ERROR_MISSING_NAME = "ADMIN_ERROR_MISSING_NAME";
  public static final String ADMIN_ERROR_UNKNOWN_REPOSITORY = "ADMIN_ERROR_UNKNOWN_REPOSITORY";
  public static final String ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE = "ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE";
  /**
   * Default set of allowed attribute names, used by the constructors that are given no set of
   * their own.
   */
  private static final List<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] { "Secret", "Version" });
  protected List<AbstractSyncActuator> children;
  private String elementName;
  protected String repository;
  /**
   * Stays -1 until processAttributes resolves a repository; 0 stands for "*".
   */
  protected int repositoryId = -1;
  /**
   * When true, action and a successful tag emit an element named elementName; when false this
   * handler adds no element of its own.
   */
  protected boolean required;
  private String[][] responseAttributes;
  protected Collection<String> supported;
  
  AbstractSyncActuator(String name)
  {
    this(name, false);
  }
  
  AbstractSyncActuator(String name, boolean tagRequired)
  {
    this(name, tagRequired, SUPPORTED_ATTRIBUTES);
  }
  
  AbstractSyncActuator(String name, boolean tagRequired, Collection<String> supportedAttributes)
  {
    this.children = new ArrayList<>();
    this.elementName = name;
    this.required = tagRequired;
    this.supported = supportedAttributes;
  }
  
  AbstractSyncActuator(String name, Collection<String> supportedAttributes)
  {
    this(name, false, supportedAttributes);
  }
  
  /**
   * For an optional node the result is the last child that returned non-null, so children yielding
   * null, A, B give B, and no non-null child gives null. For a required node, null children are
   * skipped and the rest are appended in order.
   */
  Element action()
  {
    Element e = this.required ? new Element(this.elementName) : null;
    if ((e != null) && (this.responseAttributes != null)) {
      e.addAttributes(this.responseAttributes);
    }
    for (AbstractSyncActuator child : this.children)
    {
      Element content = child.action();
      if (content != null) {
        if (this.required) {
          e.addContent(content);
        } else {
          e = content;
        }
      }
    }
    return e;
  }
  
  final AbstractSyncActuator addChild(AbstractSyncActuator c)
  {
    this.children.add(c);
    return this;
  }
  
  void end() {}
  
  /**
   * Looks up the child's element name in getChildActuatorMap and creates a new instance through
   * its no-argument constructor. An unknown name, a null map or a class that cannot be
   * instantiated all give null.
   */
  AbstractSyncActuator getActuator(String child)
  {
    Map<String, Class<? extends AbstractSyncActuator>> map = getChildActuatorMap();
    if (map != null) {
      try
      {
        Class<? extends AbstractSyncActuator> c;
        if ((c = map.get(child)) == null) {
          return null;
        }
        return c.newInstance();
      }
      catch (InstantiationException x)
      {
        return null;
      }
      catch (IllegalAccessException x)
      {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Subclasses override this to name their child handler classes; null here means getActuator
   * accepts no child elements.
   */
  Map<String, Class<? extends AbstractSyncActuator>> getChildActuatorMap()
  {
    return null;
  }
  
  final List<AbstractSyncActuator> getChildren()
  {
    return this.children;
  }
  
  final String getElementName()
  {
    return this.elementName;
  }
  
  void processAttributes(Attributes attributes)
    throws SAXException
  {
    // Example: repository="*" gives id 0, and a name the database knows gives its server ID. An
    // unknown name (ID -1) stops parsing with ADMIN_ERROR_UNKNOWN_REPOSITORY. An accepted
    // repository is echoed back as a reply attribute.
    if ((this.repository = attributes.getValue("repository")) != null)
    {
      if (this.repository.equals("*"))
      {
        this.repositoryId = 0;
      }
      else if ((this.repositoryId = DatabaseManager.getDatabase().getServerID(this.repository)) == -1) {
        throw new SAXException("ADMIN_ERROR_UNKNOWN_REPOSITORY");
      }
      setResponseAttributes(new String[][] { { "repository", this.repository } });
    }
  }
  
  final void setResponseAttributes(String[][] a)
  {
    this.responseAttributes = a;
  }
  
  void start(Attributes attributes)
    throws SAXException
  {
    // Attributes are checked from last to first. The first name outside supported stops parsing
    // before processAttributes runs, so no state is set from a rejected element.
    int n = attributes.getLength();
    while (n-- > 0) {
      if (!this.supported.contains(attributes.getQName(n))) {
        throw new SAXException("ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE");
      }
    }
    processAttributes(attributes);
  }
  
  /**
   * On failure this gives an element with text FAIL, even for an optional handler. On success it
   * gives an empty element for a required handler and null otherwise.
   */
  final Element tag(boolean success)
  {
    return !success ? new Element(this.elementName, "FAIL", this.responseAttributes) : this.required ? new Element(this.elementName, null, this.responseAttributes) : null;
  }
}
