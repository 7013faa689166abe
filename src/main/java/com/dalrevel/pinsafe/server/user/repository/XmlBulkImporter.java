/*
 * Reads users from an XML stream with a SAX parser and either adds them to a read-write repository
 * or removes them from it, returning how many were handled. importData and deleteData store the
 * repository, container, error list and a zeroed counter in instance fields. They then open the
 * repository, parse, and close it in a finally block, while the inner handler reads those fields
 * as parse events arrive. Each user is committed or removed as soon as its user element ends.
 * Failures are added to the caller's error list rather than stopping the run.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlBulkImporter implements BulkImporter {
    private static final String EXPIRY_DATE_ATTR = "expiryDate";
    private static final String USER_ELEMENT = "user";
    private static final String USERNAME = "username";
    private static final String GROUP = "group";


    /**
     * Inner class to handle the SAX parser call-backs.
     */
    private class XmlRepositoryReader extends DefaultHandler {
        /**
         * Set when a username element ends and cleared after each user element; attributes or
         * groups that end while it is null are ignored, so username must come before them inside
         * user.
         */
        private WriteableRepositoryUser currentUser = null;
        /**
         * Starts as the shared static map; importData swaps in its own copy after construction, so
         * only imports see the per-repository expiry mapping.
         */
        private Map<String, String> attributeMap = XmlBulkImporter.attributeMap;
        /**
         * Cleared only at end tags, so it gathers all text since the previous end tag, including
         * whitespace between elements, which getCurrentText trims away.
         */
        private final StringBuilder currentText;
        private final boolean deleteUsers;
        /**
         * True when the target is an LDAP repository, where import names are renamed to directory
         * attribute names.
         */
        private final boolean mapAttributes;

        public XmlRepositoryReader(boolean mapAttrs, boolean delUsers) {
            mapAttributes = mapAttrs;
            deleteUsers = delUsers;
            currentText = new StringBuilder();
        }

        private void addAttribute(String importName) {
            if (!deleteUsers && currentUser != null) {
                try {
                    // We need to map attributes from the PINsafe names to the directory equivalents.
                    if (mapAttributes) {
                        // Example: with mapping on, first-name text is stored as givenName; with
                        // mapping off it is stored as first-name. Only names in the map reach this
                        // method, because endElement checks the map first.
                        if (attributeMap.containsKey(importName)) {
                            currentUser.setAttribute(attributeMap.get(importName), new String[]{getCurrentText()});
                        }
                    } else {
                        currentUser.setAttribute(importName, new String[]{getCurrentText()});
                    }
                }
                catch (RepositoryException e) {
                    // A failed attribute is reported and skipped, and the user is still committed
                    // when its element ends.
                    errors.add(LanguageStore.getPhrase("IMPORT_USERS_SET_ATTRIBUTE_ERROR", currentUser.getUsername(), importName));
                }
            }
        }

        private void addCurrentGroup() {
            if (!deleteUsers && importGroups && currentUser != null) {
                String groupName = getCurrentText();
                // Names outside the admin's permitted groups are skipped silently; what is added
                // is the group definition, not the name.
                if (groupDefs.containsKey(groupName)) {
                    currentUser.getGroups().add(groupDefs.get(groupName));
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            currentText.append(ch, start, length);
        }

        private void commitCurrentUser() {
            if (currentUser != null) {
                if (deleteUsers) {
                    // Deletions are counted whether or not removeUser succeeded, while imports
                    // count only when commitUser returns true.
                    repos.removeUser(currentUser.getUsername());
                    ++nUsers;
                } else {
                    if (repos.commitUser(currentUser)) {
                        ++nUsers;
                    }
                }
            }
            // Reset even when nothing was committed, so elements after this user and before the
            // next username are ignored.
            currentUser = null;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (USER_ELEMENT.equals(qName)) {
                commitCurrentUser();
            } else if (USERNAME.equals(qName)) {
                setUsername();
            } else if (GROUP.equals(qName)) {
                addCurrentGroup();
            } else if (attributeMap.containsKey(qName)) {
                addAttribute(qName);
            }
            currentText.setLength(0);
        }

        private String getCurrentText() {
            return currentText == null ? null : currentText.toString().trim();
        }

        private void setUsername() {
            String username = getCurrentText();
            // In delete mode the user is looked up, not created, and a null result makes the rest
            // of this user element do nothing. In import mode it is created under userContainer.
            currentUser = deleteUsers ? repos.getUser(username) : repos.addUser(username, username, userContainer);
            if (!deleteUsers && !importGroups) {
                try {
                    // With FIXED groups, every imported user gets the same prepared set of
                    // definitions as soon as its username is read.
                    currentUser.setGroups(importedGroups);
                }
                catch (RepositoryException e) {
                    errors.add(LanguageStore.getPhrase("IMPORT_USERS_SET_GROUPS_ERROR", username));
                }
            }
        }
    }

    /**
     * Maps XML element names to directory attribute names, e.g. phone to mobile; its keys also
     * decide which elements endElement treats as attributes.
     */
    private static final Map<String, String> attributeMap = new TreeMap<String, String>();
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(XmlBulkImporter.class);

    static {
        attributeMap.put("first-name", "givenName");
        attributeMap.put("last-name", "sn");
        attributeMap.put("email", "mail");
        attributeMap.put("phone", "mobile");
        attributeMap.put(EXPIRY_DATE_ATTR, EXPIRY_DATE_ATTR);
    }


    /**
     * Per-call state written by importData or deleteData and read by the handler during parsing.
     */
    private ReadWriteRepository repos;
    private String userContainer;
    private List<String> errors;
    private boolean importGroups;
    private Set<String> importedGroups;
    private int nUsers;
    private Map<String, String> groupDefs;

    public XmlBulkImporter() {
    }

    /**
     * Stops the parser from resolving external entities in the imported document.
     */
    private static void disableExternalEntities(XMLReader parser) throws SAXException {
        // setFeature throws a SAXException subclass for an unrecognised or unsupported feature,
        // which the callers report as invalid XML.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    @Override
    public int deleteData(ReadWriteRepository repos, String reposName, Reader data, String adminUser, String userContainer, List<String> errors) throws IOException, RepositoryException {
        this.repos = repos;
        this.userContainer = userContainer;
        this.errors = errors;
        nUsers = 0;

        XmlRepositoryReader reader = new XmlRepositoryReader(repos instanceof WriteableLDAPRepository, true);
        try {
            XMLReader parser = XMLReaderFactory.createXMLReader();
            disableExternalEntities(parser);
            parser.setContentHandler(reader);
            repos.open();
            parser.parse(new InputSource(data));
        }
        catch (SAXException e) {
            logger.error("IMPORT_ERROR_INVALID_XML");
            errors.add(LanguageStore.getPhrase("IMPORT_ERROR_INVALID_XML"));
        }
        finally {
            repos.close();
        }
        return nUsers;
    }

    @Override
    public int importData(ReadWriteRepository repos, String reposName, Reader data, String adminUser, String userContainer, GroupImportType groupImportType, Set<String> importedGroups, List<String> errors) throws IOException, RepositoryException {
        this.repos = repos;
        this.userContainer = userContainer;
        this.errors = errors;
        this.groupDefs = RepositoryManager.getInstance().getPermittedGroups(adminUser, reposName);

        String expiryDateAttribute = repos.getExpiryDateAttribute();
        // With no expiry attribute configured, expiryDate elements are no longer accepted. Either
        // branch changes only this import's copy of the map.
        Map<String, String> importAttributes = new TreeMap<String, String>(attributeMap);
        if (expiryDateAttribute == null || "".equals(expiryDateAttribute)) {
            importAttributes.remove(EXPIRY_DATE_ATTR);
        } else {
            importAttributes.put(EXPIRY_DATE_ATTR, expiryDateAttribute);
        }

        nUsers = 0;

        // FIXED turns the chosen group names into definitions from the groups this admin may
        // assign. Names that are unknown or have an empty definition are dropped.
        switch (groupImportType) {
            // IMPORTED takes groups from group elements in the file; importedGroups stays null
            // because setUsername does not use it in this mode.
            case IMPORTED:
                this.importedGroups = null;
                importGroups = true;
                break;
            case FIXED:
                this.importedGroups = new TreeSet<String>();
                // Example: chosen names {A, B}, with A permitted and non-empty and B not
                // permitted, give a set holding only A's definition.
                for (String groupName : importedGroups) {
                    if (groupDefs.containsKey(groupName)) {
                        String groupDef = groupDefs.get(groupName);
                        if (groupDef != null && !"".equals(groupDef)) {
                            this.importedGroups.add(groupDef);
                        }
                    }
                }
                importGroups = false;
                break;
            default:
                // Any other import type returns 0 before the repository is opened or the data
                // read.
                return 0;
        }
        XmlRepositoryReader reader = new XmlRepositoryReader(repos instanceof WriteableLDAPRepository, false);
        // Must happen before parse so that attribute elements are matched against this import's
        // expiry mapping.
        reader.attributeMap = importAttributes;
        try {
            XMLReader parser = XMLReaderFactory.createXMLReader();
            disableExternalEntities(parser);
            parser.setContentHandler(reader);
            repos.open();
            parser.parse(new InputSource(data));
        }
        catch (SAXException e) {
            logger.error("IMPORT_ERROR_INVALID_XML");
            errors.add(LanguageStore.getPhrase("IMPORT_ERROR_INVALID_XML"));
        }
        finally {
            repos.close();
        }
        return nUsers;
    }
}
