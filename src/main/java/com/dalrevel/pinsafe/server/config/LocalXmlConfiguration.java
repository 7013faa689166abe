/*
 * Loads the server's XML configuration file into an XMLBeans document, upgrades older layouts of
 * that document to the current one, and writes it back when anything changed. load picks the main
 * file or its ".old" backup, then edits the raw DOM tree with private create, find, move, remove
 * and convert helpers; every element it creates or searches for uses the shared namespace
 * constant. Callers then read settings through getSection, which wraps the loaded config in cached
 * ConfigurationSectionImpl objects. save keeps the previous file as the ".old" backup before
 * writing, which gives load its fallback. Call load before getSection or save, since both use
 * configDoc, and save also needs the file handles that load sets.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.utility.Utility;
import com.dalrevel.xmlconfig.ConfigDocument;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds the loaded document, the main and backup file handles and the per-name section cache; load
 * replaces the document and clears the cache, so sections handed out before a reload still refer
 * to the previous document.
 */
public class LocalXmlConfiguration extends ConfigBase implements PINsafeConfiguration {
  /**
   * Gathers, while old repository settings are upgraded, everything known about one user group:
   * its display name, the directory definition it has on each repository server, and which rights
   * point at it.
   */
  private static class RepositoryGroup {
    /**
     * Keyed by repository server name; each value is the raw group definition text as it appeared
     * in the old configuration for that server.
     */
    private final Map<String, String> definitions;
    private final String name;
    /**
     * Keyed by the old right element's name attribute (for example "singleusergroup"); only TRUE
     * is ever stored, so presence of a key is what grants the right.
     */
    private final Map<String, Boolean> rights;

    private RepositoryGroup(String name, Map<String, String> definitions) {
      this.name = name;
      this.definitions = definitions;
      rights = new Hashtable<String, Boolean>();
    }

    public String getDefinition(String server) {
      return definitions.get(server);
    }

    public Map<String, String> getDefinitions() {
      return definitions;
    }

    public String getName() {
      return name;
    }

    /**
     * Returns FALSE for any right that setRight was never called with, so createGroupElement can
     * write an explicit false for it.
     */
    public Boolean hasRight(String right) {
      return rights.containsKey(right) ? rights.get(right) : Boolean.FALSE;
    }

    public void setRight(String right) {
      rights.put(right, Boolean.TRUE);
    }
  }

  private static final String BOOLEAN = "boolean";

  private static final String CHOICE = "choice";

  private static final String DEFAULT = "default";

  private static final String DISPLAY_VALUE = "displayValue";

  private static final String ELEMENT = "element";

  private static final String ELEMENT_DEF = "element-def";

  private static final String ENCRYPTED = "encrypted";

  private static final String GENERATED = "generated";

  private static final String GROUP = "group";

  private static final String HIDDEN = "hidden";

  private static final String LIST = "list";

  private static final String LONG = "long";
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(LocalXmlConfiguration.class);
  private static final String LOOKUP = "lookup";

  private static final String MAP = "map";

  private static final String NAME = "name";
  private static final String OPTION = "option";
  private static final String ORDER = "order";

  private static final String SCHEDULE = "schedule";
  private static final String SECRET = "secret";

  private static final String SECTION = "section";
  private static final String SELECTED = "selected";

  private static final String SERVER = "server";
  private static final String STRING = "string";
  private static final String TRUE = "true";

  private static final String VALUE = "value";

  private File backup;
  private ConfigDocument configDoc;
  /**
   * Every element this class creates, and every namespace-aware lookup, uses this namespace;
   * elements in another namespace are invisible to findChildElement and the NodeList searches.
   */
  private final String NAMESPACE = "http://dalrevel.com/xmlconfig";
  private File orig;
  /**
   * Cache filled lazily by getSection and emptied at the start of load.
   */
  private final Hashtable<String, ConfigurationSection> sections;

  /**
   * The name of the repository section, and also the name of the old choice inside its general
   * group that picked the repository type.
   */
  private final String C_REPOS_TYPE_OLD = "repository";
  private final String G_REPOS_GENERAL = "general";
  private final String G_REPOS_SERVERS = "servers";
  /**
   * Name of the long item removed from the XML logging group when upgrading to minor version 9.
   */
  private final String N_XML_LOG_FILE_COUNT = "files";
  /**
   * The T_REPOS_*_GROUP values are the names of the old per-right elements in the repository
   * groups group; handleReposGroup records them as rights and createGroupElement maps each to a
   * boolean column.
   */
  private final String T_REPOS_ADMIN_GROUP = "adminusergroup";
  private final String T_REPOS_DC_GROUP = "dualusergroup";
  private final String T_REPOS_TELEPHONY_GROUP = "telephonyusergroup";
  private final String T_REPOS_OATH_GROUP = "oathgroup";
  private final String T_REPOS_HELP_DESK_GROUP = "helpdeskusergroup";
  private final String T_REPOS_PINLESS_GROUP = "pinlessusergroup";
  private final String T_REPOS_SC_GROUP = "singleusergroup";

  private final String T_REPOS_TOKEN_GROUP = "tokenusergroup";

  /**
   * Name of the per-transport string that names the user attribute holding the destination; it is
   * turned into a choice, then a lookup, during the upgrade.
   */
  private final String T_TRANSPORT_DEST_ATTR = "attribute";

  /**
   * Sections created, in this order, for a brand-new configuration or when the server section is
   * missing; createSectionAfter chains each after the previous one so the document order matches
   * this array.
   */
  private final String[] CONFIG_SECTIONS = { "server"           ,
                                             "policy"           ,
                                             "logging"          ,
                                             "transport"        ,
                                             "database"         ,
                                             "mode"             ,
                                             "repository"       ,
                                             "radius"           ,
                                             "migration"        ,
                                             "users"           };

  Timer saveTimer = new Timer();

  /**
   * Creates an empty section cache; the document and file handles stay null until load runs.
   */
  public LocalXmlConfiguration() {
    super();
    sections = new Hashtable<String, ConfigurationSection>();
  }

  /**
   * Always appends a new child, even if one of the same type already exists, then replaces its
   * text.
   */
  private Element addElementWithContent(Element parent, String elemType, String content) {
    Element elem = createElement(parent, elemType);
    setTextContent(elem, content);
    return elem;
  }

  /**
   * Always appends a new element carrying the given name attribute; unlike createElementWithName
   * it never reuses an existing one.
   */
  private Element addElementWithName(Element parent, String elemType, String name) {
    Element elem = createElement(parent, elemType);
    elem.setAttribute(NAME, name);
    return elem;
  }

  /**
   * Appends one per-server map entry, so a map with several servers is stored as several map
   * elements sharing one name but differing in the server attribute.
   */
  private void addMapValue(Element parent, String name, String server, String value) {
    Element elem = addElementWithName(parent, MAP, name);
    elem.setAttribute(SERVER, server);
    createValueElement(elem, value);
  }

  /**
   * Only reports sections already cached by getSection since the last load, not sections present
   * in the XML.
   */
  @Override
  public boolean containsSection(String name) {
    return sections.containsKey(name);
  }

  /**
   * Replaces the named choice directly under parent with a lookup of the given type, keeping its
   * order attribute and, when present, the selected option's text as the lookup value. Only the
   * first option marked selected="true" is used; an empty or "-" selection, which stands for the
   * blank entry, leaves the lookup without a value. The new lookup is appended at the end of
   * parent, not at the choice's old position. Does nothing when no such choice exists.
   */
  private void convertChoiceToLookup(Element parent, String name, String lookupType, String blank) {
    Element choiceElem = findChildElementWithName(parent, CHOICE, name);
    if (choiceElem != null) {
      String order = choiceElem.getAttribute(ORDER);
      Element lookupElem = createLookup(parent, name, lookupType, blank);
      if (order != null && !"".equals(order)) {
        lookupElem.setAttribute(ORDER, order);
      }

      // This search covers all descendants of the choice, but options are expected to be its
      // direct children.
      NodeList options = choiceElem.getElementsByTagNameNS(NAMESPACE, OPTION);
      for (int idx = 0; idx < options.getLength(); idx++) {
        Element option = (Element)options.item(idx);
        String selected = option.getAttribute(SELECTED);

        if (TRUE.equals(selected)) {
          String value = Utility.getTextContent(option);
          if (value != null && !"".equals(value) && !"-".equals(value)) {
            createValueElement(lookupElem, value);
          }
          break;
        }
      }

      parent.removeChild(choiceElem);
    }
  }

  /**
   * Replaces an element's group-name string with a choice over all collected group names. The
   * stored definition is first mapped to its group name through the same rules used when the group
   * was collected, so both produce the same name; that name is written back as the string's text
   * before the conversion reads it as the selected value. useAny picks the label shown for the
   * blank "-" option.
   */
  private void convertGroupToChoice(Element element,
                                    Map<String, RepositoryGroup> groups,
                                    String groupName,
                                    String server,
                                    boolean isXml,
                                    boolean useAny) {
    Element groupElem = findChildElementWithName(element, STRING, groupName);
    if (groupElem != null) {
      String definition = getValueText(groupElem);
      String name = getGroupNameFromDefinition(groups, definition, server, isXml);
      setTextContent(groupElem, name);
      String blankValue = useAny ? "repository_groups_any_group" : "repository_groups_no_group";
      convertStringToChoice(groupElem, groupName, groups.keySet(), name, blankValue);
    }
  }

  /**
   * Applies convertChoiceToLookup to the list's definition and then to every list element, so the
   * definition and the entries keep the same item type. A list without an element-def is left
   * untouched, entries included.
   */
  private void convertListChoiceToLookup(Element list, String name, String lookupType, String blank) {
    Element agentDef = findChildElement(list, ELEMENT_DEF);
    if (agentDef != null) {
      convertChoiceToLookup(agentDef, name, lookupType, blank);

      NodeList elems = list.getElementsByTagNameNS(NAMESPACE, ELEMENT);
      for (int idx = 0; idx < elems.getLength(); idx++) {
        convertChoiceToLookup((Element)elems.item(idx), name, lookupType, blank);
      }
    }
  }

  /**
   * Replaces a long item by a string item of the new name under the same parent, keeping its
   * default text and its effective value; the new string is appended at the end of parent. Returns
   * null, and changes nothing, when oldElem is null.
   */
  private Element convertLongToString(Element oldElem, String name) {
    Element newElem = null;

    if (oldElem != null) {
      String value = null;
      String defaultValue = "";

      // getValueText falls back to the default, so an old item with only a default also gets that
      // default as an explicit value.
      value = getValueText(oldElem);
      defaultValue = getDefaultText(oldElem);

      Element parent = (Element)oldElem.getParentNode();
      parent.removeChild(oldElem);

      newElem = createString(parent, name, defaultValue);

      if (value != null) {
        createValueElement(newElem, value);
      }
    }

    return newElem;
  }

