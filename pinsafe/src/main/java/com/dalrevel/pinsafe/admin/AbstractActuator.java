package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractActuator
{
   public static final String ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE = "ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE";

   public static final String ADMIN_ERROR_MISSING_NAME = "ADMIN_ERROR_MISSING_NAME";

   public static final String ADMIN_ERROR_UNKNOWN_REPOSITORY = "ADMIN_ERROR_UNKNOWN_REPOSITORY";

   private static final List<String> SUPPORTED_ATTRIBUTES = Arrays.asList("repository");

   protected List<AbstractActuator> children;

   private String elementName;

   protected int repositoryId = -1;

   protected String repository;

   protected boolean required;

   protected Collection<String> supported;

   private String[][] responseAttributes;

   /**
    * Construct default super class for the AbstractActuator. This
    * superclass is required to precesss the input and produce the output 
    * for the admin commands.
    * @param elementName The name of the element.
    * 
    */
   AbstractActuator(String elementName)
   {
      this(elementName, false);
   }

   /**
    * Construct default super class for the AbstractActuator. This superclass
    * is required to precesss the input and produce the output for the admin 
    * commands.
    * @param elementName The name of the element.
    * @param required Indicate whether the name is required.
    * 
    */
   AbstractActuator(String elementName, boolean required)
   {
      this(elementName, required, SUPPORTED_ATTRIBUTES);
   }

   /**
    * Construct default super class for the AbstractActuator. This superclass
    * is required to precesss the input and produce the output for the admin 
    * commands.
    * @param elementName The name of the element.
    * @param supported The set of the supported attributes.
    *  
    */
   AbstractActuator(String elementName, Collection<String> supported)
   {
      this(elementName, false, supported);
   }

   /**
    * Construct default super class for the AbstractActuator. This superclass
    * is required to precesss the input and produce the output for the admin 
    * commands.
    * @param elementName The name of the element.
    * @param required Indicate whether the element is always returned.
    * @param supported The set of the supported attributes.
    * 
    */
   AbstractActuator(String elementName, boolean required, Collection<String> supported)
   {
      children = new ArrayList<AbstractActuator>();

      this.elementName = elementName;
      this.required = required;
      this.supported = supported;
   }

   /**
    * This method is the action for an element specific operation. This 
    * method will perform the specific action for that element.
    * @param repositoryId The ID of the Repository.
    * @return The Element. A Response with the results of the operation(s).
    */
   Element action(int repositoryId)
   {
      Element reference = null;

      if (required)
      {
         reference = new Element(elementName);
      }

      if ((reference != null) && (responseAttributes != null))
      {
         reference.addAttributes(responseAttributes);
      }

      if (this.repositoryId == -1)
      {
         this.repositoryId = repositoryId;
      }

      for (AbstractActuator actuator : children)
      {
         Element tmp = actuator.action(this.repositoryId);

         if (tmp != null)
         {
            if (reference == null)
            {
               reference = new Element(elementName);
            }

            reference.addContent(tmp);
         }
      }

      return reference;
   }

   /**
    * Adds a child actuator.
    * @param actuator The child actuator to add.
    * @return This actuator.
    */
   final AbstractActuator addChild(AbstractActuator actuator)
   {
      children.add(actuator);

      return this;
   }

   void end()
   {
   }

   AbstractActuator getActuator(String name)
   {
      Map<String, Class<? extends AbstractActuator>> map = getChildActuatorMap();

      if (map != null)
      {
         try
         {
            Class<? extends AbstractActuator> clazz = map.get(name);

            if (clazz == null)
            {
               return null;
            }

            return clazz.newInstance();
         }
         catch (InstantiationException e)
         {
            return null;
         }
         catch (IllegalAccessException e)
         {
            return null;
         }
      }

      return null;
   }

   Map<String, Class<? extends AbstractActuator>> getChildActuatorMap()
   {
      return null;
   }

   /**
    * Accessor to the children in the elements.
    * @return The list of the child actuators.
    */
   final List<AbstractActuator> getChildren()
   {
      return children;
   }

   /**
    * Returns the name of the element.
    * @return The Element name.
    */
   final String getElementName()
   {
      return elementName;
   }

   /**
    * Get the attributes for the xml tag.
    * @param attributes The Attributes for the element.
    * @throws SAXException Exception related to processing the xml.
    */
   void processAttributes(Attributes attributes) throws SAXException
   {
      repository = attributes.getValue("repository");

      if (repository != null)
      {
         if (repository.equals("*"))
         {
            repositoryId = 0;
         }
         else
         {
            repositoryId = DatabaseManager.getDatabase().getServerID(repository);

            if (repositoryId == -1)
            {
               throw new SAXException(ADMIN_ERROR_UNKNOWN_REPOSITORY);
            }
         }

         setResponseAttributes(new String[][] { 
               {
                  "repository", repository
               }
         });
      }
   }

   final void setResponseAttributes(String[][] responseAttributes)
   {
      this.responseAttributes = responseAttributes;
   }

   void start(Attributes attributes) throws SAXException
   {
      // Reject any attribute name that is not supported by this element
      for (int index = attributes.getLength(); index-- > 0;)
      {
         if (!supported.contains(attributes.getQName(index)))
         {
            throw new SAXException(ADMIN_ERROR_UNSUPPORTED_ATTRIBUTE);
         }
      }

      processAttributes(attributes);
   }

   final Element tag(boolean result)
   {
      return !result ? new Element(elementName, "FAIL", responseAttributes) : 
         required ? new Element(elementName, null, responseAttributes) : null;
   }
}
