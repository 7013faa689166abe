/*
 * Holds the server's XML configuration document in a lazily created singleton. The document is
 * loaded from a path-configured file, with a fallback to a ".old" backup, and written back with
 * the previous file kept as that backup. loadParameters is the entry point: it picks the file and
 * parses and schema-validates it through loadParametersFile. When the server section has no
 * version string, it rewrites the DOM in place into the newer layout using the private element
 * helpers, then saves once. The static accessors share the singleton's document and a cache of
 * section wrappers, so getInstance and loadParameters must run before getSection or
 * saveParametersFile. The repository group upgrade gathers group definitions from several sections
 * into RepositoryGroup objects keyed by derived names, then writes a groups list and turns the old
 * free-text group fields into choices over those names.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.Utility;
import com.dalrevel.xmlconfig.ConfigDocument;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Static methods act on the single instance held in store; instance state is only the parsed
 * document and the section cache, both replaced or cleared by loadParameters.
 */
public class ConfigurationStore extends ConfigBase {

    /**
     * Results of setting item values in the Configuration Store
     */
    public enum SetResult {
        /**
         * The item was not found
         */
        NOT_FOUND,
        /**
         * The value failed validation
         */
        VALIDATION_FAILED,
        /**
         * The new value was entered successfully
         */
        SUCCEEDED
    };

    /**
     * Backup file, the config path with ".old" appended; set by loadParameters and used by
     * saveParametersFile, so it is null until a load has run.
     */
    private static File backup;
    /**
     * Name of the choice in the old general repository group whose selected option gives the
     * legacy repository type.
     */
    private static final String C_REPOS_TYPE_OLD         = "repository";
    /**
     * Name of the repository group whose presence marks an old-style repository configuration
     * during the upgrade.
     */
    private static final String G_REPOS_GENERAL          = "general";
    /**
     * Class logger; debugEntering and debugLeaving bracket most methods, and error calls pass a
     * message key followed by its arguments.
     */
    private static final PINsafeLogger logger =
        PINsafeLogger.getLogger(ConfigurationStore.class);
    /**
     * Namespace given to every element created here and used by the namespace-aware lookups, so
     * getElementsByTagNameNS searches only see elements in this namespace.
     */
    private static final String NAMESPACE                =
        "http://dalrevel.com/xmlconfig";
    /**
     * Main configuration file, taken from the ConfigFile path; set by loadParameters.
     */
    private static File orig;
    /**
     * Singleton instance, created by the first getInstance call; the static accessors dereference
     * it directly, so they need that call to have happened first.
     */
    private static ConfigurationStore store               = null;
    /**
     * Old repository group element names used as function keys: handleReposGroup records an
     * element's name attribute as a function, and createGroupElement reads these keys back to set
     * the single, dual, token, admin, helpdesk and pinless booleans.
     */
    private static final String T_REPOS_ADMIN_GROUP      = "adminusergroup";
    private static final String T_REPOS_DC_GROUP         = "dualusergroup";
    private static final String T_REPOS_HELP_DESK_GROUP  = "helpdeskusergroup";
    private static final String T_REPOS_PINLESS_GROUP    = "pinlessusergroup";
    private static final String T_REPOS_SC_GROUP         = "singleusergroup";
    private static final String T_REPOS_TOKEN_GROUP      = "tokenusergroup";

    /**
     * Verifies whether or not a configuration section is currently defined
     *
     * @param sectionName
     * @return <code>true</code> if the section exists
     */
    public static boolean containsSection(final String sectionName) {
        // Checks only the cache filled by getSection since the last load, not the XML document, so
        // a section present in the file but never requested reports false.
        logger.debugEntering(sectionName);
        final boolean containsKey = store.sections.containsKey(sectionName);
        logger.debugLeaving(containsKey);
        return containsKey;
    }

    /**
     * Retrieves the configuration version
     *
     * @return the current Configuration version
     */
    public static String getConfigVersion() {
        // Delegates to the server store; nothing is read from this class's document.
        return ServerStore.getVersion();
    }

    /**
     * Retrieves the singleton instance of the Configuration Store.
     * Creates the instance if it hasn't yet been created.
     *
     * @return the singleton instance of the Configuration Store
     */
    public static ConfigurationStore getInstance() {
        // Lazy creation; the new instance has an empty section cache and no document until
        // loadParameters runs.
        logger.debugEntering();
        if (store == null) {
            store = new ConfigurationStore();
        }
        logger.debugLeaving(store);
        return store;
    }

    /**
     * Retrieves the item with the specified name from the array supplied
     *
     * @param    items items to search
     * @param    name  the name to match
     * @return    the item with the name, or null if none exists
     */
    public static ItemBase getItem(final ItemBase[] items, final String name) {
        // Linear scan that returns the first item whose name equals the argument exactly; later
        // duplicates are never returned, and an empty array yields null.
        ItemBase ret = null;
        logger.debugEntering(items, name);
        for (final ItemBase item : items) {
            if (item.getName().equals(name)) {
                ret = item;
               break;
            }
        }
        logger.debugLeaving(ret);
        return ret;
    }

    /**
     * Retrieves the item with the specified name from the list supplied
     *
     * @param   <T> The sub-type to search for
     * @param    items items to search
     * @param    name  the name to match
     * @return    the item with the name, or null if none exists
     */
    public static <T extends ItemBase> T getItem(final List<T> items, 
        final String name) {
        // Same first-match scan as the array form; the result is cast back to T unchecked, which
        // holds because every element comes from the List<T>.
        ItemBase ret = null;
        logger.debugEntering(items, name);
        for (final ItemBase item : items) {
            if (item.getName().equals(name)) {
                ret = (ItemBase)item;
                break;
            }
        }
        logger.debugLeaving(ret);
        return (T)ret;
    }

    /**
     * Retrieves the MapListElementDef with the specified name
     * and server from the list supplied
     *
     * @param    items items to search
     * @param    name  the name to match
     * @param    server the server to match
     * @return    the item with the name, or null if none exists
     */
    public static MapListElementDef getMapDefItem(
        final List<MapListElementDef> items, final String name, 
        final String server) {
        // Both name and server must match, so the same name under another server is skipped; one
        // logical map definition can therefore carry one entry per server.
        MapListElementDef ret = null;
        logger.debugEntering(items, name);
        for (final MapListElementDef item : items) {
            if (item.getName().equals(name) && item.getServer().equals(server)) {
                ret = item;
                break;
            }
        }
        logger.debugLeaving(ret);
        return ret;
    }

    /**
     * Retrieves the MapListElement with the specified name
     * and server from the list supplied
     *
     * @param    items items to search
     * @param    name  the name to match
     * @param    server the server to match
     * @return    the item with the name, or null if none exists
     */
    public static MapListElement getMapItem(
        final List<MapListElement> items, final String name, 
        final String server) {
        // Same rule as getMapDefItem, applied to value entries rather than definitions: the name
        // and the server must both match.
        MapListElement ret = null;
        logger.debugEntering(items, name);
        for (final MapListElement item : items) {
            if (item.getName().equals(name) && item.getServer().equals(server)) {
                ret = item;
                break;
            }
        }
        logger.debugLeaving(ret);
        return ret;
    }

    /**
     * Retrieves the specified section by name
     *
     * @param    name the name of the section to return
     * @return    The ConfigurationSection for the specified section name.
     */
    public static synchronized ConfigurationSection getSection(
        final String name) {
        ConfigurationSection section;
        logger.debugEntering(name);
        // Sections are wrapped once and cached: the first call builds a ConfigurationSection over
        // the document's config root for this name, and later calls return that same object until
        // loadParameters clears the cache. A loaded document is required, since store.configDoc is
        // read here.
        if (store.sections.containsKey(name)) {
            section = store.sections.get(name);
        } else {
            section = new ConfigurationSection(store.configDoc.getConfig(), 
               name);
            store.sections.put(name, section);
        }
        logger.debugLeaving(section);
        return section;
    }