  /**
   * Swaps a plain secret item for an encrypted item with the same name at the same position in its
   * parent. A non-empty value is passed through enc and stored; an empty value produces an
   * encrypted item with no value child. itemElem must have a parent element.
   */
  private void convertSecretToEncrypted(Element itemElem) {
    Element parent = (Element)itemElem.getParentNode();
    Document ownerDocument = itemElem.getOwnerDocument();
    Element encElem = ownerDocument.createElementNS(NAMESPACE, ENCRYPTED);
    encElem.setAttribute(NAME, itemElem.getAttribute(NAME));

    String value = getValueText(itemElem);
    if (value != null && !"".equals(value)) {
      createValueElement(encElem, enc(value));
    }

    // Inserting before removing keeps the new element in the old slot; removing first would lose
    // the reference point.
    parent.insertBefore(encElem, itemElem);
    parent.removeChild(itemElem);
  }

  /**
   * Converts using the item's own value and creates a choice with at most one selected option,
   * because no option set is given.
   */
  private Element convertStringToChoice(Element oldElement, String name) {
    return convertStringToChoice(oldElement, name, null, null, null);
  }

  /**
   * Removes oldElement and appends a choice with the same parent. The selected value is, in order,
   * the given value, the old element's value, then its default. With an option set, one option is
   * written per entry and the one equal to the value is marked selected; a "-" entry gets
   * blankValue as its display value and is flagged generated. Example: options {"-", "mobile"},
   * value "mobile" gives two options, the second selected. With no options and a non-empty value,
   * a single selected option holds that value. Returns null when oldElement is null.
   */
  private Element convertStringToChoice(Element oldElement, String name, Set<String> options, String value, String blankValue) {
    Element choiceElem = null;

    if (oldElement != null) {

      // getValueText already falls back to the default and returns "" instead of null, so the
      // second fallback is reached only through that method's null result.
      if (value == null) {
        value = getValueText(oldElement);
        if (value == null) {
          value = getDefaultText(oldElement);
        }
      }

      Element parent = (Element)oldElement.getParentNode();
      parent.removeChild(oldElement);

      // Reuses a choice of the same name already under parent, so repeated conversion adds options
      // to it instead of creating a second choice.
      choiceElem = createElementWithName(parent, CHOICE, name);

      if (options != null && options.size() > 0) {
        for (String option : options) {
          Element optionElem = createElement(choiceElem, OPTION);
          setTextContent(optionElem, option);

          if (value != null && !"".equals(value) && value.equals(option)) {
            optionElem.setAttribute(SELECTED, TRUE);
          }

          if (option.equals("-") && blankValue != null && !"".equals(blankValue)) {
            optionElem.setAttribute(DISPLAY_VALUE, blankValue);
            optionElem.setAttribute(GENERATED, TRUE);
          }
        }
      } else if (value != null && !"".equals(value)) {
        Element optionElem = createElement(choiceElem, OPTION);
        optionElem.setAttribute(SELECTED, TRUE);
        setTextContent(optionElem, value);
      }
    }

    return choiceElem;
  }

  /**
   * Finds or creates the named boolean and sets its default text to "true" or "false".
   */
  private Element createBoolean(Element elem, String name, boolean defaultValue) {
    Element bElem = createListBoolean(elem, name);
    createDefaultElement(bElem, Boolean.toString(defaultValue));
    return bElem;
  }

  /**
   * Writes an explicit value only when it differs from the default; for example value true with
   * default true leaves just the default, which getValueText then reports.
   */
  private Element createBooleanWithValue(Element elem, String name, boolean value, boolean defaultValue) {
    Element bElem = createBoolean(elem, name, defaultValue);

    if (value != defaultValue) {
      createValueElement(bElem, Boolean.toString(value));
    }
    return bElem;
  }

  private Element createChoice(Element parent, String name) {
    return createElementWithName(parent, CHOICE, name);
  }

  private Element createDefaultElement(Element parent, String value) {
    return createElementWithContent(parent, DEFAULT, value);
  }

  /**
   * Creates the single repository server entry produced during the upgrade; its type choice offers
   * only the selected repository type, which is also the selected option.
   */
  private void createDefaultServerElement(Element reposSection,
                                          Element reposTemplateSection,
                                          Element reposServerList,
                                          String serverName,
                                          Element selectClassElem,
                                          String reposType,
                                          String schedule) {
    String[] reposTypes = { reposType };
    createServerElement(reposSection,
                        reposTemplateSection,
                        reposServerList,
                        serverName,
                        selectClassElem,
                        reposTypes,
                        reposType,
                        schedule);
  }

  /**
   * Appends unconditionally; callers that must not duplicate an element go through the
   * find-or-create helpers.
   */
  private Element createElement(Element parent, String elemType) {
    Element elem = parent.getOwnerDocument().createElementNS(NAMESPACE, elemType);
    parent.appendChild(elem);
    return elem;
  }

  /**
   * Inserts the new element immediately after elder by placing it before the next element sibling,
   * skipping whitespace or other text nodes between them. When elder is null or is the last
   * element, the new element is appended at the end of parent.
   */
  private Element createElementAfter(Element parent, Element elder, String elemType) {
    Node younger = null;

    if (elder != null) {
      younger = elder.getNextSibling();
      while (younger != null && younger.getNodeType() != Node.ELEMENT_NODE) {
        younger = younger.getNextSibling();
      }
    }

    if (younger == null) {
      return createElement(parent, elemType);
    }
    return createElementBefore(parent, (Element)younger, elemType);
  }

  private Element createElementAfterWithName(Element parent, Element elder, String elemType, String name) {
    Element elem = createElementAfter(parent, elder, elemType);
    elem.setAttribute(NAME, name);
    return elem;
  }

  /**
   * A null younger means append, so createGroupBefore with a missing reference group puts the new
   * group at the end.
   */
  private Element createElementBefore(Element parent, Element younger, String elemType) {
    Element elem = parent.getOwnerDocument().createElementNS(NAMESPACE, elemType);
    if (younger == null) {
      parent.appendChild(elem);
    } else {
      parent.insertBefore(elem, younger);
    }
    return elem;
  }

  private Element createElementBeforeWithName(Element parent, Element younger, String elemType, String name) {
    Element elem = createElementBefore(parent, younger, elemType);
    elem.setAttribute(NAME, name);
    return elem;
  }

  /**
   * Reuses the first descendant of that type anywhere below parent, not just a direct child, and
   * replaces its text; otherwise appends a new one. This makes value and default writes
   * idempotent: writing twice keeps one element.
   */
  private Element createElementWithContent(Element parent, String elemType, String content) {
    Element elem = findChildElement(parent, elemType);
    if (elem == null) {
      elem = createElement(parent, elemType);
    }
    setTextContent(elem, content);
    return elem;
  }

  /**
   * Find-or-create on direct children matching type and name, so calling it again with the same
   * arguments returns the same element.
   */
  private Element createElementWithName(Element parent, String elemType, String name) {
    Element elem = findChildElementWithName(parent, elemType, name);
    if (elem == null) {
      elem = addElementWithName(parent, elemType, name);
    }
    return elem;
  }

  /**
   * Moves a secret item from a template group into a new group as an encrypted item with the same
   * name, storing the secret's value after enc. The secret is removed from the template, which
   * then gets an empty encrypted item of the same name, so the template keeps the setting name
   * without a stored value.
   */
  private void createEncrypted(Element parent, Element oldElem) {
    String value = getValueText(oldElem);
    String name = oldElem.getAttribute(NAME);

    Element newElem = createElementWithName(parent, ENCRYPTED, name);

    createValueElement(newElem, enc(value));

    Element oldParent = (Element)oldElem.getParentNode();
    oldParent.removeChild(oldElem);

    createElementWithName(oldParent, ENCRYPTED, name);
  }

  private Element createGroup(Element parent, String groupName) {
    return createElementWithName(parent, GROUP, groupName);
  }

  private Element createGroupAfter(Element parent, Element elder, String groupName) {
    return createElementAfterWithName(parent, elder, GROUP, groupName);
  }

  private Element createGroupBefore(Element parent, Element younger, String groupName) {
    return createElementBeforeWithName(parent, younger, GROUP, groupName);
  }

  /**
   * Writes one repository group as an entry of the groups list: its name, one definition map entry
   * per server, and one boolean per right, each false unless handleReposGroup recorded that right
   * for the group.
   */
  private Element createGroupElement(RepositoryGroup group, Element list) {
    Element elem = createListElement(list);

    createListStringWithValue(elem, NAME, group.getName());

    createMapWithValues(elem, "definition", group.getDefinitions());

    createListBooleanWithValue(elem, "single", group.hasRight(T_REPOS_SC_GROUP));
    createListBooleanWithValue(elem, "dual", group.hasRight(T_REPOS_DC_GROUP));
    createListBooleanWithValue(elem, "telephony", group.hasRight(T_REPOS_TELEPHONY_GROUP));
    createListBooleanWithValue(elem, "token", group.hasRight(T_REPOS_TOKEN_GROUP));
    createListBooleanWithValue(elem, "admin", group.hasRight(T_REPOS_ADMIN_GROUP));
    createListBooleanWithValue(elem, "helpdesk", group.hasRight(T_REPOS_HELP_DESK_GROUP));
    createListBooleanWithValue(elem, "pinless", group.hasRight(T_REPOS_PINLESS_GROUP));
    createListBooleanWithValue(elem, "oath", group.hasRight(T_REPOS_OATH_GROUP));

    return elem;
  }

  private Element createList(Element parent, String listName) {
    return createElementWithName(parent, LIST, listName);
  }

  private Element createListBoolean(Element elem, String name) {
    return createElementWithName(elem, BOOLEAN, name);
  }

  /**
   * value must not be null; callers pass Boolean values, and the boolean overload autoboxes.
   */
  private Element createListBooleanWithValue(Element parent, String name, Boolean value) {
    Element bElem = createListBoolean(parent, name);
    createValueElement(bElem, value.toString());
    return bElem;
  }

  private Element createListElement(Element parent) {
    return createElement(parent, ELEMENT);
  }

  private Element createListElementDef(Element parent) {
    return createElement(parent, ELEMENT_DEF);
  }

  private Element createListString(Element parent, String name) {
    return createElementWithName(parent, STRING, name);
  }

  private Element createListStringWithValue(Element parent, String name, String value) {
    Element stringElem = createListString(parent, name);
    createValueElement(stringElem, value);
    return stringElem;
  }

  /**
   * The lookup attribute names the list the value is chosen from (for example "groups" or
   * "attributes") and blank is the label shown for no selection.
   */
  private Element createLookup(Element parent, String name, String lookupType, String blank) {
    Element lookupElem = createElementWithName(parent, LOOKUP, name);
    lookupElem.setAttribute(LOOKUP, lookupType);
    lookupElem.setAttribute("blank", blank);
    return lookupElem;
  }

  /**
   * Writes one map definition per server, each with the same default; an empty servers array
   * writes nothing.
   */
  private void createMapDef(Element parent, String name, String[] servers, String defaultValue) {
    for (int idx = 0; idx < servers.length; idx++) {
      Element elem = createElementWithName(parent, MAP, name);
      elem.setAttribute(SERVER, servers[idx]);
      createDefaultElement(elem, defaultValue);
    }
  }

  /**
   * Order of the map elements follows the map's own iteration order, which for a Hashtable is not
   * insertion order.
   */
  private void createMapWithValues(Element parent, String name, Map<String, String> values) {
    for (Map.Entry<String, String> entry: values.entrySet()) {
      addMapValue(parent, name, entry.getKey(), entry.getValue());
    }
  }

