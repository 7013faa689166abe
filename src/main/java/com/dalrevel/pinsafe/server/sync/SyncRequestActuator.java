package com.dalrevel.pinsafe.server.sync;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This Object represents the XML tag &lt;SyncResponse&gt;. 
 *
 */
public class SyncRequestActuator extends AbstractSyncActuator {
   /**
    * Error codes raised as SAXException messages. SyncXML uses the message both as the error code
    * in the reply and as a phrase key.
    */
   static final String ADMIN_ERROR_UNSUPPORTED_VERSION = "ADMIN_ERROR_UNSUPPORTED_VERSION";
   static final String ADMIN_ERROR_MISSING_VERSION_NUMBER = "ADMIN_ERROR_MISSING_VERSION_NUMBER";
        /**
         * Map of XML element names to Actuator Classes.
         */
        private static final HashMap<String, Class<? extends AbstractSyncActuator>> STRING_ACTION =
                                            new HashMap<String, Class<? extends AbstractSyncActuator>>();
        
        static {
            // Session is the only child element name the default constructor provides.
            STRING_ACTION.put("Session", SessionRequestActuator.class);
        }
        
        /**
         * Collection of supported attributes.
         */
        private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList("Secret", //$NON-NLS-1$
                                                                                    "Version"); //$NON-NLS-1$

        /**
         * The map of child actuators.
         */
        private Map<String, Class<? extends AbstractSyncActuator>> childMap;

        /**
         * SyncResponse secret attribute.
         */
        private String secret = "";

        /**
         * SyncResponse version attribute
         */
        private String version;

        /**
         * Empty constructor which firsts uses the basic map.
         */
        public SyncRequestActuator() {
          super("SyncResponse", true, SUPPORTED_ATTRIBUTES); //$NON-NLS-1$

          // Every default instance shares this one static map rather than a copy.
          this.childMap = STRING_ACTION;
        }

        /**
         * The full constructor which facilitates subclassing.
         *
         * @param responseElement
         *          the XML element name.
         * @param childMap
         *          the Map of child actuator classes.
         */
        public SyncRequestActuator(final String responseElement,
              final Map<String, Class<? extends AbstractSyncActuator>> childMap) {
          super(responseElement, true, SUPPORTED_ATTRIBUTES);
          this.childMap = childMap;
        }

        /**
         * Get a List of child actuators for the parser.
         *
         * @return a List of child actuators.
         */
        @Override
        final Map<String, Class<? extends AbstractSyncActuator>> getChildActuatorMap() {
          return (childMap);
        }

        /**
         * Get the request secret field.
         *
         * @return the secret of the request
         */
        final String getSecret() {
          return (secret);
        }

        /**
         * Process the attributes.
         *
         * @param attributes
         *          the Attributes to process.
         *
         * @throws SAXException
         *           if the version number is missing or not supported.
         */
        @Override
        final void processAttributes(final Attributes attributes) throws SAXException {

          // Attributes.getValue returns null for an absent attribute, so the initial "" is
          // replaced even when Secret is missing.
          secret = attributes.getValue("Secret"); //$NON-NLS-1$
          version = attributes.getValue("Version"); //$NON-NLS-1$

          // Versions are compared as doubles, not as strings. For example, "3.10" parses as 3.1
          // and is accepted, "3.97" is accepted, and "4" or "3.98" is rejected.
          try {
            double versionNo = Double.parseDouble(version);
            double currentVersionNo = Double.parseDouble("3.97");
            if (versionNo > currentVersionNo) {
              throw new SAXException(ADMIN_ERROR_UNSUPPORTED_VERSION);
            }
          } catch (NumberFormatException e) {
            if (!"3.97".equals(version)) {
              throw new SAXException(ADMIN_ERROR_UNSUPPORTED_VERSION);
            }
          } catch (NullPointerException e) {
            throw new SAXException(ADMIN_ERROR_MISSING_VERSION_NUMBER);
          }
        }
      }