    /**
     * Saves the configuration document, keeping the previous file as a backup
     */
    public static synchronized void saveParametersFile() {
        logger.debugEntering();
        // Rotates files before writing: the old backup is deleted, the current file becomes the
        // backup, and the document is then written under the original name. If the rename fails it
        // is only logged, and the write still goes ahead over the current file in place.
        if (backup.isFile()) {
            backup.delete();
        }
        if (!orig.renameTo(backup)) {
            logger.error("LOG_FILE_RENAME_FAILED", orig.getPath(), backup
                .getPath());
        }
        try {
            final XmlOptions options = new XmlOptions();
            // Pretty printing and default-namespace output keep the saved file indented and its
            // element names unprefixed.
            options.setSavePrettyPrint();
            options.setUseDefaultNamespace();

            // Serialises the save with any other code that locks the same document monitor.
            synchronized (store.configDoc.monitor()) {
                store.configDoc.save(orig, options);
            }
        } catch (final Exception e) {
            // Failures are only logged; the caller gets no result to check.
            logger.error("LOG_XML_CONFIG_SAVE_FAILED", orig.getPath(), e);
        }
        logger.debugLeaving(null);
    }

    /**
     * Updated the minimum and maximum validation constraints of a long item
     *
     * @param   item
     * @param   min
     * @param   max
     * @return <code>true</code> if either the minimum or maximum values had to
     *         be changed
     */
    public static boolean updateLongValidation(final 
                                               com.dalrevel.xmlconfig.LongItem item,
                                               final long min, 
                                               final long max) {

        boolean updated;

        updated = false;
        logger.debugEntering(item, min, max);
        // Long.MIN_VALUE and Long.MAX_VALUE mean no bound: passing them removes an existing
        // constraint instead of storing an extreme value. Example: an item with min 5 called with
        // min 5 is left alone for that side; min 10 stores 10 and makes the result true; min
        // Long.MIN_VALUE unsets min if it was set.
        if (min > Long.MIN_VALUE) {
            if (!item.isSetMin() || item.getMin() != min) {
                item.setMin(min);
                updated = true;
            }
        } else {
            if (item.isSetMin()) {
                item.unsetMin();
                updated = true;
            }
        }
        // The upper bound follows the same rule, and the result is true if either side changed.
        if (max < Long.MAX_VALUE) {
            if (!item.isSetMax() || item.getMax() != max) {
                item.setMax(max);
                updated = true;
            }
        } else {
            if (item.isSetMax()) {
                item.unsetMax();
                updated = true;
            }
        }
        logger.debugLeaving(updated);
        return updated;
    }

    /**
     * Updates the regular expression validation constraint of a string item
     *
     * @param   item the item
     * @param   regexp the regular expression validation constraint
     * @return <code>true</code> if the regular expression had to be changed
     */
    public static boolean updateStringValidation(final 
                                                 com.dalrevel.xmlconfig.StringItem item,
                                                 final String regexp) {

        boolean updated;

        updated = false;
        logger.debugEntering(item, regexp);
        // A null regexp removes the constraint, and an equal one is left untouched, so the result
        // is true only when the stored item actually changed.
        if (regexp != null) {
            if (!item.isSetRegexp() || !item.getRegexp().equals(regexp)) {
                item.setRegexp(regexp);
                updated = true;
            }
        } else {
            if (item.isSetRegexp()) {
                item.unsetRegexp();
                updated = true;
            }
        }
        logger.debugLeaving(updated);
        return updated;
    }

    /**
     * Parsed configuration document; replaced by each loadParametersFile call, or by a fresh empty
     * document when no file exists.
     */
    private ConfigDocument              configDoc;
    /**
     * Cache of section wrappers keyed by section name, filled lazily by getSection and cleared at
     * the start of loadParameters.
     */
    private Hashtable<String, ConfigurationSection> sections;

    private ConfigurationStore() {
        logger.debugEntering();
        sections = new Hashtable<String, ConfigurationSection>();
        logger.debugLeaving();
    }

    private Element addElementWithContent(final Element parent, 
        final String name, final String value) {
        // Always appends a new child, unlike createElementWithContent, which reuses an existing
        // one.
        final Element ret = createElement(parent, name);
        setTextContent(ret, value);
        return ret;
    }

    private Element addElementWithName(final Element parent, final String type,
        final String name) {
        // Appends a new element without checking whether one with the same type and name already
        // exists.
        final Element ret = createElement(parent, type);
        ret.setAttribute("name", name);
        return ret;
    }

    private void addMapValue(final Element parent, final String name, 
        final String server, final String value) {
        // Each call adds a new map element, so two calls with the same name and server produce two
        // entries.
        final Element map = addElementWithName(parent, "map", name);
        map.setAttribute("server", server);
        createValueElement(map, value);
    }

    private void convertGroupToChoice(final Element parent, 
        final Map<String, RepositoryGroup> groups, final String name, 
        final String server, final boolean overrideLegacy, 
        final boolean anyGroup) throws DOMException {
        
        // Only a direct string child with this name is converted. Its stored definition is reduced
        // to a group name by getGroupNameFromDefinition, which returns the name the group was
        // registered under when the same definition was seen before. Example: "cn=Sales,ou=Groups"
        // gives "Sales", which becomes the selected option among all group names.
        final Element choice = findChildElementWithName(parent, "string", name);
        if (choice != null) {
            final String value = getGroupNameFromDefinition(groups, 
                getValueText(choice), server, overrideLegacy);
            setTextContent(choice, value);
            convertStringToChoice(choice, name, groups.keySet(), value, anyGroup);
        }
    }

    private Element convertLongToString(Element element, final String name) {

        String def;
        Element parent;
        String value;

        logger.debugEntering(element, name);
        // Replaces a long element with a string element of the new name under the same parent. The
        // default text becomes the string's default, and the value text, which falls back to the
        // default, becomes its value. A null element gives null.
        if (element != null) {
            parent = null;
            def = "";
            value = getValueText(element);
            def = getDefaultText(element);
            parent = (Element)element.getParentNode();
            parent.removeChild(element);
            // The string is appended at the end of the parent, so it does not keep the long
            // element's position; an existing string with the new name would be reused.
            element = createString(parent, name, def);
            if (value != null) {
                createValueElement(element, value);
            }
        } else {
            element = null;
        }
        logger.debugLeaving();
        return element;
    }

    private Element convertStringToChoice(Element element, final String name) {
        // Form without an option set: the current value is kept as the only option, marked
        // selected.
        return convertStringToChoice(element, name, null, null, false);
    }

    private Element convertStringToChoice(Element element, final String name, 
        final Set<String> options, final String selected, 
        final boolean anyGroup) {

        Element parent;
        String value;

        logger.debugEntering(element, name);
        if (element != null) {
            // The selected value is chosen in this order: the explicit selected argument, then the
            // element's value text, then its default. getValueText already falls back to the
            // default and returns an empty string rather than null when both are missing.
            value = selected;
            if (value == null) {
                value = getValueText(element);
                if (value == null) {
                    value = getDefaultText(element);
                }
            }
            // The old string element is removed first and the choice is appended to the same
            // parent; if a choice with this name already exists there, it is reused and the
            // options are added to it.
            parent = (Element)element.getParentNode();
            parent.removeChild(element);
            element = createElementWithName(parent, "choice", name);
            // With an option set, every name becomes an option, and the one equal to the value is
            // marked selected; an empty value selects nothing. Example: options {"-", "Sales"}
            // with value "Sales" give a "-" option with a display key and a selected, generated
            // "Sales" option.
            if (options != null && options.size() > 0) {
                for (final String string : options) {
                    final Element option = createElement(element, "option");
                    setTextContent(option, string);
                    if (value != null && !"".equals(value) && value.equals(
                        string)) {
                        option.setAttribute("selected", "true");
                    }
                    // The "-" placeholder is the name used for an empty definition. It gets a
                    // display key for any group or for no group, depending on anyGroup, and is the
                    // only option not marked generated.
                    if (string.equals("-")) {
                        if (anyGroup) {
                            option.setAttribute("displayValue", 
                                "repository_groups_any_group");
                        } else {
                            option.setAttribute("displayValue", 
                                "repository_groups_no_group");
                        }
                    } else {
                        option.setAttribute("generated", "true");
                    }
                }
            } else if (value != null && !"".equals(value)) {
                final Element option = createElement(element, "option");
                option.setAttribute("selected", "true");
                setTextContent(option, value);
            }
        } else {
            element = null;
        }
        logger.debugLeaving();
        return element;
    }