  /**
   * selected and generated are written as given, so callers pass the strings "true" or "false".
   */
  private Element createOption(Element parent, String value, String selected, String generated) {
    Element option = addElementWithContent(parent, OPTION, value);
    option.setAttribute(SELECTED, selected);
    option.setAttribute(GENERATED, generated);
    return option;
  }

  /**
   * Places the schedule item right after oldElem so it takes the old item's position once the
   * caller removes oldElem; the caller must do that removal after this call, because oldElem is
   * the position reference.
   */
  private Element createScheduleWithValueAndDefault(Element parent,
                                                    Element oldElem,
                                                    String name,
                                                    String value,
                                                    String defaultValue) {
    Element elem = createElementAfterWithName(parent, oldElem, SCHEDULE, name);
    createDefaultElement(elem, defaultValue);
    createValueElement(elem, value);
    return elem;
  }

  private Element createSectionAfter(Element parent, Element elder, String name) {
    return createElementAfterWithName(parent, elder, SECTION, name);
  }

  /**
   * Builds one repository server during the upgrade in three places: an entry in the servers list
   * with its name and a type choice, a generated group of the same name in the repository section
   * holding a copy of the template's settings, and a definition map entry for this server in every
   * existing group of the groups list.
   */
  private void createServerElement(Element reposSection,
                                   Element defaultServerElem,
                                   Element reposServerList,
                                   String serverName,
                                   Element selectClassElem,
                                   String[] options,
                                   String selOption,
                                   String schedule) {
    Element serverElem = createListElement(reposServerList);
    createListStringWithValue(serverElem, NAME, serverName);
    Element choice = createChoice(serverElem, "type");
    // Each option is flagged generated; exactly those equal to selOption are marked selected,
    // comparing case-sensitively.
    for (int idx = 0; idx < options.length; idx++) {
      createOption(choice, options[idx], Boolean.toString(options[idx].equals(selOption)), TRUE);
    }

    serverElem = createGroup(reposSection, serverName);
    serverElem.setAttribute(GENERATED, TRUE);

    // The child nodes are copied into a list first because createEncrypted removes secrets from
    // the template, which would shift a live NodeList while it is being walked.
    NodeList settingNodes = defaultServerElem.getChildNodes();
    List<Node> settings = new ArrayList<Node>();
    for (int idx = 0; idx < settingNodes.getLength(); idx++) {
      settings.add(settingNodes.item(idx));
    }
    for (Node setting : settings) {
      if (setting instanceof Element) {
        if (setting.getLocalName().equals(SECRET)) {
          createEncrypted(serverElem, (Element)setting);
        } else {
          // Deep copies are used so the template keeps its own children; only secrets are moved
          // instead of copied.
          serverElem.appendChild(setting.cloneNode(true));
        }
      }
    }

    // userattribute, pinattribute and pwdattribute are taken from the selected class entry only
    // when the template left them empty or absent; createString finds an existing string of the
    // same name, so the existing item is filled in rather than duplicated.
    String value = getStringValue(serverElem, "userattribute");

    if (value == null || value.equals("")) {
      value = getStringValue(selectClassElem, "userattribute");
      String defVal = getStringDefault(selectClassElem, "userattribute");
      createStringWithValueAndDefault(serverElem, "userattribute", value, defVal);
    }

    value = getStringValue(serverElem, "pinattribute");

    if (value == null || value.equals("")) {
      value = getStringValue(selectClassElem, "pinattribute");
      String defVal = getStringDefault(selectClassElem, "pinattribute");
      createStringWithValueAndDefault(serverElem, "pinattribute", value, defVal);
    }

    value = getStringValue(serverElem, "pwdattribute");
    if (value == null || value.equals("")) {
      value = getStringValue(selectClassElem, "pwdattribute");
      String defVal = getStringDefault(selectClassElem, "pwdattribute");
      createStringWithValueAndDefault(serverElem, "pwdattribute", value, defVal);
    }

    // The user synchronisation schedule comes from the mode section rather than the class entry;
    // only its default is taken from the class.
    value = getStringValue(serverElem, "usersync");
    if (value == null || value.equals("")) {
      createStringWithValueAndDefault(serverElem,
                                      "usersync",
                                      schedule,
                                      getStringDefault(selectClassElem, "usersync"));
    }

    // In the upgrade order this runs before the groups list is built, so findChildElementWithName
    // normally finds no list and this step does nothing; it only has an effect on a document that
    // already holds one.
    Element groupsGroup = getElementForGroup(reposSection, "groups");
    Element groupsList = findChildElementWithName(groupsGroup, LIST, "groups");
    if (groupsList != null) {
      NodeList groups = groupsList.getElementsByTagName(ELEMENT);
      for (int idx = 0; idx < groups.getLength(); idx++) {
        Element group = (Element)groups.item(idx);
        String groupDef = getStringValue(group, NAME);

        // Uses each group's own name as its definition on the new server.
        addMapValue(group, "definition", serverName, groupDef);
      }
    }
  }

  /**
   * Finds or creates the named string and sets or replaces its default text; an existing value
   * child is left alone.
   */
  private Element createString(Element parent, String name, String defaultValue) {
    Element stringElem = createListString(parent, name);
    createDefaultElement(stringElem, defaultValue);

    return stringElem;
  }

  /**
   * Uses an empty default, so the string's effective value falls back to "" when the value is
   * later cleared.
   */
  private Element createStringWithValue(Element parent, String name, String value) {
    return createStringWithValueAndDefault(parent, name, value, "");
  }

  private Element createStringWithValueAndDefault(Element parent,
                                                  String name,
                                                  String value,
                                                  String defaultValue) {
    Element elem = createString(parent, name, defaultValue);
    createValueElement(elem, value);
    return elem;
  }

  private Element createValueElement(Element parent, String value) {
    return createElementWithContent(parent, VALUE, value);
  }