    private Element createBoolean(final Element parent, final String name, 
        final boolean def) {
        // The default is stored as the literal "true" or "false".
        final Element ret = createListBoolean(parent, name);
        createDefaultElement(ret, Boolean.toString(def));
        return ret;
    }

    private Element createChoice(final Element parent, final String name) {
        return createElementWithName(parent, "choice", name);
    }

    private Element createDefaultElement(final Element parent, 
        final String value) {
        return createElementWithContent(parent, "default", value);
    }

    private void createDefaultServerElement(final Element base, 
        final Element config, final Element servers, final String server, 
        final Element serverDef, final String type, final String usersync) {

        // Single-type form: the type choice lists only this type, marked selected.
        createServerElement(base, config, servers, server, serverDef, 
            new String[]{type}, type, usersync);
    }

    private Element createElement(final Element parent, final String name) {
        // Every created element is qualified with NAMESPACE and appended as the parent's last
        // child.
        final Element node = parent.getOwnerDocument()
           .createElementNS(NAMESPACE, name);
        parent.appendChild(node);
        return node;
    }

    private Element createElementAfter(final Element parent, 
        final Element before, final String name) {
        // Skips text and comment siblings to find the next element after before. With none, the
        // new element is appended; otherwise it is inserted ahead of that element, which places it
        // directly after before among the element siblings. before must be a non-null child of
        // parent.
        Node node = before.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        if (node == null) {
            return createElement(parent, name);
        } else {
            return createElementBefore(parent, (Element)node, name);
        }
    }

    private Element createElementAfterWithName(final Element parent, 
        final Element before, final String type, final String name) {
        final Element node = createElementAfter(parent, before, type);
        node.setAttribute("name", name);
        return node;
    }

    private Element createElementBefore(final Element parent, 
        final Element before, final String name) {
        final Element node = parent.getOwnerDocument()
           .createElementNS(NAMESPACE, name);
        // DOM insertBefore with a null reference node appends at the end, so a missing anchor,
        // such as an absent language group, puts the new element last.
        parent.insertBefore(node, before);
        return node;
    }

    private Element createElementBeforeWithName(final Element parent, 
        final Element before, final String type, final String name) {
        final Element ret = createElementBefore(parent, before, type);
        ret.setAttribute("name", name);
        return ret;
    }

    private Element createElementWithContent(final Element parent, 
        final String name, final String value) {
        // Reuses the first matching descendant in the namespace, found at any depth, and replaces
        // its text; a new child is appended only when none exists.
        Element ret = findChildElement(parent, name);
        if (ret == null) {
            ret = createElement(parent, name);
        }
        setTextContent(ret, value);
        return ret;
    }

    private Element createElementWithName(final Element parent, 
        final String type, final String name) {
        // Find-or-create: an existing direct child of that type and name is returned unchanged, so
        // repeated calls do not duplicate it.
        Element ret = findChildElementWithName(parent, type, name);
        if (ret == null) {
            ret = addElementWithName(parent, type, name);
        }
        return ret;
    }

    private void createEncrypted(final Element parent, final Element string) {
        // Copies a secret into the target group as an encrypted element whose value is the
        // secret's value text passed through enc. The secret is then replaced in its original
        // parent by an empty encrypted element of the same name. Because the source parent
        // changes, createServerElement snapshots its child list before calling this.
        final String value = getValueText(string);
        final String name  = string.getAttribute("name");
        createValueElement(createElementWithName(parent, "encrypted", name), enc(
            value));

        final Element attachment = (Element)string.getParentNode();
        attachment.removeChild(string);
        createElementWithName(attachment, "encrypted", name);
    }

    private Element createGroup(final Element parent, final String name) {
        return createElementWithName(parent, "group", name);
    }

    private Element createGroupAfter(final Element parent, final Element before, 
        final String name) {
        return createElementAfterWithName(parent, before, "group", name);
    }

    private Element createGroupBefore(final Element parent, 
        final Element before, final String name) {
        return createElementBeforeWithName(parent, before, "group", name);
    }

    private Element createGroupElement(final 
                                       RepositoryGroup group, final Element groups) {

        // Builds one groups-list entry: a name, one definition map entry per server in the group's
        // definitions, and six booleans read from its functions, each false unless set. Example: a
        // group recorded only under adminusergroup gets admin true and the other five false.
        final Element element = createListElement(groups);
        createListStringWithValue(element, "name", group.getName());
        createMapWithValues(element, "definition", group.getDefinitions());
        createListBooleanWithValue(element, "single", group.hasFunction(
            T_REPOS_SC_GROUP));
        createListBooleanWithValue(element, "dual", group.hasFunction(
            T_REPOS_DC_GROUP));
        createListBooleanWithValue(element, "token", group.hasFunction(
            T_REPOS_TOKEN_GROUP));
        createListBooleanWithValue(element, "admin", group.hasFunction(
            T_REPOS_ADMIN_GROUP));
        createListBooleanWithValue(element, "helpdesk", group.hasFunction(
            T_REPOS_HELP_DESK_GROUP));
        createListBooleanWithValue(element, "pinless", group.hasFunction(
            T_REPOS_PINLESS_GROUP));
        return element;
    }

    private Element createList(final Element parent, final String name) {
        return createElementWithName(parent, "list", name);
    }

    private Element createListBoolean(final Element parent, final String name) {
        return createElementWithName(parent, "boolean", name);
    }

    private Element createListBooleanWithValue(final Element parent, 
        final String name, final Boolean value) {
        final Element ret = createListBoolean(parent, name);
        // value.toString() needs a non-null Boolean; hasFunction never returns null, because it
        // falls back to FALSE and a Hashtable holds no null values.
        createValueElement(ret, value.toString());
        return ret;
    }

    private Element createListElement(final Element parent) {
        // List entries are plain element tags with no name attribute, and each call appends a new
        // one.
        return createElement(parent, "element");
    }

    private Element createListElementDef(final Element parent) {
        return createElement(parent, "element-def");
    }

    private Element createListString(final Element parent, final String name) {
        return createElementWithName(parent, "string", name);
    }

    private Element createListStringWithValue(final Element parent, 
        final String name, final String value) {
        final Element ret = createListString(parent, name);
        createValueElement(ret, value);
        return ret;
    }

    private void createMapDef(final Element parent, final String name, 
        final String[] servers, final String value) {

        // Each server gets a map element with the given name, its server attribute and a default;
        // the lookup matches on name only, so an existing map with that name is reused rather than
        // duplicated.
        for (int i = 0 ; i < servers.length ; i++) {
            final Element map = createElementWithName(parent, "map", name);
            map.setAttribute("server", servers[i]);
            createDefaultElement(map, value);
        }
    }

    private void createMapWithValues(final Element parent, 
        final String mapName, final Map<String, String> values) {
        // Adds one map entry per server key in the values map, in that map's iteration order.
        final Iterator<Entry<String, String>> iterator = values.entrySet().iterator();
        while (iterator.hasNext()) {
            final Entry<String, String> entry = iterator.next();
            addMapValue(parent, mapName, entry.getKey(), entry.getValue());
        }
    }

    private Element createOption(final Element parent, final String value, 
        final String selected, final String generated) {
        // Both attributes are stored exactly as given; the callers pass the strings "true" or
        // "false".
        final Element ret = addElementWithContent(parent, "option", value);
        ret.setAttribute("selected", selected);
        ret.setAttribute("generated", generated);
        return ret;
    }

    private Element createSectionAfter(final Element parent, 
        final Element before, final String name) {
        return createElementAfterWithName(parent, before, "section", name);
    }

    private void createServerElement(final Element base, final Element config, 
        final Element servers, final String server, final Element serverDef, 
        final String[] types, final String type, final String usersync) {
        /*
         * Create element
         */
        final Element element = createListElement(servers);
        createListStringWithValue(element, "name", server);
        final Element choice = createChoice(element, "type");
        for (int i = 0 ; i < types.length ; i++) {
            createOption(choice, types[i], Boolean.toString(types[i].equals(
                type)), "true");
        }
        /*
         * Create group
         */
        final Element group = createGroup(base, server);
        group.setAttribute("generated", "true");
        /*
         * Copy old values into new group
         */
        final NodeList childNodes = config.getChildNodes();
        // The children are copied into an ArrayList first because createEncrypted removes each
        // secret from config, and a live NodeList would shift under that removal and skip nodes.
        final List<Node> children = new ArrayList<>();
        for (int i = 0 ; i < childNodes.getLength() ; i++) {
            children.add(childNodes.item(i));
        }
        for (int i = 0 ; i < children.size() ; i++) {
            final Node child = children.get(i);
            if (child instanceof Element) {
                // Secret elements are stored again in encrypted form, and every other element
                // child is deep-cloned; text and comment nodes between them are not copied.
                if (child.getLocalName().equals("secret")) {
                    createEncrypted(group, (Element)child);
                } else {
                    group.appendChild(child.cloneNode(true));
                }
            }
        }
        /*
         * Create defaults for values that don't exist in config parameter
         */
        String value = getStringValue(group, "userattribute");
        // An attribute counts as missing when its string value is absent or empty; only then is it
        // set from the server definition's value and default, reusing the existing empty string
        // element if there is one. With a null serverDef, both lookups return null.
        if (value == null || value.equals("")) {
            createStringWithValueAndDefault(group, "userattribute", 
                getStringValue(serverDef, "userattribute"), 
                getStringDefault(serverDef, "userattribute"));
        }
        value = getStringValue(group, "pinattribute");
        if (value == null || value.equals("")) {
            createStringWithValueAndDefault(group, "pinattribute", 
                getStringValue(serverDef, "pinattribute"), 
                getStringDefault(serverDef, "pinattribute"));
        }
        value = getStringValue(group, "pwdattribute");
        if (value == null || value.equals("")) {
            createStringWithValueAndDefault(group, "pwdattribute", 
                getStringValue(serverDef, "pwdattribute"), 
                getStringDefault(serverDef, "pwdattribute"));
        }
        value = getStringValue(group, "usersync");
        if (value == null || value.equals("")) {
            // usersync takes its value from the caller rather than from serverDef; only its
            // default is read from serverDef.
            createStringWithValueAndDefault(group, "usersync", usersync, 
                getStringDefault(serverDef, "usersync"));
        }
        /*
         * Create mapping entries
         */
        final Element defs = findChildElementWithName(getElementForGroup(base, 
            "groups"), "list", "groups");
        if (defs != null) {
            final NodeList definitions = defs.getElementsByTagName("element");
            for (int i = 0 ; i < definitions.getLength() ; i++) {
                final Element definition = (Element)definitions.item(i);
                addMapValue(definition, "definition", server, getStringValue(
                    definition, "name"));
            }
        }
    }

    private Element createString(final Element parent, final String name, 
        final String value) {
        // Find-or-create a string element and set its default text.
        final Element ret = createListString(parent, name);
        createDefaultElement(ret, value);
        return ret;
    }

    private Element createStringWithValue(final Element parent, 
        final String name, final String value) {
        // An empty default is stored alongside the value.
        return createStringWithValueAndDefault(parent, name, value, "");
    }

    private Element createStringWithValueAndDefault(final Element parent, 
        final String name, final String value, final String def) {

        final Element ret = createString(parent, name, def);
        createValueElement(ret, value);
        return ret;
    }

    private Element createValueElement(final Element parent, 
        final String value) {
        return createElementWithContent(parent, "value", value);
    }

    private Element findChildElement(final Element parent, final String name) {
        // A null parent gives null, so lookups can be chained over optional groups. The search
        // covers all descendants, not only direct children, and returns the first match in
        // document order.
        if (parent == null) {
            return null;
        }
        final NodeList list = parent.getElementsByTagNameNS(NAMESPACE, name);
        if (list == null || list.getLength() == 0) {
            return null;
        } else {
            return (Element)list.item(0);
        }
    }