  /**
   * Searches all descendants in the namespace, not only direct children, and returns the first in
   * document order. Because of that, a lookup for "value" under an item that contains nested items
   * can return a nested element. Returns null for a null parent or no match.
   */
  private Element findChildElement(Element parent, String elemType) {
    if (parent == null) {
      return null;
    }
    NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, elemType);
    if (nodes == null || nodes.getLength() == 0) {
      return null;
    }
    return (Element)nodes.item(0);
  }

  /**
   * Looks only at direct children, compares the local name without checking the namespace, and
   * returns the first match whose attribute equals attrValue exactly. A null parent gives null,
   * which lets callers chain lookups through sections or groups that may be missing.
   */
  private Element findChildElementWithAttribute(Element parent, String elemType, String attrName, String attrValue) {
    if (parent == null) {
      return null;
    }
    NodeList children = parent.getChildNodes();
    for (int idx = 0; idx < children.getLength(); idx++) {
      Node node = children.item(idx);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getLocalName().equals(elemType)) {
          Element elem = (Element)node;
          if (elem.hasAttribute(attrName) && elem.getAttribute(attrName).equals(attrValue)) {
            return elem;
          }
        }
      }
    }
    return null;
  }

  private Element findChildElementWithName(Element parent, String elemType, String name) {
    return findChildElementWithAttribute(parent, elemType, NAME, name);
  }

  private Element findGroup(Element parent, String name) {
    return findChildElementWithAttribute(parent, GROUP, NAME, name);
  }

  /**
   * Returns the first list entry whose named string has the given effective value; entries whose
   * string is missing give null and never match.
   */
  private Element findListItem(Element listElem, String nameAttr, String name) {
    NodeList elements = listElem.getElementsByTagNameNS(NAMESPACE, ELEMENT);

    for (int idx = 0; idx < elements.getLength(); idx++) {
      Element element = (Element)elements.item(idx);
      String elemName = getStringValue(element, nameAttr);

      if (name.equals(elemName)) {
        return element;
      }
    }

    return null;
  }

  /**
   * Registers, through getRepositoryGroup, the group referenced by each list entry's named string,
   * giving it this server's definition. Entries without that string are skipped; listElem must not
   * be null.
   */
  private void findRepositoryGroups(Map<String, RepositoryGroup> groups,
                                    Element listElem,
                                    String elemName,
                                    String server,
                                    boolean isXml) {
    NodeList elements = listElem.getElementsByTagNameNS(NAMESPACE, ELEMENT);

    for (int idx = 0; idx < elements.getLength(); idx++) {
      Element element = (Element)elements.item(idx);
      Element groupElem = findChildElementWithName(element, STRING, elemName);
      if (groupElem != null) {
        String definition = getValueText(groupElem);
        getRepositoryGroup(groups, definition, server, isXml);
      }
    }
  }

  private Element findSection(Element parent, String name) {
    return findChildElementWithAttribute(parent, SECTION, NAME, name);
  }

  @Override
  public Collection<ConfigurationSection> getAllSections() {
    return sections.values();
  }

  /**
   * Returns the document's root element; configDoc must already be set by load.
   */
  private Element getBaseElement() {
    return ((Document)configDoc.getDomNode()).getDocumentElement();
  }

  private Element getBooleanElement(Element parent, String name) {
    return findChildElementWithName(parent, BOOLEAN, name);
  }

  /**
   * Returns defVal only when the boolean item is absent. When present, Boolean.parseBoolean is
   * used, so anything other than "true" in any letter case (including an empty value) reads as
   * false, even if defVal is true.
   */
  private boolean getBooleanValue(Element parent, String name, boolean defVal) {
    Element elem = getBooleanElement(parent, name);

    if (elem == null) {
      return defVal;
    }

    String value = getValueText(elem);

    try {
      return Boolean.parseBoolean(value);
    } catch (IllegalArgumentException x) {
      return defVal;
    }
  }

  /**
   * Returns null for a null element and "" when there is no default child; callers can tell a
   * missing item from an empty default.
   */
  private String getDefaultText(Element elem) {
    if (elem == null) {
      return null;
    }

    Element valueElem = findChildElement(elem, DEFAULT);
    if (valueElem == null) {
      return "";
    }

    return Utility.getTextContent(valueElem);
  }

  private Element getElementForGroup(Element section, String groupName) {
    return findGroup(section, groupName);
  }

  private Element getElementForSection(Element root, String sectionName) {
    return findSection(root, sectionName);
  }

  /**
   * Turns a definition into a group name. An empty definition becomes "-", the blank entry. For
   * non-XML repositories a distinguished name is cut to its first value: "cn=Sales,ou=Groups"
   * gives "Sales" after the first '=' and before the next ','. A definition whose '=' or ',' is
   * the first character is left as it is. If the name is already taken, getUniqueGroupName may
   * append a number.
   */
  private String getGroupNameFromDefinition(Map<String, RepositoryGroup> groups,
                                            String definition,
                                            String server,
                                            boolean isXml) {
    String name = definition;

    if ("".equals(name)) {
      return "-";
    }

    if (!isXml) {
      if (name.indexOf('=') > 0) {
        name = name.substring(name.indexOf('=') + 1);
        if (name.indexOf(',') > 0) {
          name = name.substring(0, name.indexOf(','));
        }
      }
    }

    if (groups.containsKey(name)) {
      name = getUniqueGroupName(groups, definition, server, name, 0);
    }

    return name;
  }

  /**
   * Linear search that returns the first item with exactly this name, or null if none matches;
   * duplicates after the first are ignored.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends ItemBase> T getItem(List<T> items, String name) {
    T item = null;
    for (T iItem : items) {
      if (iItem.getName().equals(name)) {
        item = iItem;
        break;
      }
    }
    return item;
  }

  private Element getListElement(Element parent, String name) {
    return findChildElementWithName(parent, LIST, name);
  }

  private Element getLongElement(Element parent, String name) {
    return findChildElementWithName(parent, LONG, name);
  }

  /**
   * Both the name and the server must match exactly; a list holding one map per server returns the
   * entry for the requested server only.
   */
  @Override
  public MapListElementDef getMapDefItem(List<MapListElementDef> items, String name, String server) {
    MapListElementDef item = null;
    for (MapListElementDef iItem : items) {
      if (iItem.getName().equals(name) && iItem.getServer().equals(server)) {
        item = iItem;
        break;
      }
    }
    return item;
  }

  @Override
  public MapListElement getMapItem(List<MapListElement> items, String name, String server) {
    MapListElement item = null;
    for (MapListElement iItem : items) {
      if (iItem.getName().equals(name) && iItem.getServer().equals(server)) {
        item = iItem;
        break;
      }
    }
    return item;
  }

  /**
   * Returns the group for this definition, creating and registering it on first sight with this
   * server's definition. When the computed name already exists the existing group is returned as
   * it is and its definitions map is not changed.
   */
  private RepositoryGroup getRepositoryGroup(Map<String, RepositoryGroup> groups,
                                             String definition,
                                             String serverName,
                                             boolean isXml) {
    RepositoryGroup group;
    String name = getGroupNameFromDefinition(groups, definition, serverName, isXml);
    if (groups.containsKey(name)) {
      group = groups.get(name);
    }
    else {
      Map<String, String> definitions = new Hashtable<String, String>();
      definitions.put(serverName, definition);
      group = new RepositoryGroup(name, definitions);
      groups.put(name, group);
    }

    return group;
  }

  /**
   * Creates a section object for the name on first request and returns the same object afterwards;
   * synchronized so two threads asking for one name do not create two objects.
   */
  @Override
  public synchronized ConfigurationSection getSection(String name) {
    ConfigurationSection section;
    if (sections.containsKey(name)) {
      section = sections.get(name);
    } else {
      section = new ConfigurationSectionImpl(configDoc.getConfig(), name);
      sections.put(name, section);
    }

    return section;
  }

  /**
   * Returns null when the string item is absent and "" when it exists without a default.
   */
  private String getStringDefault(Element parent, String name) {
    Element stringElem = getStringElement(parent, name);
    if (stringElem == null) {
      return null;
    }

    return getDefaultText(stringElem);
  }

  private Element getStringElement(Element parent, String name) {
    return findChildElementWithName(parent, STRING, name);
  }

  /**
   * Returns null when the string item is absent; otherwise its value, else its default, else "".
   */
  private String getStringValue(Element parent, String name) {
    Element stringElem = getStringElement(parent, name);
    if (stringElem == null) {
      return null;
    }

    return getValueText(stringElem);
  }

  /**
   * Resolves name clashes per server. The plain name is tried first, then name1, name2 and so on.
   * A candidate is kept if it is free, if the group using it has no definition for this server, or
   * if that definition equals this one. Example: "Sales" already maps server A to "cn=Sales,ou=X";
   * a new "cn=Sales,ou=Y" on server A becomes "Sales1".
   */
  private String getUniqueGroupName(Map<String, RepositoryGroup> groups,
                                    String definition,
                                    String server,
                                    String name,
                                    int suffix) {
    String newName = suffix == 0 ? name : name + suffix;
    if (groups.containsKey(newName)) {
      String currDefinition = groups.get(newName).getDefinition(server);
      if (currDefinition != null && !currDefinition.equals(definition)) {
        newName = getUniqueGroupName(groups, definition, server, name, suffix + 1);
      }
    }
    return newName;
  }
  /**
   * Returns the value text when a value child exists, otherwise the default text, otherwise "". A
   * null element gives null. Both lookups search all descendants, per findChildElement.
   */
  private String getValueText(Element elem) {
    if (elem == null) {
      return null;
    }
    Element valueElem = findChildElement(elem, VALUE);
    if (valueElem == null) {
      valueElem = findChildElement(elem, DEFAULT);
      if (valueElem == null) {
        return "";
      }
    }

    return Utility.getTextContent(valueElem);
  }

  @Override
  public String getVersion() {
    return ServerStore.getVersion();
  }

  /**
   * Converts the named group string in the list's definition and in every list entry into a choice
   * over the collected group names.
   */
  private void handleOtherGroup(Element parent,
                                Map<String, RepositoryGroup> groups,
                                String groupName,
                                String server,
                                boolean isXml,
                                boolean useAny) {
    Element element = findChildElement(parent, ELEMENT_DEF);
    if (element != null) {
      convertGroupToChoice(element, groups, groupName, server, isXml, useAny);
    }

    NodeList elements = parent.getElementsByTagNameNS(NAMESPACE, ELEMENT);
    for (int idx = 0; idx < elements.getLength(); idx++) {
      convertGroupToChoice((Element)elements.item(idx), groups, groupName, server, isXml, useAny);
    }
  }

  /**
   * Records that the old right element named by item's name attribute applies to the group its
   * value defines, then removes item from the document in every case, including an empty value,
   * where no group is touched. The caller relies on that removal to advance its loop.
   */
  private void handleReposGroup(Hashtable<String, RepositoryGroup> groups, Element item, String serverName, boolean isXml) {
    String right = item.getAttribute(NAME);

    String definition = getValueText(item);
    RepositoryGroup group;
    if (definition != null && !definition.equals("")) {
      group = getRepositoryGroup(groups, definition, serverName, isXml);
      group.setRight(right);
    }

    item.getParentNode().removeChild(item);
  }

  /**
   * Loads the main file, falling back to the ".old" backup, then upgrades older layouts to the
   * current one and saves if anything changed. Returns true when the main file or, with the main
   * file present, the backup validated, and also when neither exists and an empty document with
   * the default sections was created. When only the backup exists and loads, it is renamed to the
   * main name but the result stays false, so none of the upgrade steps run.
   */
  @Override
  @SuppressWarnings("boxing")
  public boolean load(ServletContext context) {
    boolean result = false;
    // The cached sections wrap the old document, so they must be dropped before a new one is
    // loaded.
    sections.clear();

    String filename = PathStore.getPath(PathStore.Paths.ConfigFile);
    orig = new File(filename);
    backup = new File(filename + ".old");

    if (orig.isFile()) {
      if (loadParametersFile(orig)) {
        result = true;
      }
      else if (backup.isFile() && loadParametersFile(backup)) {
        result = true;
      }
    } else {
      if (backup.isFile()) {
        if (loadParametersFile(backup)) {
          if (!(backup.renameTo(orig))) {
            LOGGER.error("LOG_FILE_RENAME_FAILED", backup.getPath(), orig.getPath());
          }
        }
      } else {
        // First run with no file at all: build an empty config with the standard sections, without
        // saving it and without any upgrade step.
        configDoc = ConfigDocument.Factory.newInstance();
        configDoc.addNewConfig();

        Element root = getBaseElement();
        Element section;
        Element oldSection = null;
        for (String name : CONFIG_SECTIONS) {
          section = createSectionAfter(root, oldSection, name);
          oldSection = section;
        }
        LOGGER.warn("LOG_XML_CONFIG_DEFAULT");
        return true;
      }
    }

    if (result) {
      String configVersion = null;
      Element versionElem;
      Element group;

      // Left empty unless a version string is parsed; every later index into it sits behind a
      // "configVersion == null ||" check, so it is only read once it holds at least three numbers.
      int[] versionNumbers = { };

      Element root = getBaseElement();

      Element serverSection = getElementForSection(root, SERVER);
      // A file without a server section is treated as a bare file: all standard sections are
      // appended after the existing content, which adds a second copy of any section that is
      // already there, and the first server section is then used.
      if (serverSection == null) {
        Element oldSection = null;
        for (String name : CONFIG_SECTIONS) {
          oldSection = createSectionAfter(root, oldSection, name);
        }
        serverSection = getElementForSection(root, SERVER);
      }

      Element versionGroup = getElementForGroup(serverSection, "versioninfo");
      boolean configChanged = false;

      if (versionGroup != null) {
        configVersion = getStringValue(versionGroup, "version");
        String[] sVersionNumbers = configVersion.split("\\.");

        // At least three numeric parts are required; "3.9" or "3.x.1" resets configVersion to
        // null, so the document is treated as the oldest layout and every upgrade step runs.
        // Example: "3.9.2" gives {3, 9, 2}, and later checks read index 1 (9) and index 2 (2); the
        // first number is never compared.
        if (sVersionNumbers.length >= 3) {
          versionNumbers = new int[sVersionNumbers.length];

          for (int idx = 0; idx < sVersionNumbers.length; idx++) {
            try {
              versionNumbers[idx] = Integer.parseInt(sVersionNumbers[idx]);
            } catch (NumberFormatException x) {
              configVersion = null;
              break;
            }
          }
        } else {
          configVersion = null;
        }
      }

      String serverName;
      try {
        // The default server name is the local host name with "swivel" appended, made legal as a
        // repository name; an unresolvable host, reported as an IOException subclass, gives
        // "default".
        serverName = InetAddress.getLocalHost().getHostName();

        String contextPath = "swivel";

        serverName = serverName + contextPath;

        serverName = Utility.getLegalRepositoryName(serverName);

      } catch (IOException e) {
        LOGGER.warn("SERVER_NAME_DEFAULTED", e);
        serverName = "default";
      }

    Element transportSection = getElementForSection(root, "transport");
    Element reposSection = getElementForSection(root, C_REPOS_TYPE_OLD);

    // Steps for a document with no usable version info: rebuild the layout from the oldest known
    // form. This sets configChanged, so the result is always saved.
    if (configVersion == null) {
        configChanged = true;
        Element langGroup = getElementForGroup(serverSection, "language");
        // The version group goes before the language group, or at the end if that group is
        // missing, and the servername group is then placed before the version group, so servername
        // comes first.
        group = createGroupBefore(serverSection, langGroup, "versioninfo");
        // Written now so a later failure still leaves a version; the final step of the upgrade
        // rewrites this same item.
        versionElem = createStringWithValue(group, "version", "3.11.4.0");
        group.setAttribute(HIDDEN, TRUE);

        group = createGroupBefore(serverSection, group, "servername");
        createStringWithValue(group, "servername", serverName);

        removeElements(transportSection, "formatting");

        Element radiusSection = getElementForSection(root, "radius");
        Element radiusServerGroup = getElementForGroup(radiusSection, "server");
        removeElement(radiusServerGroup, STRING, "hostname");

        Element dcGroup = getElementForGroup(serverSection, "dualchannel");
        Element scGroup = getElementForGroup(serverSection, "singlechannel");

        // Ensures a dualchannel group exists, placed right after singlechannel, or at the end when
        // singlechannel is missing.
        if (dcGroup == null) {
          dcGroup = createGroupAfter(serverSection, scGroup, "dualchannel");
        }

        Element policySection = getElementForSection(root, "policy");
        // Splits the old policy group inside the server section into a separate policy section
        // with general, pin, password and selfreset groups, then drops the old group. Only done
        // when no policy section exists yet.
        if (policySection == null) {
          policySection = createSectionAfter(root, serverSection, "policy");

          group = createGroup(policySection, G_REPOS_GENERAL);
          Element oldPolicyGroup = getElementForGroup(serverSection, "policy");
          moveElement(oldPolicyGroup, group, CHOICE, "security_string_type");
          moveElement(oldPolicyGroup, group, BOOLEAN, "createcredentials");
          moveElement(oldPolicyGroup, group, BOOLEAN, "sendprovisioncode");
          moveElement(oldPolicyGroup, group, BOOLEAN, "casesensitiveuser");
          moveElement(oldPolicyGroup, group, LONG, "logintries");

          group = createGroup(policySection, "pin");
          moveElement(oldPolicyGroup, group, LONG, "pinsize");

          group = createGroup(policySection, "password");
          moveElement(oldPolicyGroup, group, BOOLEAN, "enforcepassword");
          moveElement(oldPolicyGroup, group, STRING, "passwordmask");

          group = createGroup(policySection, "selfreset");
          moveElement(oldPolicyGroup, group, BOOLEAN, "user_reset_allowed");
          moveElement(oldPolicyGroup, group, LONG, "reset_tries");

          removeElement(serverSection, GROUP, "policy");
        }

        Element loggingSection = getElementForSection(root, "logging");
        if (loggingSection == null) {
          loggingSection = createSectionAfter(root, policySection, "logging");

          group = createGroup(loggingSection, "xml");
          Element oldLoggingGroup = getElementForGroup(serverSection, "logging");
          // appendChild moves a node, so repeatedly moving the first child empties the old logging
          // group; the loop ends when it has no children left.
          while (oldLoggingGroup != null && oldLoggingGroup.getFirstChild() != null) {
            group.appendChild(oldLoggingGroup.getFirstChild());
          }
          removeElement(group, CHOICE, "level");

          removeElement(serverSection, GROUP, "logging");
        }

        Element smtpGroup = getElementForGroup(serverSection, "smtp");
        Element jobsGroup = getElementForGroup(serverSection, "jobs");

        // Pulls the mail connection settings out of the transports that carry an authenabled flag
        // into a new smtp group after the jobs group. Only the first such transport's settings are
        // kept; later transports lose theirs without copying.
        if (smtpGroup == null) {
          smtpGroup = createGroupAfter(serverSection, jobsGroup, "smtp");

          NodeList transportGroups = transportSection.getElementsByTagNameNS(NAMESPACE, GROUP);
          boolean firstTransport = true;
          for (int idx = 0; idx < transportGroups.getLength(); idx++) {
            Element transportGroup = (Element)transportGroups.item(idx);

            Element smtpAuth = findChildElementWithName(transportGroup, BOOLEAN, "authenabled");
            if (smtpAuth != null) {
              NodeList properties = transportGroup.getChildNodes();
              for (int jdx = 0; jdx < properties.getLength(); jdx++) {
                Node prop = properties.item(jdx);
                if (prop instanceof Element) {
                  String n = ((Element)prop).getAttribute(NAME);
                  System.out.println("n=" + n);
                  if (n != null && (n.equals("host") || n.equals("port") || n.equals("authenabled")
                      || n.equals("username") || n.equals("password"))) {
                    transportGroup.removeChild(prop);
                    if (firstTransport) {
                      smtpGroup.appendChild(prop);
                    }
                  }
                }
              }

              firstTransport = false;
            }
          }
        }

        Element peersGroup = getElementForGroup(serverSection, "peers");
        if (peersGroup == null) {
          Element agentsGroup = getElementForGroup(serverSection, "agents");
          peersGroup = createElementAfter(serverSection, agentsGroup, "peers");
        }

        removeElement(scGroup, BOOLEAN, "sendsecuritystring");
        // The serial port and single-channel file settings become choices holding their current
        // value as the only option.
        convertStringToChoice(getStringElement(getElementForGroup(transportSection, G_REPOS_GENERAL), "serialport"), "serialport");
        convertStringToChoice(getStringElement(getElementForGroup(serverSection, "singlechannel"), "file"), "file");

        convertLongToString(getLongElement(jobsGroup, "usersyncusersync"), "usersync");

        Element transportAlertsGroup = getElementForGroup(transportSection, "alerts");
        removeElement(transportAlertsGroup, CHOICE, "level");
        removeElement(transportAlertsGroup, CHOICE, "defaulttransport");

        // Template groups for each repository type move from the repository section into a hidden
        // repositorytemplates section placed after it, where createServerElement copies from them.
        reposSection.setAttribute(HIDDEN, "false");
        // Move the templates out of the repository section
        String S_REPOS_TEMPLATES = "repositorytemplates";
        Element reposTemplates = getElementForSection(root, S_REPOS_TEMPLATES);
        if (reposTemplates == null) {
          reposTemplates = createSectionAfter(root, reposSection, S_REPOS_TEMPLATES);
          reposTemplates.setAttribute(HIDDEN, TRUE);
          Element tempElem = getElementForGroup(reposSection, "xml");
          if (tempElem != null) {
            reposSection.removeChild(tempElem);
            reposTemplates.appendChild(tempElem);
          }
          tempElem = getElementForGroup(reposSection, "activedirectory");
          if (tempElem != null) {
            reposSection.removeChild(tempElem);
            reposTemplates.appendChild(tempElem);
          }
          tempElem = getElementForGroup(reposSection, "simpleldap");
          if (tempElem != null) {
            reposSection.removeChild(tempElem);
            reposTemplates.appendChild(tempElem);
          }
          tempElem = getElementForGroup(reposSection, "xml2");
          if (tempElem != null) {
            reposSection.removeChild(tempElem);
            reposTemplates.appendChild(tempElem);
          }
        }

        Element reposGeneral = getElementForGroup(reposSection, G_REPOS_GENERAL);

        String reposName = serverName;
        boolean isXml = false;
        if (reposGeneral != null) {
          // The old general group must contain the repository choice; the options found there
          // become the type options of the servers list.
          Element reposChoice = findChildElementWithName(reposGeneral, CHOICE, C_REPOS_TYPE_OLD);

          String selectedClass = null;
          NodeList choices = reposChoice.getElementsByTagNameNS(NAMESPACE, OPTION);
          int numChoices = choices.getLength();
          String[] options = new String[numChoices];
          for (int idx = 0; idx < numChoices; idx++) {
            Node node = choices.item(idx);
            if (!(node instanceof Element)) {
              continue;
            }
            Element option = (Element)node;
            String optionText = Utility.getTextContent(option);
            options[idx] = optionText;

            // Only the presence of the selected attribute is tested, not its value. The first
            // option counts as the XML repository type, which keeps group definitions as plain
            // names instead of cutting distinguished names.
            if (option.hasAttribute(SELECTED)) {
              selectedClass = optionText;
              if (idx == 0) {
                isXml = true;
              }
            }
          }

          reposGeneral.removeChild(reposChoice);
          // The remaining general group is renamed "types", and a new servers group with a servers
          // list is inserted before it.
          reposGeneral.setAttribute(NAME, "types");

          Element reposServers = createGroupBefore(reposSection, reposGeneral, G_REPOS_SERVERS);
          Element reposServerList = createList(reposServers, G_REPOS_SERVERS);
          Element rslDef = createListElementDef(reposServerList);
          createString(rslDef, NAME, "");
          Element choice = createChoice(rslDef, "type");
          // The definition lists every type and marks none selected; only the entry created for
          // the active server has a selected type.
          for (int idx = 0; idx < options.length; idx++) {
            createOption(choice, options[idx], "false", TRUE);
          }

          Element selectClassElem = null;
          if (selectedClass != null) {
            NodeList classes = getListElement(reposGeneral, "classes").getElementsByTagName(ELEMENT);

            for (int idx = 0; idx < classes.getLength(); idx++) {
              Element klass = (Element)classes.item(idx);
              String className = getStringValue(klass, "id");

              if (className.equalsIgnoreCase(selectedClass)) {
                selectClassElem = klass;
                break;
              }
            }
          }

          if (selectedClass != null) {
            // The template group name is the class text in lower case without spaces or dots, for
            // example "Simple LDAP" gives "simpleldap".
            String elemName = selectedClass.toLowerCase().replace(" ", "").replace(".", "");
            Element defaultServerElem = getElementForGroup(reposTemplates, elemName);

            Element syncMode = getElementForGroup(getElementForSection(root, "mode"), G_REPOS_GENERAL);
            String schedule = getStringValue(syncMode, "usersync");

            // A directory-based repository is named after the server setting in its template; the
            // XML repository keeps the host-derived server name.
            if (!isXml) {
              reposName = Utility.getLegalRepositoryName(getStringValue(defaultServerElem, SERVER));
            }

            createDefaultServerElement(reposSection,
                                       defaultServerElem,
                                       reposServerList,
                                       reposName,
                                       selectClassElem,
                                       selectedClass,
                                       schedule);
          }
        }

        Element reposGroup = getElementForGroup(reposSection, "groups");
        if (reposGroup != null) {
          Element reposList = findChildElementWithName(reposGroup, LIST, "groups");

          // Rebuilds old per-right group settings as a groups list only when no such list exists,
          // so a partly upgraded document is not converted twice.
          if (reposList == null) {
            reposList = createList(reposGroup, "groups");
            Element listElem = createListElementDef(reposList);
            createString(listElem, NAME, "");
            createMapDef(listElem, "definition", new String[] { reposName }, "");
            createBoolean(listElem, "single", true);
            createBoolean(listElem, "dual", true);
            createBoolean(listElem, "telephony", true);
            createBoolean(listElem, "token", true);
            createBoolean(listElem, "admin", false);
            createBoolean(listElem, "helpdesk", false);
            createBoolean(listElem, "pinless", false);
            createBoolean(listElem, "oath", false);

            Hashtable<String, RepositoryGroup> groups = new Hashtable<String, RepositoryGroup>();

            // handleReposGroup removes each processed child, and the child list is live, so idx is
            // stepped back to revisit the slot the next child moves into; the nested list element
            // is skipped and stays.
            NodeList oldGroups = reposGroup.getChildNodes();
            for (int idx = 0; idx < oldGroups.getLength(); idx++) {
              Node node = oldGroups.item(idx);
              if (node instanceof Element && !((Element)node).getLocalName().equals(LIST)) {
                handleReposGroup(groups, (Element)node, reposName, isXml);
                idx--;
              }
            }

            // Every group referenced by transports, alerts, agents, third-party classes or RADIUS
            // clients is also registered, so the choices built next contain all of them.
            Element transportClasses = getListElement(getElementForGroup(transportSection, G_REPOS_GENERAL), "classes");

            findRepositoryGroups(groups, transportClasses, GROUP, reposName, isXml);
            findRepositoryGroups(groups, transportClasses, "alertgroup", reposName, isXml);

            Element agentList = getListElement(getElementForGroup(serverSection, "agents"), "agents");
            findRepositoryGroups(groups, agentList, GROUP, reposName, isXml);

            Element thirdPartyList = getListElement(getElementForGroup(serverSection, "thirdparty"), "classes");
            findRepositoryGroups(groups, thirdPartyList, GROUP, reposName, isXml);

            Element nasList = getListElement(getElementForGroup(radiusSection, "nas"), "nas");
            findRepositoryGroups(groups, nasList, GROUP, reposName, isXml);

            // The blank "-" group is left out of the list; it only appears as the blank option in
            // the choices.
            for (RepositoryGroup rGroup : groups.values()) {
              if (!rGroup.getName().equals("-")) {
                createGroupElement(rGroup, reposList);
              }
            }

            // Agents and RADIUS clients show the blank option as any group; transports and
            // third-party classes show it as no group.
            handleOtherGroup(transportClasses, groups, GROUP, reposName, isXml, false);
            handleOtherGroup(transportClasses, groups, "alertgroup", reposName, isXml, false);
            handleOtherGroup(agentList, groups, GROUP, reposName, isXml, true);
            handleOtherGroup(thirdPartyList, groups, GROUP, reposName, isXml, false);
            handleOtherGroup(nasList, groups, GROUP, reposName, isXml, true);
          }
        }

        if (reposGeneral != null) {
          // Removed from the last match backwards so that removals do not shift the entries still
          // to be visited in this live list.
          NodeList oldElems = reposGeneral.getElementsByTagName(BOOLEAN);
          for (int idx = oldElems.getLength() - 1; idx >= 0; idx--) {
            Node oldElem = oldElems.item(idx);
            reposGeneral.removeChild(oldElem);
          }
        }
      }

      if (!"3.11.4.0".equals(configVersion)) {
        // Minor version 3 only: collects the distinct destination attribute names of all
        // transports, sorted by the TreeSet, into a new attributes list, and turns each
        // transport's attribute string into a choice over that set.
        if (configVersion == null || versionNumbers[1] == 3) {
              Element transClassGroup;
              Element transList;
              Element transAttrGroup;
              Element transAttrList;
              Element transElem;
              Element attrElem;
              Element attrValueElem;
              Set<String> attrs = new TreeSet<String>();

          transClassGroup = getElementForGroup(transportSection, G_REPOS_GENERAL);
          if (transClassGroup != null) {
            transList = getListElement(transClassGroup, "classes");
            if (transList != null) {
              NodeList elems = transList.getElementsByTagName(ELEMENT);
              for (int idx = 0; idx < elems.getLength(); idx++) {
                transElem = (Element)elems.item(idx);
                String attr = getStringValue(transElem, T_TRANSPORT_DEST_ATTR);
                attrs.add(attr);
              }

              transAttrGroup = createGroupAfter(transportSection, transClassGroup, "attributes");
              transAttrList = createList(transAttrGroup, "attributes");
              attrElem = createListElementDef(transAttrList);
              attrValueElem = createListString(attrElem, NAME);
              createDefaultElement(attrValueElem, "");
              for (String attr : attrs) {
                attrElem = createListElement(transAttrList);
                createListStringWithValue(attrElem, NAME, attr);
              }

              transElem = (Element)transList.getElementsByTagName(ELEMENT_DEF).item(0);

              convertStringToChoice(findChildElementWithName(transElem, STRING, T_TRANSPORT_DEST_ATTR),
                                    T_TRANSPORT_DEST_ATTR,
                                    attrs,
                                    null,
                                    "transport_attributes_none");

              for (int idx = 0; idx < elems.getLength(); idx++) {
                transElem = (Element)elems.item(idx);

                convertStringToChoice(findChildElementWithName(transElem, STRING, T_TRANSPORT_DEST_ATTR),
                                      T_TRANSPORT_DEST_ATTR,
                                      attrs,
                                      null,
                                      "transport_attributes_none");
              }
            }
          }
        }

        // Before minor version 5: converts every secret directly under a group, or under a list
        // definition or list entry inside a group, into an encrypted item; moves syslog settings
        // into a list; and changes job and repository sync strings into schedules.
        if (configVersion == null || versionNumbers[1] < 5) {
          Element configElem = getBaseElement();

          NodeList sectionElems = configElem.getElementsByTagNameNS(NAMESPACE, SECTION);
          for (int idx = 0; idx < sectionElems.getLength(); idx++) {
            Element sectionElem = (Element)sectionElems.item(idx);

            NodeList groupElems = sectionElem.getElementsByTagNameNS(NAMESPACE, GROUP);
            for (int jdx = 0; jdx < groupElems.getLength(); jdx++) {
              Element groupElem = (Element)groupElems.item(jdx);

              NodeList groupChildren = groupElem.getChildNodes();
              for (int kdx = 0; kdx < groupChildren.getLength(); kdx++) {
                if (groupChildren.item(kdx) instanceof Element) {
                  Element itemElem = (Element)groupChildren.item(kdx);

                  if (itemElem.getTagName().equals(SECRET)) {
                    convertSecretToEncrypted(itemElem);
                  } else if (itemElem.getTagName().equals(LIST)) {

                    Element listElem = findChildElement(itemElem, ELEMENT_DEF);
                    // Every list directly under a group is expected to have an element-def.
                    NodeList listChildren = listElem.getChildNodes();
                    for (int ldx = 0; ldx < listChildren.getLength(); ldx++) {
                      if (listChildren.item(ldx) instanceof Element) {
                        Element listItemElem = (Element)listChildren.item(ldx);

                        if (listItemElem.getTagName().equals(SECRET)) {
                          convertSecretToEncrypted(listItemElem);
                        }
                      }
                    }

                    NodeList listItems = itemElem.getElementsByTagNameNS(NAMESPACE, ELEMENT);
                    for (int mdx = 0; mdx < listItems.getLength(); mdx++) {
                      listElem = (Element)listItems.item(mdx);
                      listChildren = listElem.getChildNodes();
                      for (int ldx = 0; ldx < listChildren.getLength(); ldx++) {
                        if (listChildren.item(ldx) instanceof Element) {
                          Element listItemElem = (Element)listChildren.item(ldx);

                          if (listItemElem.getTagName().equals(SECRET)) {
                            convertSecretToEncrypted(listItemElem);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          // The old single syslog host becomes the first entry of a new syslogs list, carrying
          // copies of the level and facility choices, which themselves move into the list
          // definition. A blank host leaves the list empty.
          Element syslogGroup = findGroup(findSection(root, "logging"), "syslog");
          if (syslogGroup != null) {
            Element syslogList = findChildElementWithName(syslogGroup, LIST, "syslogs");
            if (syslogList == null) {
              syslogList = createList(syslogGroup, "syslogs");
              Element syslogElem = createListElementDef(syslogList);
              createString(syslogElem, "sysloghost", "");

              Element syslogLevel = findChildElementWithName(syslogGroup, CHOICE, "sysloglevel");
              syslogLevel = (Element)syslogGroup.removeChild(syslogLevel);
              syslogElem.appendChild(syslogLevel);
              Element syslogFacility = findChildElementWithName(syslogGroup, CHOICE, "syslogfacility");
              syslogFacility = (Element)syslogGroup.removeChild(syslogFacility);
              syslogElem.appendChild(syslogFacility);

              Element syslogItem = findChildElementWithName(syslogGroup, STRING, "sysloghost");
              String syslogHost = null;
              if (syslogItem != null) {
                syslogHost = getValueText(syslogItem);
                syslogGroup.removeChild(syslogItem);

                if (!"".equals(syslogHost)) {
                  syslogElem = createListElement(syslogList);
                  createListStringWithValue(syslogElem, "sysloghost", syslogHost);
                  syslogItem = (Element)syslogLevel.cloneNode(true);
                  syslogElem.appendChild(syslogItem);
                  syslogItem = (Element)syslogFacility.cloneNode(true);
                  syslogElem.appendChild(syslogItem);
                }
              }
            }
          }

          Element jobsGroup = findGroup(findSection(root, "server"), "jobs");

          // Each job string is replaced by a schedule of the same name in the same position,
          // keeping both its value and its default.
          Element oldStringElem = getStringElement(jobsGroup, "peersync");
          if (oldStringElem != null) {
            createScheduleWithValueAndDefault(jobsGroup,
                                              oldStringElem,
                                              "peersync",
                                              getValueText(oldStringElem),
                                              getDefaultText(oldStringElem));
            jobsGroup.removeChild(oldStringElem);
          }

          oldStringElem = getStringElement(jobsGroup, "inactiveuser");
          if (oldStringElem != null) {
            createScheduleWithValueAndDefault(jobsGroup,
                                              oldStringElem,
                                              "inactiveuser",
                                              getValueText(oldStringElem),
                                              getDefaultText(oldStringElem));
            jobsGroup.removeChild(oldStringElem);
          }

          oldStringElem = getStringElement(jobsGroup, "pinexpiry");
          if (oldStringElem != null) {
            createScheduleWithValueAndDefault(jobsGroup,
                                              oldStringElem,
                                              "pinexpiry",
                                              getValueText(oldStringElem),
                                              getDefaultText(oldStringElem));
            jobsGroup.removeChild(oldStringElem);
          }

          oldStringElem = getStringElement(jobsGroup, "audittidy");
          if (oldStringElem != null) {
            createScheduleWithValueAndDefault(jobsGroup,
                                              oldStringElem,
                                              "audittidy",
                                              getValueText(oldStringElem),
                                              getDefaultText(oldStringElem));
            jobsGroup.removeChild(oldStringElem);
          }

          NodeList groups = reposSection.getElementsByTagNameNS(NAMESPACE, GROUP);
          for (int idx = 0; idx < groups.getLength(); idx++) {
            Element groupElem = (Element)groups.item(idx);

            oldStringElem = getStringElement(groupElem, "usersync");
            if (oldStringElem != null) {
              createScheduleWithValueAndDefault(groupElem,
                                                oldStringElem,
                                                "usersync",
                                                getValueText(oldStringElem),
                                                getDefaultText(oldStringElem));
              groupElem.removeChild(oldStringElem);
            }
          }
        }

        // Before minor version 6: rewrites stored class names from the old package names to the
        // server packages; for example "pinsafe.transport" becomes "pinsafe.server.transport"
        // inside each transport's class string. Repository server names are also made editable.
        if (configVersion == null || versionNumbers[1] < 6) {
          // older configurations refer to classes by their old package names
          Element trGroup = findGroup(transportSection, G_REPOS_GENERAL);
          if (trGroup != null) {
            Element trList = getListElement(trGroup, "classes");
            if (trList != null) {
              NodeList trDefs = trList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int tdx = 0; tdx < trDefs.getLength(); tdx++) {
                Element trElem = (Element)trDefs.item(tdx);
                String elemClass = getStringValue(trElem, "class");
                updateStringValue(trElem, "class", elemClass.replace("pinsafe.transport", "pinsafe.server.transport"));
              }
            }
          }

          Element tpGroup = findGroup(serverSection, "thirdparty");
          if (tpGroup != null) {
            Element tpList = getListElement(tpGroup, "classes");
            if (tpList != null) {
              NodeList tpDefs = tpList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int tdx = 0; tdx < tpDefs.getLength(); tdx++) {
                Element tpElem = (Element)tpDefs.item(tdx);
                String elemClass = getStringValue(tpElem, "class");
                elemClass = elemClass.replace("thirdParty", "thirdparty");
                elemClass = elemClass.replace("pinsafe.thirdparty", "pinsafe.server.thirdparty");
                updateStringValue(tpElem, "class", elemClass);
              }
            }
          }

          Element modeSection = findSection(root, "mode");
          Element modeGroup = findGroup(modeSection, G_REPOS_GENERAL);
          if (modeGroup != null) {
            Element modeList = getListElement(modeGroup, "classes");
            if (modeList != null) {
              NodeList modeDefs = modeList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int tdx = 0; tdx < modeDefs.getLength(); tdx++) {
                Element modeElem = (Element)modeDefs.item(tdx);
                String elemClass = getStringValue(modeElem, "class");
                updateStringValue(modeElem, "class", elemClass.replace("pinsafe.user", "pinsafe.server.user"));
              }
            }
          }

          Element reposGroup = findGroup(reposSection, G_REPOS_SERVERS);
          if (reposGroup != null) {
            Element reposList = getListElement(reposGroup, G_REPOS_SERVERS);
            if (reposList != null) {
              NodeList reposServers = reposList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int rdx = 0; rdx < reposServers.getLength(); rdx++) {
                Element reposServer = (Element)reposServers.item(rdx);
                Element nameElem = getStringElement(reposServer, NAME);
                nameElem.setAttribute("readonly", "false");
              }
            }
          }

          reposGroup = findGroup(reposSection, "types");
          if (reposGroup != null) {
            Element reposList = getListElement(reposGroup, "classes");
            if (reposList != null) {
              NodeList reposDefs = reposList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int rdx = 0; rdx < reposDefs.getLength(); rdx++) {
                Element reposElem = (Element)reposDefs.item(rdx);
                String elemClass = getStringValue(reposElem, "class");
                updateStringValue(reposElem, "class", elemClass.replace("pinsafe.user", "pinsafe.server.user"));
              }
            }
          }
        }

        if (configVersion == null || versionNumbers[1] < 7) {
          Element radiusSection = findSection(root, "radius");
          Element radiusGroup = findGroup(radiusSection, SERVER);
          removeElement(radiusGroup, BOOLEAN, "filterid");
          removeElement(radiusGroup, BOOLEAN, "challengeresponse");
        }

        // Before minor version 8: the single password-check flag moves from the password policy
        // into every agent entry, each getting the old value, false when it was absent.
        if (configVersion == null || versionNumbers[1] < 8) {
          Element policySection = findSection(root, "policy");
          Element passwordGroup = findGroup(policySection, "password");
          Element checkReposPwdElem = getBooleanElement(passwordGroup, "checkpasswordwithrepository");
          boolean checkReposPwd = false;
          if (checkReposPwdElem != null) {
            checkReposPwd = getBooleanValue(passwordGroup, "checkpasswordwithrepository", false);
            removeElement(passwordGroup, BOOLEAN, "checkpasswordwithrepository");
          }

          Element agentGroup = findGroup(serverSection, "agents");
          Element agentList = getListElement(agentGroup, "agents");
          if (agentList != null) {
            NodeList agents = agentList.getElementsByTagName(ELEMENT);
            for (int idx = 0; idx < agents.getLength(); idx++) {
              Element agent = (Element)agents.item(idx);
              createListBooleanWithValue(agent, "checkpasswordwithrepository", checkReposPwd);
            }
          }
        }

        // Before minor version 9: drops retired transport, single-channel, repository, logging and
        // SMTP items and the templates section, moves help-desk flags from the general policy
        // group into a helpdesk group, and adds a hidden list of provisioning request headers.
        if (configVersion == null || versionNumbers[1] < 9) {
          Element transportGeneral = getElementForGroup(transportSection, G_REPOS_GENERAL);
          removeElement(transportGeneral, LONG, "retrycount");
          removeElement(transportGeneral, LONG, "sendinterval");
          removeElement(transportGeneral, LONG, "sendtimeout");

          Element trGroup = findGroup(transportSection, G_REPOS_GENERAL);
          if (trGroup != null) {
            Element trList = getListElement(trGroup, "classes");
            if (trList != null) {
              NodeList trDefs = trList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
              for (int tdx = 0; tdx < trDefs.getLength(); tdx++) {
                Element trElem = (Element)trDefs.item(tdx);
                String elemClass = getStringValue(trElem, "class");
                if (elemClass.equals("com.dalrevel.pinsafe.server.transport.AuthenticallTransport")) {
                  trList.removeChild(trElem);
                }
              }
            }
          }

          Element singleChannelGroup = findGroup(findSection(root, SERVER), "singlechannel");
          if (singleChannelGroup != null) {
            removeElement(singleChannelGroup, BOOLEAN, "rotateletters");
            removeElement(singleChannelGroup, BOOLEAN, "animatecaptchas");
            removeElement(singleChannelGroup, BOOLEAN, "randomlyordered");
          }

          Element reposGroup = findGroup(findSection(root, C_REPOS_TYPE_OLD), G_REPOS_SERVERS);
          if (reposGroup != null) {
            removeElement(reposGroup, BOOLEAN, "initialcredentialimport");
          }

          removeElement(root, SECTION, "repositorytemplates");

          Element xmlLogGroup = findGroup(findSection(root, "logging"), "xml");
          if (xmlLogGroup != null) {
            removeElement(xmlLogGroup, LONG, N_XML_LOG_FILE_COUNT);
          }

          Element smtpLogGroup = findGroup(findSection(root, "logging"), "smtp");
          if (smtpLogGroup != null) {
            removeElement(smtpLogGroup, BOOLEAN, "senderrors");
          }

          Element policySection = findSection(root, "policy");
          Element generalGroup = findGroup(policySection, G_REPOS_GENERAL);
          Element helpdeskGroup = findGroup(policySection, "helpdesk");
          // Each flag keeps its old value, or its stated default when absent, and is written with
          // an explicit value only when that differs from the default.
          boolean option = getBooleanValue(generalGroup, "globalhelpdeskflag", false);
          if (null == helpdeskGroup) {
            helpdeskGroup = createGroup(policySection, "helpdesk");
          }

          createBooleanWithValue(helpdeskGroup, "globalhelpdeskflag", option, false);
          removeElement(generalGroup, BOOLEAN, "globalhelpdeskflag");

          option = getBooleanValue(generalGroup, "helpdeskreset", false);
          createBooleanWithValue(helpdeskGroup, "helpdeskreset", option, false);
          removeElement(generalGroup, BOOLEAN, "helpdeskreset");

          option = getBooleanValue(generalGroup, "xmlhelpdeskflag", false);
          createBooleanWithValue(helpdeskGroup, "xmlhelpdeskflag", option, false);
          removeElement(generalGroup, BOOLEAN, "xmlhelpdeskflag");

          option = getBooleanValue(generalGroup, "helpdesklogviewer", true);
          createBooleanWithValue(helpdeskGroup, "helpdesklogviewer", option, true);
          removeElement(generalGroup, BOOLEAN, "helpdesklogviewer");

          option = getBooleanValue(generalGroup, "helpdeskstatus", true);
          createBooleanWithValue(helpdeskGroup, "helpdeskstatus", option, true);
          removeElement(generalGroup, BOOLEAN, "helpdeskstatus");

          Element provisionGroup = findChildElementWithName(transportSection, GROUP, "provision");
          if (provisionGroup == null) {
            provisionGroup = createGroup(transportSection, "provision");
            provisionGroup.setAttribute(HIDDEN, TRUE);

            Element headerList = createList(provisionGroup, "provisionheaders");
            Element itemDef = createListElementDef(headerList);
            createString(itemDef, "header", "");
            Element item;

            item = createListElement(headerList);
            createListStringWithValue(item, "header", "msisdn");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "provision-time");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "user-agent");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-avantgo-userid");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-h3g-msisdn");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-h3g-party-country");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-imsi");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-jphone-uid");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-nokia-alias");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-nokia-imsi");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-nokia-msisdn");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-orange-id");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-up-calling-line-id");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-up-subno");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-wap-clientid");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-wap-profile");
            item = createListElement(headerList);
            createListStringWithValue(item, "header", "x-wsb-identity");
          }
        }

        // Up to minor version 9 patch 2: the attributes group moves from the transport section
        // into the repository section when the repository section has none yet, and group and
        // attribute choices become lookups.
        if (configVersion == null || versionNumbers[1] < 9 || (versionNumbers[1] == 9 && versionNumbers[2] <= 2)) {
          Element userAttrsGroup = findGroup(reposSection, "attributes");
          if (userAttrsGroup == null) {
            userAttrsGroup = findGroup(transportSection, "attributes");
            if (userAttrsGroup != null) {
              moveElement(transportSection, reposSection, GROUP, "attributes");
            }
          }

          Element agentGroup = findGroup(serverSection, "agents");

          Element agentList = getListElement(agentGroup, "agents");
          convertListChoiceToLookup(agentList, GROUP, "groups", "repository_groups_any_group");

          Element thirdPartyList = getListElement(findGroup(serverSection, "thirdparty"), "classes");
          convertListChoiceToLookup(thirdPartyList, GROUP, "groups", "repository_groups_any_group");

          Element transportGroup = findGroup(transportSection, G_REPOS_GENERAL);
          Element transportList = getListElement(transportGroup, "classes");

          convertListChoiceToLookup(transportList, "alertgroup", "groups", "repository_groups_no_group");
          convertListChoiceToLookup(transportList, GROUP, "groups", "repository_groups_no_group");
          convertListChoiceToLookup(transportList, "attribute", "attributes", "repository_attributes_none");

          Element nasList = getListElement(findGroup(findSection(root, "radius"), "nas"), "nas");
          convertListChoiceToLookup(nasList, GROUP, "groups", "repository_groups_any_group");

          // An old SMPP password string becomes an encrypted item. If an encrypted one already
          // exists, its value is filled from the string only when it reads back empty through dec,
          // and the string is then removed.
          Element smppGroup = findGroup(transportSection, "SMPP");
          if (smppGroup != null) {
            Element oldPassword = getStringElement(smppGroup, "T_SMPP_PASS");
            if (oldPassword != null) {
              Element newPassword = findChildElementWithName(smppGroup, ENCRYPTED, "T_SMPP_PASS");
              if (newPassword == null) {
                convertSecretToEncrypted(oldPassword);
              } else {
                String newValue = dec(getValueText(newPassword));
                if (newValue == null || "".equals(newValue)) {
                  String password = getValueText(oldPassword);
                  createValueElement(newPassword, enc(password));
                }
                smppGroup.removeChild(oldPassword);
              }
            }
          }
        }

        // Overwrites the version item in place, because createStringWithValue finds the existing
        // string and value elements.
        group = getElementForGroup(serverSection, "versioninfo");
        versionElem = createStringWithValue(group, "version", "3.11.4.0");

        configChanged = true;
      }


      // Up to minor version 9 patch 6, this runs outside the block above and so also for documents
      // that already claim the current version, although their minor number never matches. Removes
      // the retired resend flag, the first of the two listed database options found in each
      // choice, the matching database class entries, and the XML log debug flag.
      if (configVersion == null || versionNumbers[1] < 9 || (versionNumbers[1] == 9 && versionNumbers[2] <= 6)) {
        Element transportGeneral = getElementForGroup(transportSection, G_REPOS_GENERAL);
        removeElement(transportGeneral, BOOLEAN, "resendcreds");

        // Database Section
        Element dbSection = findSection( root, "database" );
        Element dbGroup = findGroup( dbSection, G_REPOS_GENERAL );
        if( null != dbGroup )
        {
            // The database group is expected to contain this choice.
            Element dbChoices = findChildElementWithName( dbGroup, CHOICE, "database" );
            NodeList dbNames = dbChoices.getElementsByTagNameNS(NAMESPACE, OPTION);
            for (int ddx = 0; ddx < dbNames.getLength(); ddx++)
            {
                Element optElem = (Element)dbNames.item(ddx);
                String optText = Utility.getTextContent(optElem);
                if( ( optText.equals(  "PostgreSQL 8.2" ) )
                    || ( optText.equals(  "PostgreSQL 7.4" ) ) )
                {
                    dbChoices.removeChild( optElem );
                    configChanged = true;
                    break;
                }
            }
        }

        // dbGroup may be null here, and getListElement then returns null through
        // findChildElementWithAttribute, so the loop is skipped.
        Element dbList = getListElement(dbGroup, "classes");
        if (dbList != null)
        {
            NodeList dbDefs = dbList.getElementsByTagNameNS(NAMESPACE, ELEMENT);
            for (int ddx = 0; ddx < dbDefs.getLength(); ddx++)
            {
                Element dbElem = (Element)dbDefs.item(ddx);
                String elemClass = getStringValue(dbElem, "class");
                if( elemClass.equals( "com.dalrevel.pinsafe.server.user.database.PostgreSQLDatabase" ) )
                {
                    dbList.removeChild(dbElem);
                }
            }
        }

        dbSection = findSection( root, "migration" );
        dbGroup = findGroup( dbSection, "database" );
        if( null != dbGroup )
        {
            Element dbChoices = findChildElementWithName( dbGroup, CHOICE, "target" );
            if( dbChoices != null )
            {
                NodeList dbNames = dbChoices.getElementsByTagNameNS(NAMESPACE, OPTION);
                for (int ddx = 0; ddx < dbNames.getLength(); ddx++)
                {
                    Element optElem = (Element)dbNames.item(ddx);
                    String optText = Utility.getTextContent(optElem);
                    if( ( optText.equals(  "PostgreSQL 8.2" ) )
                        || ( optText.equals(  "PostgreSQL 7.4" ) ) )
                    {
                        dbChoices.removeChild( optElem );
                        configChanged = true;
                        break;
                    }
                }
            }
        }

        // Logging Section
        Element logSection = findSection( root, "logging" );
        Element logGroup = findGroup( logSection, "xml" );
        Element debugOption = findChildElementWithName( logGroup, BOOLEAN, "debug" );
        if( null != debugOption )
        {
            removeElement( logGroup, BOOLEAN, "debug" );
        }
      }


      // Before minor version 10, or exactly patch 0 of it: removes four SMTP transport message
      // items and marks the "phone" entry of the repository attributes list as the phone
      // attribute.
      if (configVersion == null || versionNumbers[1] < 10 ||
          (versionNumbers[1] == 10 && versionNumbers[2] == 0)) {
        Element smptpTransportGroup = getElementForGroup(transportSection, "SMTP");
        removeElement(smptpTransportGroup, STRING, "smtpprovisioncodesubj");
        removeElement(smptpTransportGroup, STRING, "smtpsiteidsubj");
        removeElement(smptpTransportGroup, STRING, "smtpsiteidbody");
        removeElement(smptpTransportGroup, STRING, "smtpprovisioncodebody");

        Element attrGroup = getElementForGroup(reposSection, "attributes");
        Element attrList = getListElement(attrGroup, "attributes");
        Element phoneItem = attrList == null ? null : findListItem(attrList, NAME, "phone");
        if (phoneItem != null) {
          createListBooleanWithValue(phoneItem, "phoneattr", Boolean.TRUE);
        }
      }

      // Before minor version 10 patch 3: delegates to the third-party manager's upgrade, and
      // always saves.
      if (configVersion == null || versionNumbers[1] < 10
          || (versionNumbers[1] == 10 && versionNumbers[2] < 3)) {
        ThirdPartyManager.getInstance().upgradeTo3103();

        configChanged = true;
      }

      // Runs for every loaded document: a missing servername group, or an empty name, gets the
      // host-derived name.
      Element nameGroup = getElementForGroup(serverSection, "servername");
      if (nameGroup == null) {
        Element verGroup = getElementForGroup(serverSection, "versioninfo");
        nameGroup = createGroupBefore(serverSection, verGroup, "servername");
        configChanged = true;
      }

      String oldServerName = getStringValue(nameGroup, "servername");
      if (oldServerName == null || "".equals(oldServerName)) {
        createStringWithValue(nameGroup, "servername", serverName);
        configChanged = true;
      }

      if (configChanged) {
        save();
      }
    }
    return result;
  }
  /**
   * Parses the file with line numbers kept, then validates it against the schema. Validation
   * errors go into the list set on the options just before validate, and each is logged with its
   * location and line. Returns the validation result; a parse or I/O error is logged and returns
   * false. configDoc is replaced even when validation fails, so a failed main file is only
   * superseded if the backup loads next.
   */
  private boolean loadParametersFile(File file) {
    Exception exception;
    try {
      boolean result = false;

      XmlOptions options = new XmlOptions();
      options.setLoadLineNumbers(XmlOptions.LOAD_LINE_NUMBERS_END_ELEMENT);
      configDoc = ConfigDocument.Factory.parse(file, options);
      ArrayList<XmlError> errorList = new ArrayList<XmlError>();

      options.setErrorListener(errorList);

      result = configDoc.validate(options);

      if (!result) {
        for (int i = 0; i < errorList.size(); i++) {
          XmlError error = errorList.get(i);
          XmlCursor cursorLocation = error.getCursorLocation();

          String xmlText = (cursorLocation==null)?"Location not available":cursorLocation.xmlText();

          LOGGER.error("LOG_XML_VALIDATION_ERROR", file.getPath(), error.getMessage(), xmlText, String.valueOf(error.getLine()));
        }
      }

      return result;
    } catch (XmlException x) {
      exception = x;
    } catch (IOException x) {
      exception = x;
    }

    LOGGER.error("LOG_XML_CONFIG_LOAD_FAILED", file.getPath(), exception);
    return false;
  }

  /**
   * Moves each descendant of the given type and name from sourceElem to the end of destElem.
   * removeChild requires each match to be a direct child of sourceElem, or DOM throws.
   */
  private void moveElement(Element sourceElem, Element destElem, String elemType, String name) {
    NodeList nodes = sourceElem.getElementsByTagNameNS(NAMESPACE, elemType);
    for (int idx = 0; idx < nodes.getLength(); idx++) {
      Node node = nodes.item(idx);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (((Element)node).hasAttribute(NAME) && ((Element)node).getAttribute(NAME).equals(name)) {
          sourceElem.removeChild(node);
          destElem.appendChild(node);
        }
      }
    }
  }

  /**
   * Removes each descendant with the given type and name from parent; a null parent makes this a
   * no-op. As with moveElement, matches must be direct children of parent.
   */
  private void removeElement(Element parent, String elemName, String name) {
    if (parent == null) {
      return;
    }

    NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, elemName);

    for (int idx = 0; idx < nodes.getLength(); idx++) {
      Node node = nodes.item(idx);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (((Element)node).hasAttribute(NAME) && ((Element)node).getAttribute(NAME).equals(name)) {
          parent.removeChild(node);
        }
      }
    }
  }

  /**
   * Removes descendants of the given type from parent while walking the live list forward; parent
   * must not be null.
   */
  private void removeElements(Element parent, String elemName) {
    NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, elemName);
    for (int idx = 0; idx < nodes.getLength(); idx++) {
      parent.removeChild(nodes.item(idx));
    }
  }

  /**
   * Deletes the old backup, renames the current file to the backup name, then writes the document
   * pretty-printed with the namespace as default. If the write fails only the backup holds the
   * previous content, which is the case load handles by loading the backup and renaming it back.
   * Synchronized, and the write also holds the document's XMLBeans monitor so no other edits go
   * through XMLBeans during it.
   */
  @Override
  public synchronized void save() {
    if (backup.isFile()) {
      backup.delete();
    }

    if (orig.isFile()) {
      if (!orig.renameTo(backup)) {
        LOGGER.error("LOG_FILE_RENAME_FAILED", orig.getPath(), backup.getPath());
      }
    }

    try {
      XmlOptions opts = new XmlOptions();
      opts.setSavePrettyPrint();
      opts.setUseDefaultNamespace();
      synchronized (configDoc.monitor()) {
        configDoc.save(orig, opts);
      }
    } catch (IOException x) {
      LOGGER.error("LOG_XML_CONFIG_SAVE_FAILED", orig.getPath(), x);
    }
  }

  /**
   * Replaces the element's text: Text children are removed and one new text node is appended,
   * while child elements are kept.
   */
  private void setTextContent(Element elem, String text) {
    NodeList nodes = elem.getChildNodes();
    for (int idx = 0; idx < nodes.getLength(); idx++) {
      Node node = nodes.item(idx);
      if (node instanceof Text) {
        elem.removeChild(node);
      }
    }

    Text newText = elem.getOwnerDocument().createTextNode(text);
    elem.appendChild(newText);
  }

  /**
   * Brings a long item's limits in line with the given range and returns true when anything
   * changed, so the caller knows whether to save. Long.MIN_VALUE and Long.MAX_VALUE mean no limit
   * and remove a stored limit. Example: min 0 with a stored min of 0 changes nothing; min
   * Long.MIN_VALUE with a stored min unsets it and returns true.
   */
  @Override
  public boolean updateLongValidation(LongItem longItem, long min, long max) {
    boolean save = false;
    if (min > Long.MIN_VALUE) {
      if (!longItem.isSetMin() || longItem.getMin() != min) {
        longItem.setMin(min);
        save = true;
      }
    } else if (longItem.isSetMin()) {
      longItem.unsetMin();
      save = true;
    }

    if (max < Long.MAX_VALUE) {
      if (!longItem.isSetMax() || longItem.getMax() != max) {
        longItem.setMax(max);
        save = true;
      }
    } else if (longItem.isSetMax()) {
      longItem.unsetMax();
      save = true;
    }
    return save;
  }

  /**
   * A null regexp removes the stored pattern; otherwise the pattern is set when absent or
   * different. Returns true only when the item changed.
   */
  @Override
  public boolean updateStringValidation(StringItem stringItem, String regexp) {
    boolean save = false;
    if (regexp != null) {
      if (!stringItem.isSetRegexp() || !stringItem.getRegexp().equals(regexp)) {
        stringItem.setRegexp(regexp);
        save = true;
      }
    } else {
      if (stringItem.isSetRegexp()) {
        stringItem.unsetRegexp();
        save = true;
      }
    }
    return save;
  }

  /**
   * Changes only an existing value child; a string with only a default, or no such string at all,
   * is left untouched.
   */
  private void updateStringValue(Element elem, String name, String value) {
    Element stringElem = getStringElement(elem, name);

    if (stringElem != null) {
      Element valueElem = findChildElement(stringElem, VALUE);
      if (valueElem != null) {
        setTextContent(valueElem, value);
      }
    }
  }
}