    private Element findChildElementWithAttribute(final Element parent, 
        final String type, final String att, final String name) {
        if (parent == null) {
            return null;
        }
        // Unlike findChildElement, only direct children are checked; they are compared by local
        // name and by an exact attribute value.
        final NodeList list = parent.getChildNodes();
        for (int i = 0 ; i < list.getLength() ; i++) {
            final Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName()
               .equals(type)) {
                final Element element = (Element)node;
                if (element.hasAttribute(att) && element.getAttribute(att)
                   .equals(name)) {
                    return element;
                }
            }
        }
        return null;
    }

    private Element findChildElementWithName(final Element parent, 
        final String name, final String value) {
        return findChildElementWithAttribute(parent, name, "name", value);
    }

    private Element findGroup(final Element parent, final String group) {
        return findChildElementWithAttribute(parent, "group", "name", group);
    }

    private void findRepositoryGroups(final Map<String, RepositoryGroup> groups, 
        final Element element, final String tag, final String server, 
        final boolean overrideLegacy) {

        // Every namespaced element descendant is checked for a direct string child named tag. Its
        // value text is registered as a group definition, and empty text becomes the "-" group.
        // element must be non-null.
        final NodeList nl = element.getElementsByTagNameNS(NAMESPACE, 
            "element");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element ele = (Element)nl.item(i);
            final Element grp = findChildElementWithName(ele, "string", tag);
            if (grp != null) {
                final String definition = getValueText(grp);
                getRepositoryGroup(groups, definition, server, overrideLegacy);
            }
        }
    }

    private Element findSection(final Element parent, final String section) {
        return findChildElementWithAttribute(parent, "section", "name",
            section);
    }

    private Element getBaseElement() {
        // Root element of the DOM view of the XMLBeans document; every upgrade lookup starts here.
        return ((Document)configDoc.getDomNode()).getDocumentElement();
    }

    private String getDefaultText(final Element element) {
        // Returns null only for a null element; a missing default gives an empty string, otherwise
        // the trimmed text of the first default descendant.
        if (element == null) {
            return null;
        }
        final Element def = findChildElement(element, "default");
        if (def == null) {
            return "";
        } else {
            return getTextContent(def);
        }
    }

    private Element getElementForGroup(final Element parent, 
        final String group) {
        return findGroup(parent, group);
    }

    private Element getElementForSection(final Element parent, 
        final String section) {
        return findSection(parent, section);
    }

    private String getGroupNameFromDefinition(final 
                                              Map<String, RepositoryGroup> groups, final String definition, 
                                              final String server, final boolean overrideLegacy) {
        // An empty definition maps to the placeholder "-". Otherwise, unless overrideLegacy is
        // set, the value is cut to the text after the first '=' up to the next ','; a '=' or ','
        // at position 0 is not treated as a separator. Example: "cn=Sales,ou=Groups" gives
        // "Sales", while with overrideLegacy the whole string is the name. A name already present
        // in groups goes to getUniqueGroupName.
        String groupName = definition;
        if ("".equals(groupName)) {
            groupName = "-";
        } else {
            if (!overrideLegacy && groupName.indexOf('=') > 0) {
                groupName = groupName.substring(groupName.indexOf('=') + 1);
                if (groupName.indexOf(',') > 0) {
                    groupName = groupName.substring(0, groupName.indexOf(','));
                }
            }
            if (groups.containsKey(groupName)) {
                groupName = getUniqueGroupName(groups, definition, server, 
                    groupName, 0);
            }
        }
        return groupName;
    }

    private Element getListElement(final Element parent, final String name) {
        return findChildElementWithName(parent, "list", name);
    }

    private Element getLongElement(final Element parent, final String name) {
        return findChildElementWithName(parent, "long", name);
    }

    private RepositoryGroup getRepositoryGroup(final Map<String, RepositoryGroup> groups, 
        final String definition, final String server, 
        final boolean overrideLegacy) {

        RepositoryGroup grp;
        String name;

        // Returns the existing group for the derived name, or else creates one holding only this
        // server's definition and registers it. Because getUniqueGroupName keeps a taken name
        // whose definition for this server matches, repeating a definition returns the group
        // already made for it, while a clashing definition gets a numbered name.
        name = getGroupNameFromDefinition(groups, definition, server, 
           overrideLegacy);
        if (groups.containsKey(name)) {
            grp = groups.get(name);
        } else {
            final Map<String, String> def = new Hashtable<>();
            def.put(server, definition);
            grp = new RepositoryGroup(name, def);
            groups.put(name, grp);
        }
        return grp;
    }

    private String getStringDefault(final Element parent, final String name) {
        // Null when the string element is missing; otherwise its default text, which is empty when
        // there is no default child.
        final Element e = getStringElement(parent, name);
        if (e == null) {
            return null;
        } else {
            return getDefaultText(e);
        }
    }

    private Element getStringElement(final Element parent, final String name) {
        return findChildElementWithName(parent, "string", name);
    }

    private String getStringValue(final Element parent, final String name) {
        // Null when the string element is missing; otherwise its value text, falling back to the
        // default and then to an empty string.
        final Element e = getStringElement(parent, name);
        if (e == null) {
            return null;
        } else {
            return getValueText(e);
        }
    }

    private String getTextContent(final Node node) {
        // Concatenates only the node's direct Text children, CDATA sections included, and trims
        // the result, so text inside nested elements is ignored. Example: " abc " gives "abc".
        final NodeList nl = node.getChildNodes();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            if (n instanceof Text) {
                sb.append(((Text)n).getData());
            }
        }
        return sb.toString().trim();
    }

    private String getUniqueGroupName(final Map<String, RepositoryGroup> groups, 
        final String definition, final String server, final String name, 
        final int counter) {
        String groupName;

        // Counter 0 tries the base name, then name1, name2 and so on. A taken name is kept when
        // that group has no definition for this server or the same one; only a different
        // definition for this server moves on. Example: "Sales" held for server A with
        // "cn=Sales,ou=X" and a new "cn=Sales,ou=Y" for A gives "Sales1" if that name is free.
        groupName = (counter == 0) ? name : name + counter;
        if (groups.containsKey(groupName)) {
            final String def = groups.get(groupName).getDefinition(server);
            if (def != null && !def.equals(definition)) {
                groupName = getUniqueGroupName(groups, definition, server, 
                    name, counter + 1);
            }
        }
        return groupName;
    }

    private String getValueText(final Element element) {
        if (element == null) {
            return null;
        }
        // Prefers a value descendant, then a default one; with neither, the result is an empty
        // string, and it is null only when the element itself is null.
        Element value = findChildElement(element, "value");
        if (value == null) {
            value = findChildElement(element, "default");
            if (value == null) {
                return "";
            }
        }
        return getTextContent(value);
    }

    private void handleOtherGroup(final Element parent, 
        final Map<String, RepositoryGroup> groups, final String name, 
        final String server, final boolean overrideLegacy, 
        final boolean anyGroup) {
        
        // Converts the named field both in the list's element-def template and in every list
        // entry, so new and existing entries offer the same group names. parent must be non-null,
        // because the element search below dereferences it.
        final Element def = findChildElement(parent, "element-def");
        if (def != null) {
            convertGroupToChoice(def, groups, name, server, overrideLegacy, 
                anyGroup);
        }
        final NodeList nl = parent.getElementsByTagNameNS(NAMESPACE, "element");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element ele = (Element)nl.item(i);
            convertGroupToChoice(ele, groups, name, server, overrideLegacy, 
                anyGroup);
        }
    }

    private void handleReposGroup(final Hashtable<String, 
                                  RepositoryGroup> groups, final Element group, final String server, 
                                  final boolean overrideLegacy) {

        RepositoryGroup grp;
        // Each non-list child of the old groups group carries a function in its name attribute and
        // a definition in its value text. An empty definition leaves the element in place;
        // otherwise the function is recorded on the matching RepositoryGroup and the element is
        // removed, which the caller detects from its null parent.
        final String name = group.getAttribute("name");
        final String definition = getValueText(group);
        if (definition == null || definition.equals("")) {
            return;
        }
        grp = getRepositoryGroup(groups, definition, server, overrideLegacy);
        grp.setFunction(name);
        group.getParentNode().removeChild(group);
    }

    /*
     * ----------------------------------------------------------------------------
     * Public method
     * ----------------------------------------------------------------------------
     */
    /**
     * Loads configuration information from the config file, or creates an 
     * empty configuration if neither the file nor its backup exists.
     *
     * @param    servletContext the servlet context, used to derive the server name
     *
     * @return    true if loaded successfully, otherwise false
     */
    public boolean loadParameters(final ServletContext servletContext) {

        boolean result, upgrade;

        logger.debugEntering();
        result = false;
        // Clearing the cache drops section wrappers that were built over the previous document.
        sections.clear();
        /*
        * Set up original and backup configuration files
        */
        final String path = PathStore.getPath("ConfigFile");
        orig = new File(path);
        // The backup path is the config path plus ".old", the same name that saveParametersFile
        // rotates into.
        backup = new File(path + ".old");
        /*
        * Open configuration file from persistent storage
        */
        if (orig.isFile()) {
            // An existing main file is tried first, and the backup only when the main file fails
            // to parse or validate; if both fail, the result stays false and the later checks are
            // skipped.
            if (loadParametersFile(orig)) {
                result = true;
            } else {
                if (backup.isFile()) {
                    if (loadParametersFile(backup)) {
                        result = true;
                    }
                }
            }
        } else {
            // With no main file, a backup that loads is restored by renaming it to the main name;
            // a failed rename is only logged.
            if (backup.isFile()) {
                if (loadParametersFile(backup)) {
                    result = true;
                    /*
                * Rename the backup back to the original
                */
                    if (!backup.renameTo(orig)) {
                        logger.error("LOG_FILE_RENAME_FAILED", backup.getPath(), 
                            orig.getPath());
                    }
                }
            } else {
                // With neither file, an empty document with a config root is created and reported
                // as success before any upgrade or server-name check runs.
                configDoc = ConfigDocument.Factory.newInstance();
                configDoc.addNewConfig();
                logger.error("LOG_XML_CONFIG_DEFAULT");
                result = true;
                logger.debugLeaving(result);
                return result;
            }
        }
        /*
        * Perform special checks on configuration file values
        */
        if (result) {
            String version;
            String serverName;

            Element serverVersion, serverSection;
            serverName = null;
            
            upgrade = false;
            version = null;
            // A missing server section, versioninfo group or version string leaves version null,
            // which triggers the upgrade below.
            final Element base = getBaseElement();
            serverSection  = getElementForSection(base, "server");
            serverVersion = getElementForGroup(serverSection, 
                "versioninfo");
            if (serverVersion != null) 
                version = getStringValue(serverVersion, "version");
            
            /*
        * Determine the hostname for the servername field
        */
            try {
                // The server name is the host name followed by the last path segment of the web
                // application's root resource, including its leading slash. Example: host "node1"
                // and path "/srv/apps/auth/" give "/srv/apps/auth", then "/auth", then
                // "node1/auth", which is passed to Utility.getLegalRepositoryName. Host lookup or
                // URL failures fall back to "default".
                final String localHost = InetAddress.getLocalHost()
                   .getHostName();
                String context = servletContext.getResource("/").getPath();
                if (context.endsWith("/")) {
                    context = context.substring(0, context.length() - 1);
                }
                context = context.substring(context.lastIndexOf('/'));
                serverName = Utility.getLegalRepositoryName(localHost + context);
            } catch (final UnknownHostException ex) {
                serverName = "default";
            } catch (final MalformedURLException ex) {
                serverName = "default";
            }

            /*
        * No version information: upgrade the configuration structure
        */
            if (version == null) {
                // The upgrade path: everything in this block runs only for documents without a
                // version, and the document is saved once at the end.
                upgrade = true;
                // A hidden versioninfo group holding the fixed version string is inserted before
                // the language group, and a servername group is inserted before that, giving the
                // order servername, versioninfo, language.
                Element group = createGroupBefore(serverSection,
                    getElementForGroup(serverSection, "language"), 
                    "versioninfo");
                createStringWithValue(group, "version", 
                    "3.3.0.0");
                group.setAttribute("hidden", "true");
                group = createGroupBefore(serverSection, group, 
                    "servername");
                createStringWithValue(group, "servername", serverName);
                /*
            * Remove "formatting" elements
            */
                final Element serverTransports = getElementForSection(base, 
                    "transport");
                removeElements(serverTransports, "formatting");
                /*
            * Under radius servers, remove "hostname" string
            */
                final Element serverRadius = getElementForSection(base, 
                    "radius");
                final Element serverRadServers = getElementForGroup(serverRadius, 
                    "server");
                // The hostname string is removed only from direct children of the radius server
                // group.
                removeElement(serverRadServers, "string",
                    "hostname");
                /*
            * In section <server>, add group "dualchannel" if necessary
            */
                final Element serverDC = getElementForGroup(serverSection, 
                    "dualchannel");
                final Element serverSC = getElementForGroup(serverSection, 
                    "singlechannel");
                // The dualchannel group is inserted right after singlechannel, and only when it is
                // missing.
                if (serverDC == null) {
                    group = createGroupAfter(serverSection, serverSC, 
                        "dualchannel");
                }
                /*
            * Verify logging and policy sections
            */
                Element sPolicy = getElementForSection(base, "policy");
                // A missing policy section means the old layout kept policy items in the server
                // section's policy group. The named items are moved into general, pin, password
                // and selfreset groups of a new policy section placed after the server section,
                // and the old group is then removed.
                if (sPolicy == null) {
                    sPolicy = createSectionAfter(base, serverSection, "policy");
                    group = createGroup(sPolicy, "general");
                    final Element sServer = getElementForGroup(serverSection, 
                        "policy");
                    /*
                * Move certain values from the server section into the
                * policy section
                */
                    moveElement(sServer, group, "choice", 
                        "security_string_type");
                    moveElement(sServer, group, "boolean", 
                        "createcredentials");
                    moveElement(sServer, group, "boolean", 
                        "casesensitiveuser");
                    moveElement(sServer, group, "long", 
                        "logintries");
                    group = createGroup(sPolicy, "pin");
                    moveElement(sServer, group, "long", "pinsize");
                    group = createGroup(sPolicy, "password");
                    moveElement(sServer, group, "boolean", "enforcepassword");
                    moveElement(sServer, group, "string", "passwordmask");
                    group = createGroup(sPolicy, "selfreset");
                    moveElement(sServer, group, "boolean", 
                        "user_reset_allowed");
                    moveElement(sServer, group, "long", "reset_tries");
                    removeElement(serverSection, "group", "policy");
                }
                // In the same way, a logging section is created after policy when absent; every
                // logging element under the server section is moved into its xml group, the old
                // level choice is dropped, and the old logging group is removed.
                if (getElementForSection(base, "logging") == null) {
                    group = createGroup(createSectionAfter(base, sPolicy, 
                        "logging"), "xml");
                    /*
                * Move logging elements from the server section into the
                * logging section
                */
                    moveElements(serverSection, group, "logging");
                    /*
                * Remove the old level configuration item
                */
                    removeElement(group, "choice", "level");
                    removeElement(serverSection, "group", 
                        "logging");
                }
                /*
            * In section <server>, add smtp and peers groups
            */
                final Element nSmtp = getElementForGroup(serverSection, 
                    "smtp");
                final Element nJobs = getElementForGroup(serverSection, 
                    "jobs");
                // Only when the server section has no smtp group: transport groups containing an
                // authenabled boolean are treated as SMTP transports, and their host, port,
                // authenabled, username and password items are taken out of each. Items from the
                // first such group go into the new smtp group, and those of later groups are
                // discarded.
                if (nSmtp == null) {
                    group = createGroupAfter(serverSection, nJobs, 
                        "smtp");
                    boolean valid = true;
                    final NodeList smtpGroups = serverTransports
                        .getElementsByTagNameNS(NAMESPACE, "group");
                    for (int i = 0; i < smtpGroups.getLength(); i++) {
                        final Element oSmtp = (Element)smtpGroups.item(i);
                        if (findChildElementWithName(oSmtp, "boolean", "authenabled") != null) {
                            final NodeList smtpContents = oSmtp.getChildNodes();
                            for (int i1 = 0; i1 < smtpContents.getLength(); i1++) {
                                final Node smtpNode = smtpContents.item(i1);
                                if (smtpNode instanceof
                                    Element) {
                                    final Element smtpChild = (Element)smtpNode;
                                    final String name = smtpChild
                                       .getAttribute("name");
                                    if (name != null && (name.equals(
                                        "host") || name.equals("port") || name
                                        .equals("authenabled") || name
                                        .equals("username") || name.equals(
                                        "password"))) {
                                        oSmtp.removeChild(smtpNode);
                                        // Only the first SMTP transport's settings are moved
                                        if (valid) {
                                            group.appendChild(smtpNode);
                                        }
                                    }
                                }
                            }
                            // Set after the first matching group, so later groups only lose their
                            // items.
                            valid = false;
                        }
                    }
                }
                final Element nPeers = getElementForGroup(serverSection, 
                    "peers");
                final Element nAgents = getElementForGroup(serverSection, 
                    "agents");
                // peers is added as a bare element with no name attribute, placed right after the
                // agents group.
                if (nPeers == null) {
                    group = createElementAfter(serverSection, nAgents, 
                        "peers");
                }
                /*
            * In group <singlechannel>, remove sendsecuritystring
            */
                removeElement(serverSC, "boolean", 
                    "sendsecuritystring");
                /*
            * In section <transport>, change serialport from a string to a choice
            */
                convertStringToChoice(getStringElement(getElementForGroup(
                    serverTransports, "general"), "serialport"), 
                    "serialport");
                /*
            * In group <singlechannel>, change file from a string to a choice
            */
                Element oFile = getStringElement(getElementForGroup(serverSection, 
                    "singlechannel"), "file");
                convertStringToChoice(oFile, "file");
                /*
            * In group <jobs>, change usersyncusersync from a long to a string
            */
                Element oLong = getLongElement(nJobs, "usersyncusersync");
                // The long element named usersyncusersync in jobs becomes a string named usersync,
                // keeping its default and value.
                convertLongToString(oLong, "usersync");
                /*
            * In group <alerts>, remove level choice parameters
            */
                final Element alerts = getElementForGroup(serverTransports, 
                    "alerts");
                removeElement(alerts, "choice", "level");
                removeElement(alerts, "choice", "defaulttransport");

                Element rgroup;
                Element rSection;

                // The repository section is read without a null check, and it is made visible in
                // both the old and the new layout.
                rSection = getElementForSection(base, "repository");

                // Make the repository section visible
                rSection.setAttribute("hidden", "false");

                Element rSectionTemplates = getElementForSection(base, 
                    "repositorytemplates");
                // Split of the old repository section: when no template section exists, a hidden
                // one is created after the repository section, and the xml, activedirectory,
                // simpleldap and xml2 groups, where present, are moved into it unchanged.
                if (rSectionTemplates == null) {
                    /*
            * Old repository section needs to be split in new repository and repositorytemplates 
            * sections. Create new section and move old repository group
            * definitions into it.
            */
                    rSectionTemplates = createSectionAfter(base, 
                        rSection, "repositorytemplates");
                    rSectionTemplates.setAttribute("hidden", "true"); // Mark section as hidden
                    // Use existing repository template groups.
                    rgroup = getElementForGroup(rSection, "xml");
                    if (rgroup != null) {
                        rSection.removeChild(rgroup);
                        rSectionTemplates.appendChild(rgroup);
                    }
                    rgroup = getElementForGroup(rSection, "activedirectory");
                    if (rgroup != null) {
                        rSection.removeChild(rgroup);
                        rSectionTemplates.appendChild(rgroup);
                    }
                    rgroup = getElementForGroup(rSection, "simpleldap");
                    if (rgroup != null) {
                        rSection.removeChild(rgroup);
                        rSectionTemplates.appendChild(rgroup);
                    }
                    rgroup = getElementForGroup(rSection, "xml2");
                    if (rgroup != null) {
                        rSection.removeChild(rgroup);
                        rSectionTemplates.appendChild(rgroup);
                    }
                }

                // A general group in the repository section marks the old layout; the derived
                // server name is the repository name unless it is replaced below.
                final Element rTypes = getElementForGroup(rSection, G_REPOS_GENERAL);
                boolean removeDefault = false;
                String serverAdd = serverName; // Use server name as repository name

                // If the "general" group exists then have an old style configuration  
                if (rTypes != null) {

                    Element oChoice;

                    final String[] listValues;
                    Element newServers;
                    String servRepos;

                    servRepos = null;

                    // The legacy repository choice lists the available types. Each option's text
                    // is kept in order, and the selected one becomes servRepos. Selecting the
                    // first option sets removeDefault, which keeps the server name as the
                    // repository name and is later passed as overrideLegacy, so group definitions
                    // are used whole.
                    oChoice = findChildElementWithName(rTypes, "choice", C_REPOS_TYPE_OLD);
                    final NodeList options = oChoice.getElementsByTagNameNS(NAMESPACE, "option");
                    listValues = new String[options.getLength()];
                    for (int i = 0; i < listValues.length; i++) {
                        final Node node = options.item(i);
                        if (node instanceof Element) {
                            final Element option = (Element)node;
                            final String text = getTextContent(option);
                            listValues[i] = text;
                            if (option.hasAttribute("selected")) {
                                servRepos = text;
                                if (i == 0) {
                                    removeDefault = true;
                                }
                            }
                        }
                    }
                    // The general group loses the choice and is renamed types. A new servers group
                    // holding a servers list is placed before it; the list's element-def has an
                    // empty name and a type choice offering every old option, none selected.
                    rTypes.removeChild(oChoice);
                    rTypes.setAttribute("name", "types");
                    rgroup = createGroupBefore(rSection, rTypes, "servers");
                    newServers = createList(rgroup, "servers");
                    final Element sListServerDef = createListElementDef(newServers);
                    createString(sListServerDef, "name", "");
                    final Element sTypes = createChoice(sListServerDef, "type");
                    for (int i = 0; i < listValues.length; i++) {
                        createOption(sTypes, listValues[i], Boolean.toString(false), "true");
                    }
                    Element oRepos = null;
                    // oRepos is the entry of the types group's classes list whose id matches the
                    // selected type, ignoring case; it supplies default attribute values and stays
                    // null when nothing matches.
                    if (servRepos != null) {
                        final Element oConfig = getListElement(rTypes, "classes");
                        final NodeList values = oConfig.getElementsByTagName("element");
                        for (int i = 0; i < values.getLength(); i++) {
                            final Element value = (Element)values.item(i);
                            final String id = getStringValue(value, "id");
                            if (id.equalsIgnoreCase(servRepos)) {
                                oRepos = value;
                                break;
                            }
                        }
                    }

                    if (servRepos != null) {
                        // Old style config
                        // Use servRepos to select required type of default repository template
                        final Element sReposDef = getElementForGroup(rSectionTemplates, servRepos.toLowerCase().replace(
                            " ", "").replace(".", ""));

                        // When a type other than the first was selected, the repository takes the
                        // name in the template's server string instead of the host-based name.
                        if (!removeDefault) {
                            serverAdd = getStringValue(sReposDef, "server");
                            serverAdd = Utility.getLegalRepositoryName(serverAdd);
                        }
        
                        // The user-sync value comes from the mode section's general group and
                        // seeds the usersync item of the new repository group.
                        final String userSync = getStringValue(getElementForGroup(getElementForSection(base, 
                            "mode"), "general"), "usersync");
                        // One servers list entry and one repository group are generated for the
                        // selected type, copying the template's items.
                        createDefaultServerElement(rSection, sReposDef, newServers, serverAdd, 
                            oRepos, servRepos, userSync);
                    }
                }

                /*
                * If the group list doesn't exist, create it and define the
                * standard groups.
                */
                rgroup = getElementForGroup(rSection, "groups");
                // The groups list is built only once; documents that already have it skip the
                // group migration.
                Element sGroups = findChildElementWithName(rgroup, "list", "groups");
                if (sGroups == null) {
                    sGroups = createList(rgroup, "groups");
                    // Template for new group entries: an empty name, an empty definition for this
                    // repository, and single, dual and token enabled by default, while admin,
                    // helpdesk and pinless are off.
                    final Element sGroupDef = createListElementDef(sGroups);
                    createString(sGroupDef, "name", "");
                    createMapDef(sGroupDef, "definition", new String[]{serverAdd}, "");
                    createBoolean(sGroupDef, "single", true);
                    createBoolean(sGroupDef, "dual", true);
                    createBoolean(sGroupDef, "token", true);
                    createBoolean(sGroupDef, "admin", false);
                    createBoolean(sGroupDef, "helpdesk", false);
                    createBoolean(sGroupDef, "pinless", false);

                    /*
            * Parse old repository groups
            */
                    final 
                    Hashtable<String, RepositoryGroup> groups = new Hashtable<>();
                    final NodeList eGroups = rgroup.getChildNodes();
                    for (int i = 0; i < eGroups.getLength(); i++) {
                        final Node node = eGroups.item(i);
                        if (node instanceof Element) {
                            final Element el = (Element)node;
                            if (!el.getLocalName().equals("list")) {
                                // Old group elements are removed from the live child list as they
                                // are handled, so the index steps back after each removal to avoid
                                // skipping the next sibling.
                                handleReposGroup(groups, el, serverAdd, removeDefault);
                                if (el.getParentNode() == null) {
                                    i--;
                                }
                            }
                        }
                    }
                    /*
            * Handle old repository authentication groups
            */
                    // This gets the <list name="classes">
                    final Element oConfig = getListElement(getElementForGroup(serverTransports, 
                        "general"), "classes");
                    // Group and alert-group references in transport classes, agents, third-party
                    // classes and NAS entries are registered too, so each referenced definition
                    // gets a group even when no old group element named it.
                    findRepositoryGroups(groups, oConfig, "group", serverAdd, removeDefault);
                    findRepositoryGroups(groups, oConfig, "alertgroup", 
                        serverAdd, removeDefault);
                    final Element agentMode = getElementForGroup(serverSection, 
                        "agents");
                    /*
            * Handle agent groups
            */
                    final Element agents = getListElement(agentMode, "agents");
                    findRepositoryGroups(groups, agents, "group", 
                        serverAdd, removeDefault);
                    /*
            * Handle third-party groups
            */
                    final Element thirdp = getElementForGroup(serverSection, 
                        "thirdparty");
                    final Element tClasses = getListElement(thirdp, "classes");
                    findRepositoryGroups(groups, tClasses, "group", 
                        serverAdd, removeDefault);
                    /*
            * Handle NAS groups
            */
                    final Element nas = getListElement(getElementForGroup(serverRadius, 
                        "nas"), "nas");
                    findRepositoryGroups(groups, nas, "group", 
                        serverAdd, removeDefault);
                    /*
            * Create a new group element for each group
            */
                    final Collection<RepositoryGroup> coll = groups.values();
                    // Each collected group becomes a list entry, except the "-" placeholder
                    // produced by empty definitions.
                    for (final RepositoryGroup grp : coll) {
                        if (!grp.getName().equals("-")) {
                            createGroupElement(grp, sGroups);
                        }
                    }
                    /*
            * Convert old groups from textboxes into drop down boxes
            */
                    handleOtherGroup(oConfig, groups, "group", 
                        serverAdd, removeDefault, false);
                    handleOtherGroup(oConfig, groups, "alertgroup", 
                        serverAdd, removeDefault, false);
                    handleOtherGroup(agents, groups, "group", 
                        serverAdd, removeDefault, true);
                    handleOtherGroup(tClasses, groups, "group", 
                        serverAdd, removeDefault, false);
                    handleOtherGroup(nas, groups, "group", 
                        serverAdd, removeDefault, true);
                }

                // Remove boolean items from the old general group
                if (rTypes != null) {
                    final NodeList booleans = rTypes.getElementsByTagName("boolean");
                    
                    // Runs backwards over the live list so that indexes still to visit stay valid
                    // as entries disappear.
                    for (int i = booleans.getLength() - 1; i >= 0; i--) {
                         rTypes.removeChild(booleans.item(i));
                    }
                }
            }

            /*
        * Check server name
        */
            Element sServer = getElementForGroup(serverSection, 
                "servername");
            // Runs for every loaded document: ensures a servername group exists, inserted before
            // versioninfo, and fills an empty servername with the derived name. This change
            // reaches the file only when an upgrade also ran.
            if (sServer == null) {
                sServer = createGroupBefore(serverSection, 
                    getElementForGroup(serverSection, "versioninfo"), "servername");
            }
            String name = getStringValue(sServer, "servername");
            if (name == null || "".equals(name)) {
                createStringWithValue(sServer, "servername", serverName);
            }

            if (upgrade) {
                // Upgrades are saved immediately, which also rotates the loaded file into the
                // backup.
                saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    private boolean loadParametersFile(final File file) {
        boolean result;
        logger.debugEntering(file);
        try {
            final XmlOptions options = new XmlOptions();
            // Records source positions at element ends so validation errors can report a line.
            // Parsing assigns configDoc before validation, so an invalid document still replaces
            // the current one even though the method returns false.
            options.setLoadLineNumbers("LOAD_LINE_NUMBERS_END_ELEMENT");
            configDoc = ConfigDocument.Factory.parse(file, options);
            final List<XmlError> errors = new ArrayList<>();
            XmlCursor cursor;
            XmlError error;
            String location;

            // Errors are collected into the list through the same options object, and each is
            // logged with the cursor's XML text when a location is available.
            options.setErrorListener(errors);
            result = configDoc.validate(options);
            if (!result) {
                for (int i = 0; i < errors.size(); i++) {
                    error = errors.get(i);
                    cursor = error.getCursorLocation();
                    if (cursor == null) {
                        location = "Location not available";
                    } else {
                        location = cursor.xmlText();
                    }
                    logger.error("LOG_XML_VALIDATION_ERROR", file.getPath(), 
                        error.getMessage(), location, String.valueOf(error
                        .getLine()));
                }
            }
        } catch (final Exception e) {
            // Any parse or I/O exception is logged and reported as false.
            logger.error("LOG_XML_CONFIG_LOAD_FAILED", file.getPath(), e);
            result = false;
        }
        logger.debugLeaving(result);
        return result;
    }

    private void moveElement(final Element from, final Element to, 
        final String type, final String name) {

        NodeList nl;
        Node node;
        logger.debugEntering(type, name);
        // Moves elements of this type whose name attribute matches from from to the end of to;
        // removeChild requires each match to be a direct child of from.
        nl = from.getElementsByTagNameNS(NAMESPACE, type);
        for (int i = 0 ; i < nl.getLength() ; i++) {
            node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node)
               .hasAttribute("name") && ((Element)node).getAttribute("name")
               .equals(name)) {
                from.removeChild(node);
                to.appendChild(node);
            }
        }
        logger.debugLeaving();
    }

    private void moveElements(final Element from, final Element to, 
        final String type) {

        NodeList nl;
        Node node;

        logger.debugEntering(type);
        nl = from.getElementsByTagNameNS(NAMESPACE, type);
        // The namespace lookup returns a live list, so taking item 0 until the list is empty moves
        // every match; each must be a direct child of from.
        while (nl.getLength() > 0) {
            node = nl.item(0);
            from.removeChild(node);
            to.appendChild(node);
        }
        logger.debugLeaving();
    }

    private void removeElement(final Element parent, final String type, 
        final String name) {

        NodeList nl;
        Node node;

        logger.debugEntering(type);
        // Removes elements of the given tag whose name attribute equals name; removeChild requires
        // each match to be a direct child of parent.
        nl = parent.getElementsByTagNameNS(NAMESPACE, type);
        for (int i = 0 ; i < nl.getLength() ; i++) {
            node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node)
               .hasAttribute("name") && ((Element)node).getAttribute("name")
               .equals(name)) {

                parent.removeChild(node);
            }
        }
        logger.debugLeaving(type);
    }

    private void removeElements(final Element parent, final String type) {
        NodeList nl;
        logger.debugEntering(type);
        nl = parent.getElementsByTagNameNS(NAMESPACE, type);
        // Runs backwards over the live list so each removal does not shift the entries still to
        // visit; each match is removed from its own parent, at any depth.
        for (int i = nl.getLength() - 1 ; i >= 0 ; i--) {
            nl.item(i).getParentNode().removeChild(nl.item(i));
        }
        logger.debugLeaving(type);
    }

    private void setTextContent(final Element element, final String value) {
        // Clears the existing Text children and appends a single new text node, leaving element
        // children in place.
        final NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            if (n instanceof Text) {
                element.removeChild(n);
            }
        }
        element.appendChild(element.getOwnerDocument().createTextNode(value));
    }

    /**
     * Ties one derived group name to its per-server definitions and to the functions it served in
     * the old layout.
     */
    private static
        class RepositoryGroup {
        /**
         * Maps a server name to the raw definition string used for that server.
         */
        private Map<String, String>  definitions;
        /**
         * Function flags keyed by the old group element names; absent keys read as false.
         */
        private Map<String, Boolean> functions;
        private String   name;

        public RepositoryGroup(final String name, 
            final Map<String, String> definitions) {

            this.name = name; this.definitions = definitions;
            functions = new Hashtable<String, Boolean>();
        }

        public String getDefinition(final String server) {
            return definitions.get(server);
        }

        public Map<String, String> getDefinitions() {
            return definitions;
        }

        public String getName() {
            return name;
        }

        public Boolean hasFunction(final String function) {
            // Never null: a function that was never set reads as FALSE.
            return functions.containsKey(function) ? functions.get(function) :
                Boolean.FALSE;
        }

        public void resetFunction(final String function) {
            // Stores an explicit false, which reads the same as a function that was never set.
            functions.put(function, Boolean.FALSE);
        }

        public void setFunction(final String function) {
            functions.put(function, Boolean.TRUE);
        }
    }
}
