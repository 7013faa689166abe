/*
 * Keeps one named list from a configuration group as an in-memory index over its XML elements,
 * where each element holds typed items (boolean, long, string, secret, encrypted, map, choice).
 * The register methods find or create the list's definition for a name and, in each existing
 * element, the matching item. They store the definition in params under the bare name (map items
 * as name$server) and each element item under "index.name". Getters read through this index and
 * fall back to the definition's default, and setters find or create the element item before saving
 * the parameters file on success. Choice objects are cached separately, per name in baseChoices
 * and per element index in choices. A name must be registered on an instance before its getters or
 * setters find it.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.BooleanItem;
import com.dalrevel.xmlconfig.BooleanListElement;
import com.dalrevel.xmlconfig.BooleanListElementDef;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.List;
import com.dalrevel.xmlconfig.ListElement;
import com.dalrevel.xmlconfig.ListElementDef;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.LongListElement;
import com.dalrevel.xmlconfig.LongListElementDef;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;
import com.dalrevel.xmlconfig.StringListElement;
import com.dalrevel.xmlconfig.StringListElementDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class ConfigurationList extends ConfigBase {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationList.class);
    /**
     * The XML list node; its monitor is the lock taken around every structural change to elements
     * and definitions here.
     */
    private List _list;
    /**
     * One choice per parameter name, created lazily by getBaseChoice and tested by containsChoice.
     */
    private Hashtable<String, ConfigurationChoice> baseChoices;
    /**
     * Per-element choice tables indexed like the list elements; slots may hold null until
     * getChoice or registerChoice fills them.
     */
    private ArrayList<Hashtable<String, ConfigurationChoice>> choices;
    /**
     * Lookup index: bare name (or name$server) maps to the definition, and "index.name" maps to
     * the item inside element index. Example: string "host" registered over two elements gives
     * keys "host", "0.host" and "1.host".
     */
    private Hashtable<String, ItemBase> params;

    /**
     * Finds the list called name in the group, or creates it with an empty element definition. The
     * caches start empty, so every parameter must be registered again on each new instance before
     * getters or setters see it.
     */
    public ConfigurationList(Group group, String name) {
        logger.debugEntering(group, name);
        boolean save = false;

        // The group monitor makes look-up-or-create atomic, so two constructors for the same name
        // cannot both add a list.
        synchronized (group.monitor()) {
            _list = (List) ConfigurationStore.getItem(group.getListList(), name);

            if (_list == null) {
                _list = group.addNewList();
                _list.setName(name);
                _list.addNewElementDef();
                save = true;
            }
        }

        // Saving happens after the group lock is released and only when a new list was added.
        if (save) {
            ConfigurationStore.saveParametersFile();
        }

        params = new Hashtable<String, ItemBase>();
        choices = new ArrayList<Hashtable<String, ConfigurationChoice>>();
        baseChoices = new Hashtable<String, ConfigurationChoice>();
        logger.debugLeaving();
    }

    /**
     * Gives the element's choice the base choice's option list when it has no options yet.
     * paramName must already have a base choice, because getChoice returns null for names without
     * one.
     */
    public void checkOptions(int index, String paramName) {
        ConfigurationChoice choice = getChoice(index, paramName);
        if (choice.getOptions().size() == 0) {
            choice.registerOptions(getBaseChoice(paramName).getOptionList(), false);
        }
    }

    /**
     * Checks only the cache, so it is true once registerChoice or getBaseChoice has run for the
     * name on this instance, whatever the XML holds.
     */
    public boolean containsChoice(String paramName) {
        logger.debugEntering(paramName);
        boolean result = baseChoices.containsKey(paramName);
        logger.debugLeaving(Boolean.valueOf(result));
        return result;
    }

    /**
     * Removes element index and keeps the index consistent by rekeying later elements' items one
     * slot down; returns NOT_FOUND for an index at or past the end, and only SUCCEEDED leads to a
     * save.
     */
    public ConfigurationStore.SetResult deleteElement(int index) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;
        logger.debugEntering();
        synchronized(_list.monitor()) {
            if (index < _list.sizeOfElementArray()) {
                ListElement le = _list.getElementArray(index);

                // First drop this element's own keys, built the same way the register methods
                // build them: "index.name", or "index.name$server" for map items.
                for (int i = 0; i < le.sizeOfBooleanArray(); i++) {
                    params.remove(index + "." + le.getBooleanArray(i).getName());
                }

                for (int i = 0; i < le.sizeOfLongArray(); i++) {
                    params.remove(index + "." + le.getLongArray(i).getName());
                }

                for (int i = 0; i < le.sizeOfStringArray(); i++) {
                    params.remove(index + "." + le.getStringArray(i).getName());
                }

                for (int i = 0; i < le.sizeOfSecretArray(); i++) {
                    params.remove(index + "." + le.getSecretArray(i).getName());
                }

                for (int i = 0; i < le.sizeOfEncryptedArray(); i++) {
                    params.remove(index + "." + le.getEncryptedArray(i).getName());
                }

                for (int i = 0; i < le.sizeOfMapArray(); i++) {
                    MapListElement mapEl = le.getMapArray(i);
                    params.remove(index + "." + mapEl.getName() + "$" + mapEl.getServer());
                }

                // Each later element then moves down one slot. Example: deleting index 1 of three
                // elements clears the "1.*" keys, then moves "2.x" to "1.x"; ascending order means
                // a key is only rewritten after the lower slot was cleared.
                for (int i = index + 1; i < _list.sizeOfElementArray(); i++) {
                    ListElement _le = _list.getElementArray(i);

                    for (int i2 = 0; i2 < _le.sizeOfBooleanArray(); i2++) {
                        String paramName = _le.getBooleanArray(i2).getName();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        // Only names that were registered have a key to move; items present in the
                        // XML but never registered stay out of the index.
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }

                    for (int i2 = 0; i2 < _le.sizeOfLongArray(); i2++) {
                        String paramName = _le.getLongArray(i2).getName();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }

                    for (int i2 = 0; i2 < _le.sizeOfStringArray(); i2++) {
                        String paramName = _le.getStringArray(i2).getName();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }

                    for (int i2 = 0; i2 < _le.sizeOfSecretArray(); i2++) {
                        String paramName = _le.getSecretArray(i2).getName();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }

                    for (int i2 = 0; i2 < _le.sizeOfEncryptedArray(); i2++) {
                        String paramName = _le.getEncryptedArray(i2).getName();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }

                    for (int i2 = 0; i2 < _le.sizeOfMapArray(); i2++) {
                        MapListElement mapEl = _le.getMapArray(i2);
                        String paramName =
                                mapEl.getName() + "$" + mapEl.getServer();
                        ItemBase paramValue = params.get(i + "." + paramName);
                        params.remove(i + "." + paramName);
                        if (paramValue != null) {
                            params.put((i - 1) + "." + paramName, paramValue);
                        }
                    }
                }

                // The XML element is removed after rekeying, since the loops above read item names
                // from elements at their old positions.
                _list.removeElement(index);
                // choices may be shorter than the list when tables were never created; removing
                // from the ArrayList shifts later tables down to match the elements.
                if (choices.size() > index) {
                    choices.remove(index);
                }

                result = ConfigurationStore.SetResult.SUCCEEDED;
            }
        }

        // Saved outside the list lock, and only when an element was actually removed.
        if (result == ConfigurationStore.SetResult.SUCCEEDED) {
            ConfigurationStore.saveParametersFile();
        }

        logger.debugLeaving(result);
        return result;
    }

    /**
     * Returns the cached choice for the name, building a ConfigurationListDefChoice over the list
     * on first use; the method lock on this object keeps two callers from caching two objects for
     * one name.
     */
    public synchronized ConfigurationChoice getBaseChoice(String paramName) {
        logger.debugEntering(paramName);
        ConfigurationChoice result;

        if (baseChoices.containsKey(paramName)) {
            result = baseChoices.get(paramName);
        } else {
            result = new ConfigurationListDefChoice(_list, paramName);
            baseChoices.put(paramName, result);
        }

        logger.debugLeaving(result);
        return result;
    }

    /**
     * Returns the element's value when set, else a default; when only the definition is registered
     * (no item key for this index) its default; and null for an unregistered name.
     */
    public Boolean getBoolean(int index, String paramName) {
        Boolean result = null;

        logger.debugEntering(index, paramName);
        // An item key exists for every element that was present at registration or was written
        // through setBoolean.
        if (params.containsKey(index + "." + paramName)) {
            BooleanListElement paramValue =
                    (BooleanListElement) params.get(index + "." + paramName);
            synchronized (paramValue.monitor()) {
                // An item with no stored value falls back to the definition registered under the
                // bare name.
                if (paramValue.isSetValue()) {
                    result = new Boolean(paramValue.getValue());
                } else {
                    BooleanItem paramDef =
                            (BooleanItem) params.get(paramName);
                    result = new Boolean(paramDef.getDefault());
                }
            }
        } else if (params.containsKey(paramName)) {
            // No item key for this index, for example an element appended later by another setter,
            // so only the definition default is available.
            BooleanListElementDef paramDef =
                    (BooleanListElementDef) params.get(paramName);

            synchronized (paramDef.monitor()) {
                result = paramDef.getDefault();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Delegates with initialize true, so a read may grow choices up to index.
     */
    public synchronized ConfigurationChoice getChoice(int index, String paramName) {
        return getChoice(index, paramName, true);
    }

    /**
     * With initialize false, returns null when no table exists yet for index. Otherwise missing
     * slots before index are padded with null and a table is added at index. A gap left as null is
     * filled with an empty table.
     */
    public synchronized ConfigurationChoice getChoice(int index, String paramName, boolean initialize) {
        ConfigurationChoice result = null;

        logger.debugEntering(paramName);

        // Example: with choices of size 1 and index 3, two nulls are added (size 3) and the new
        // table is inserted at position 3, giving size 4.
        if (choices.size() <= index) {
            if (initialize) {
                while (choices.size() < index) {
                    choices.add(null);
                }
                choices.add(index, new Hashtable<String, ConfigurationChoice>());
            } else {
                return null;
            }
        } else if (choices.get(index) == null) {
            choices.set(index, new Hashtable<String, ConfigurationChoice>());
        }

        Hashtable<String, ConfigurationChoice> choiceList = choices.get(index);
        // A choice object is created only for names that have a base choice; for any other name
        // the result is null and nothing is cached.
        if (choiceList.containsKey(paramName)) {
            result = choiceList.get(paramName);
        } else if (baseChoices.containsKey(paramName)) {
            result = new ConfigurationListChoice(_list, index, paramName);
            choiceList.put(paramName, result);
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Returns the stored value passed through dec. An unset item, or a registered name without an
     * item for this index, gives an empty string, and an unregistered name gives null.
     */
    public String getEncrypted(int index, String paramName) {
        String result = null;

        logger.debugEntering(index, paramName);
        if (params.containsKey(index + "." + paramName)) {
            StringListElement paramValue =
                    (StringListElement) params.get(index + "." + paramName);
            synchronized (paramValue) {
                if (paramValue.isSetValue()) {
                    result = dec(paramValue.getValue());
                } else {
                    result = "";
                }
            }
        } else if (params.containsKey(paramName)) {
            result = "";
        }
        // The log gets a fixed placeholder instead of the result.
        logger.debugLeaving("xxxx");
        return result;
    }

    /**
     * Same lookup and empty-string rules as getEncrypted, but returns the stored text as held in
     * the XML, without dec.
     */
    public String getEncryptedText(int index, String paramName) {
        String result = null;

        logger.debugEntering(index, paramName);
        if (params.containsKey(index + "." + paramName)) {
            StringListElement paramValue =
                    (StringListElement) params.get(index + "." + paramName);
            synchronized (paramValue) {
                if (paramValue.isSetValue()) {
                    result = paramValue.getValue();
                } else {
                    result = "";
                }
            }
        } else if (params.containsKey(paramName)) {
            result = "";
        }
        logger.debugLeaving("xxxx");
        return result;
    }

    /**
     * Same lookup order as getBoolean: set item value, then the definition default, then null for
     * an unregistered name.
     */
    public Long getLong(int index, String paramName) {
        Long result = null;

        logger.debugEntering(index, paramName);
        if (params.containsKey(index + "." + paramName)) {
            LongListElement paramValue =
                    (LongListElement) params.get(index + "." + paramName);
            synchronized (paramValue.monitor()) {
                if (paramValue.isSetValue()) {
                    // The boxed value is built from the item's value; an unset item uses the
                    // definition under the bare name.
                    result = new Long(paramValue.getValue());
                } else {
                    LongItem paramDef =
                            (LongItem) params.get(paramName);
                    result = new Long(paramDef.getDefault());
                }
            }
        } else if (params.containsKey(paramName)) {
            LongListElementDef paramDef =
                    (LongListElementDef) params.get(paramName);

            synchronized (paramDef.monitor()) {
                result = paramDef.getDefault();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Map parameters are keyed per server. Example: index 2, pName "url", server "a" gives
     * definition key "url$a" and item key "2.url$a"; a server never passed to registerMap yields
     * null.
     */
    public String getMapString(int index, String pName, String server) {
        String result = null;

        logger.debugEntering(index, pName);

        String paramName = pName + "$" + server;
        String val = index + "." + paramName;

        if (params.containsKey(val)) {
            MapListElement paramValue =
                    (MapListElement) params.get(val);
            synchronized (paramValue) {
                // An item without a value falls back to the default stored on that server's
                // definition.
                if (paramValue.isSetValue()) {
                    result = paramValue.getValue();
                } else {
                    StringItem paramDef =
                            (StringItem) params.get(paramName);
                    result = paramDef.getDefault();
                }
            }
        } else if (params.containsKey(paramName)) {
            MapListElementDef paramDef =
                    (MapListElementDef) params.get(paramName);

            synchronized (paramDef) {
                result = paramDef.getDefault();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Secrets are stored as given, with no dec step, and never fall back to a default: unset or
     * missing items give an empty string.
     */
    public String getSecret(int index, String paramName) {
        String result = null;

        logger.debugEntering(index, paramName);
        if (params.containsKey(index + "." + paramName)) {
            StringListElement paramValue =
                    (StringListElement) params.get(index + "." + paramName);
            synchronized (paramValue) {
                if (paramValue.isSetValue()) {
                    result = paramValue.getValue();
                } else {
                    result = "";
                }
            }
        } else if (params.containsKey(paramName)) {
            result = "";
        }
        // As with the encrypted getters, the log receives a placeholder rather than the secret.
        logger.debugLeaving("xxxx");
        return result;
    }

    /**
     * Reads with initialize false so that asking about an element never grows choices.
     */
    public synchronized String getSelectedChoice(int index, String pName) {
        ConfigurationChoice _choice = getChoice(index, pName, false);
        
        // No table for the index yet means nothing was selected.
        if (_choice == null) {
            return "";
        }

        String val = _choice.getValue();
        // A null value or the "-" entry both count as no selection and are returned as an empty
        // string.
        return val != null && !val.equals("-") ? val : "";
    }

    /**
     * Same lookup order as getBoolean: set item value, then the definition default, then null when
     * the name was never registered.
     */
    public String getString(int index, String paramName) {
        String result = null;

        logger.debugEntering(index, paramName);
        if (params.containsKey(index + "." + paramName)) {
            StringListElement paramValue =
                    (StringListElement) params.get(index + "." + paramName);
            synchronized (paramValue) {
                if (paramValue.isSetValue()) {
                    result = paramValue.getValue();
                } else {
                    StringItem paramDef =
                            (StringItem) params.get(paramName);
                    result = paramDef.getDefault();
                }
            }
        } else if (params.containsKey(paramName)) {
            StringListElementDef paramDef =
                    (StringListElementDef) params.get(paramName);

            synchronized (paramDef) {
                result = paramDef.getDefault();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Null from getString (unregistered name) passes through unchanged; otherwise surrounding
     * whitespace is stripped.
     */
    public String getTrimmedString(int index, String paramName) {
        String val = getString(index, paramName);
        return (val != null) ? val.trim() : null;
    }

    /**
     * Checks only the item for this index, never the definition, so a name with no item for the
     * index reports false.
     */
    public boolean isValueSet(int index, String paramName) {
        ItemBase paramVal = (ItemBase) params.get(index + "." + paramName);

        if (paramVal == null) {
            return false;
        }

        // Items stored as StringListElement report through isSetValue; other item types count as
        // set when the XML node is not nil.
        if (paramVal instanceof StringListElement) {
            return ((StringListElement) paramVal).isSetValue();
        } else {
            return !paramVal.isNil();
        }
    }

    /**
     * Counts elements in the XML, including ones appended by setters after registration.
     */
    public int length() {
        int result;
        logger.debugEntering();

        synchronized (_list.monitor()) {
            result = _list.sizeOfElementArray();
        }

        logger.debugLeaving(result);
        return result;
    }

    /**
     * Returns true only the first time a name is registered on this instance; later calls return
     * false and change nothing, even when defVal differs.
     */
    public boolean registerBoolean(String paramName, boolean defVal) {
        boolean result = false;

        logger.debugEntering(paramName, defVal);
        if (!params.containsKey(paramName)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                BooleanItem paramDef =
                        (BooleanItem) ConfigurationStore.getItem(_list.getElementDef().getBooleanList(), paramName);

                // A missing definition is added with the default; an existing one with another
                // default is updated, and either case marks the file for saving.
                if (paramDef == null) {
                    paramDef = _list.getElementDef().addNewBoolean();
                    paramDef.setName(paramName);
                    paramDef.setDefault(defVal);
                    save = true;
                } else if (paramDef.getDefault() != defVal) {
                    paramDef.setDefault(defVal);
                    save = true;
                }

                params.put(paramName, paramDef);

                // Every existing element gets an item for the name, created empty when missing, so
                // each index below length() has an "index.name" key afterwards.
                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    BooleanListElement paramVal =
                            (BooleanListElement) ConfigurationStore.getItem(_list.getElementArray(i).getBooleanList(), paramName);

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewBoolean();
                        paramVal.setName(paramName);
                    }

                    params.put(i + "." + paramName, paramVal);
                }
            }

            // Saving waits until the list lock is released.
            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Unlike the other register methods this always returns true, and a name with a cached base
     * choice is left untouched.
     */
    public boolean registerChoice(String paramName, String[] choiceList) {
        boolean result;

        logger.debugEntering(paramName, (Object[]) choiceList);
        synchronized (_list.monitor()) {
            if (!baseChoices.containsKey(paramName)) {
                Choice paramDef = null;
                boolean save = false;

                paramDef = (Choice) ConfigurationStore.getItem(_list.getElementDef().getChoiceList(), paramName);

                // Options are written only when the definition is new; an existing definition
                // keeps the options stored in the XML.
                if (paramDef == null) {
                    paramDef = (Choice) _list.getElementDef().addNewChoice();
                    paramDef.setName(paramName);

                    for (String choice : choiceList) {
                        paramDef.addNewOption().setStringValue(choice);
                    }

                    save = true;
                }

                // Creates or fetches the cached base choice and hands it the options from this
                // call.
                getBaseChoice(paramName).registerOptions(choiceList);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    Hashtable<String, ConfigurationChoice> choiceTable;

                    // Makes slot i hold a table. Earlier passes have filled slots 0 to i-1, so
                    // when i is past the end the list size equals i and adding at the end lands at
                    // position i.
                    if (choices.size() > i && choices.get(i) != null) {
                        choiceTable = choices.get(i);
                    } else {
                        choiceTable = new Hashtable<String, ConfigurationChoice>();
                        if (i >= choices.size()) {
                            choices.add(choiceTable);
                        } else {
                            choices.set(i, choiceTable);
                        }
                    }

                    // An existing cached choice for this element is kept rather than replaced.
                    if (!choiceTable.containsKey(paramName)) {
                        choiceTable.put(paramName, new ConfigurationListChoice(_list, i, paramName));
                    }

                    // An element missing the choice gets a new item carrying this call's options.
                    Choice paramVal = (Choice) ConfigurationStore.getItem(_list.getElementArray(i).getChoiceList(), paramName);

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewChoice();
                        paramVal.setName(paramName);

                        for (String choice : choiceList) {
                            paramVal.addNewOption().setStringValue(choice);
                        }

                        save = true;
                    }
                }
                // The save runs inside the list lock here, unlike the other register methods.
                if (save) {
                    ConfigurationStore.saveParametersFile();
                }
            }
            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Registers an encrypted parameter with no default; returns true only on the first
     * registration for the name on this instance.
     */
    public boolean registerEncrypted(String paramName) {
        boolean result = false;

        logger.debugEntering(paramName);

        if (!params.containsKey(paramName)) {
            boolean save = false;
            ItemBase paramDef = null;

            synchronized (_list.monitor()) {
                // Definitions are matched by exact name, and the first match wins.
                for (ItemBase item : _list.getElementDef().getEncryptedList()) {
                    if (item.getName().equals(paramName)) {
                        paramDef = item;
                        break;
                    }
                }

                if (paramDef == null) {
                    paramDef = _list.getElementDef().addNewEncrypted();
                    paramDef.setName(paramName);
                    save = true;
                }

                params.put(paramName, paramDef);

                // Each element gets an empty encrypted item when it has none, then an "index.name"
                // key.
                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    StringListElement paramVal = null;

                    for (StringListElement item : _list.getElementArray(i).getEncryptedList()) {
                        if (item.getName().equals(paramName)) {
                            paramVal = item;
                            break;
                        }
                    }

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewEncrypted();
                        paramVal.setName(paramName);
                    }

                    params.put(i + "." + paramName, paramVal);
                }
            }

            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Registers with the full long range, so no stored value is ever outside the bounds.
     */
    public boolean registerLong(String paramName, long defVal) {
        logger.debugEntering(paramName, defVal);
        boolean result = registerLong(paramName, defVal, Long.MIN_VALUE, Long.MAX_VALUE);
        logger.debugLeaving(Boolean.valueOf(result));
        return result;
    }

    /**
     * Like registerBoolean, but also records the bounds and removes stored values that fall
     * outside them.
     */
    public boolean registerLong(String paramName, long defVal, long min, long max) {
        boolean result = false;

        logger.debugEntering(paramName, defVal, min, max);
        if (!params.containsKey(paramName)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                LongItem paramDef = (LongItem) ConfigurationStore.getItem(_list.getElementDef().getLongList(), paramName);

                if (paramDef == null) {
                    paramDef = _list.getElementDef().addNewLong();
                    paramDef.setName(paramName);
                    paramDef.setDefault(defVal);
                    save = true;
                } else if (paramDef.getDefault() != defVal) {
                    paramDef.setDefault(defVal);
                    save = true;
                }

                // updateLongValidation's result is ORed in, so a change to the stored bounds also
                // triggers a save.
                save |= ConfigurationStore.updateLongValidation(paramDef, min, max);

                params.put(paramName, paramDef);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    LongListElement paramVal =
                            (LongListElement) ConfigurationStore.getItem(_list.getElementArray(i).getLongList(), paramName);

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewLong();
                        paramVal.setName(paramName);
                    } else {
                        // Values outside [min, max] are unset with a warning so the element falls
                        // back to the default. Example: min 1, max 10 and stored 15 gives an unset
                        // item; 10 is kept because both ends are inclusive.
                        Long value = paramVal.getValue();
                        if (paramVal.isSetValue() && (value < min || value > max)) {
                            logger.warn("LOG_NON_VALID_LONG_VALUE_REMOVED", paramName, String.valueOf(value));
                            paramVal.unsetValue();
                            save = true;
                        }
                    }
                    params.put(i + "." + paramName, paramVal);
                }
            }

            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Registers one parameter per server, keyed "pName$server", each sharing defVal. Returns true
     * when servers has at least one entry, false for an empty collection.
     */
    public boolean registerMap(String pName, Collection<String> servers, String defVal) {
        boolean result = false;

        logger.debugEntering(pName);
        boolean save = false;
        for (String server : servers) {
            // Servers already registered are skipped, but still count towards a true result.
            String paramName = pName + "$" + server;

            if (!params.containsKey(paramName)) {
                synchronized (_list.monitor()) {
                    MapListElementDef paramDef = ConfigurationStore.getMapDefItem(_list.getElementDef().getMapList(), pName, server);

                    if (paramDef == null) {
                        paramDef = _list.getElementDef().addNewMap();
                        paramDef.setName(pName);
                        paramDef.setServer(server);
                        paramDef.setDefault(defVal);
                        save = true;
                    } else if (paramDef.getDefault() == null ? defVal != null : !paramDef.getDefault().equals(defVal)) {
                        paramDef.setDefault(defVal);
                        save = true;
                    }

                    params.put(paramName, paramDef);

                    // Each element gets a map item for this server when it lacks one, and an
                    // "index.pName$server" key.
                    for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                        MapListElement paramVal = ConfigurationStore.getMapItem(_list.getElementArray(i).getMapList(), pName, server);

                        if (paramVal == null) {
                            paramVal = _list.getElementArray(i).addNewMap();
                            paramVal.setName(pName);
                            paramVal.setServer(server);
                        }

                        params.put(i + "." + paramName, paramVal);
                    }
                }
            }

            // save is checked after each server and stays true once set.
            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Registers a secret parameter with no default; returns true only the first time for the name
     * on this instance.
     */
    public boolean registerSecret(String paramName) {
        boolean result = false;

        logger.debugEntering(paramName);

        if (!params.containsKey(paramName)) {
            boolean save = false;
            ItemBase paramDef = null;

            synchronized (_list.monitor()) {
                // Definitions are matched by exact name, and the first match wins.
                for (ItemBase item : _list.getElementDef().getSecretList()) {
                    if (item.getName().equals(paramName)) {
                        paramDef = item;
                        break;
                    }
                }

                if (paramDef == null) {
                    paramDef = _list.getElementDef().addNewSecret();
                    paramDef.setName(paramName);
                    save = true;
                }

                params.put(paramName, paramDef);

                // Each element gets an empty secret item when it has none, so every existing index
                // has a key afterwards.
                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    StringListElement paramVal = null;

                    for (StringListElement item : _list.getElementArray(i).getSecretList()) {
                        if (item.getName().equals(paramName)) {
                            paramVal = item;
                            break;
                        }
                    }

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewSecret();
                        paramVal.setName(paramName);
                    }

                    params.put(i + "." + paramName, paramVal);
                }
            }

            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Registers without a pattern, so no stored value is removed and no regexp check is updated.
     */
    public boolean registerString(String paramName, String defVal) {
        boolean result;

        logger.debugEntering(paramName, defVal);
        result = registerString(paramName, defVal, null);
        logger.debugLeaving(Boolean.valueOf(result));
        return result;
    }

    /**
     * Like registerBoolean for strings, with an optional pattern used both as stored validation
     * and to clear stored values that no longer fit.
     */
    public boolean registerString(String paramName, String defVal, String pattern) {
        boolean result = false;

        logger.debugEntering(paramName, defVal);
        if (!params.containsKey(paramName)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                StringItem paramDef = (StringItem) ConfigurationStore.getItem(_list.getElementDef().getStringList(), paramName);

                if (paramDef == null) {
                    paramDef = _list.getElementDef().addNewString();
                    paramDef.setName(paramName);
                    paramDef.setDefault(defVal);
                    save = true;
                } else if (paramDef.getDefault() == null ? defVal != null : !paramDef.getDefault().equals(defVal)) {
                    paramDef.setDefault(defVal);
                    save = true;
                }

                // updateStringValidation's result is ORed in, so a change to the stored pattern
                // also triggers a save.
                save |= ConfigurationStore.updateStringValidation(paramDef, pattern);

                params.put(paramName, paramDef);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    StringListElement paramVal =
                            (StringListElement) ConfigurationStore.getItem(_list.getElementArray(i).getStringList(), paramName);

                    if (paramVal == null) {
                        paramVal = _list.getElementArray(i).addNewString();
                        paramVal.setName(paramName);
                    } else if (paramVal.isSetValue() && pattern != null) {
                        if (!paramVal.getValue().matches(pattern)) {
                            logger.warn("LOG_NON_VALID_STRING_VALUE_REMOVED", paramName, paramVal.getValue());
                            paramVal.unsetValue();
                            save = true;
                        }
                    }
                    params.put(i + "." + paramName, paramVal);
                }
            }

            if (save) {
                ConfigurationStore.saveParametersFile();
            }

            result = true;
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Removes the definition for pName on server, the matching map item in each element, and all
     * their index keys, under the list lock.
     */
    public void removeMapString(String pName, String server) {
        String name = pName + "$" + server;
        synchronized (_list.monitor()) {
            ListElementDef paramDef = _list.getElementDef();
            java.util.List<MapListElementDef> mapList = paramDef.getMapList();
            // Only the first definition that matches both name and server is removed.
            for (int i = 0; i < mapList.size(); i++) {
                MapListElementDef mapDef = mapList.get(i);
                if (mapDef.getName().equals(pName) && mapDef.getServer().equals(server)) {
                    paramDef.removeMap(i);
                    break;
                }
            }

            params.remove(name);

            // This local list shadows the field; the XML list node is still reached as this._list.
            java.util.List<ListElement> _list = this._list.getElementList();

            for (int i = 0; i < _list.size(); i++) {
                ListElement listElement = _list.get(i);

                java.util.List<MapListElement> elementMapList = listElement.getMapList();

                // In each element only the first matching map item is removed.
                for (int j = 0; j < elementMapList.size(); j++) {
                    MapListElement listElementDef = elementMapList.get(j);

                    if (listElementDef.getName().equals(pName) && listElementDef.getServer().equals(server)) {
                        listElement.removeMap(j);
                        break;
                    }
                }

                // The key is removed for each element position whether or not an item was found
                // there.
                params.remove(i + "." + name);
            }
        }
    }

    /**
     * Requires a registered name, else NOT_FOUND. With an item key for index it writes into that
     * item; otherwise index up to length() creates an item, and index equal to length() appends a
     * new element.
     */
    public ConfigurationStore.SetResult setBoolean(int index, String paramName, boolean value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        logger.debugEntering(index, paramName, value);
        if (params.containsKey(paramName)) {
            synchronized (_list.monitor()) {
                if (params.containsKey(index + "." + paramName)) {
                    BooleanListElement paramVal = (BooleanListElement) params.get(index + "." + paramName);
                    paramVal.setValue(value);

                    result = ConfigurationStore.SetResult.SUCCEEDED;
                } else {
                    // Example: with 3 elements, index 3 appends a fourth element and index 4
                    // returns NOT_FOUND. Other registered names have no key for an appended
                    // element, so their getters return the definition default until set.
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        BooleanListElement paramVal = le.addNewBoolean();

                        paramVal.setName(paramName);
                        paramVal.setValue(value);
                        params.put(index + "." + paramName, paramVal);

                        result = ConfigurationStore.SetResult.SUCCEEDED;
                    }
                }
            }

            // The file is saved only on success, after the list lock is released.
            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }

        logger.debugLeaving(result);
        return result;
    }

    /**
     * Same find-or-create rules as setBoolean; the value is stored after passing through enc, so
     * getEncrypted returns it and getEncryptedText returns the stored form.
     */
    public ConfigurationStore.SetResult setEncrypted(int index, String paramName, String value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        // The log gets a placeholder instead of the value.
        logger.debugEntering(index, paramName, "xxxx");
        if (params.containsKey(paramName)) {
            synchronized (_list.monitor()) {
                StringListElement paramVal = null;
                if (params.containsKey(index + "." + paramName)) {
                    paramVal = (StringListElement) params.get(index + "." + paramName);
                } else {
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        paramVal = le.addNewEncrypted();
                        paramVal.setName(paramName);
                        params.put(index + "." + paramName, paramVal);
                    }
                }

                // paramVal stays null only when index is past length(), which leaves NOT_FOUND.
                if (paramVal != null) {
                    paramVal.setValue(enc(value));
                    result = ConfigurationStore.SetResult.SUCCEEDED;
                }
            }

            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Same find-or-create rules as setBoolean, followed by a bounds check against the registered
     * definition.
     */
    public ConfigurationStore.SetResult setLong(int index, String paramName, long value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        logger.debugEntering(index, paramName, value);
        if (params.containsKey(paramName)) {
            synchronized (_list.monitor()) {
                LongListElement paramVal = null;
                if (params.containsKey(index + "." + paramName)) {
                    paramVal = (LongListElement) params.get(index + "." + paramName);
                } else {
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        paramVal = le.addNewLong();
                        paramVal.setName(paramName);

                        params.put(index + "." + paramName, paramVal);
                    }
                }

                if (paramVal != null) {
                    // Only bounds that are set are checked, both inclusive. Example: min 1, max 10
                    // gives VALIDATION_FAILED for 0 and 11; with no max set, any value of at least
                    // 1 is accepted.
                    LongListElementDef def = (LongListElementDef) params.get(paramName);
                    if (def.isSetMin() && value < def.getMin()
                            || def.isSetMax() && value > def.getMax()) {
                        result = ConfigurationStore.SetResult.VALIDATION_FAILED;
                    } else {
                        paramVal.setValue(value);

                        result = ConfigurationStore.SetResult.SUCCEEDED;
                    }
                }
            }

            // Only a SUCCEEDED result is saved; VALIDATION_FAILED and NOT_FOUND are not.
            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Same find-or-create rules as setBoolean, keyed "index.pName$server", with the server's
     * definition supplying the optional pattern.
     */
    public ConfigurationStore.SetResult setMapString(int index, String pName, String server, String value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        logger.debugEntering(index, pName, value);
        String name = pName + "$" + server;
        // The server must have been passed to registerMap for this name, else NOT_FOUND.
        if (params.containsKey(name)) {
            synchronized (_list.monitor()) {
                MapListElement paramVal = null;
                String key = index + "." + name;
                if (params.containsKey(key)) {
                    paramVal = (MapListElement) params.get(key);
                } else {
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        paramVal = le.addNewMap();
                        paramVal.setName(pName);
                        paramVal.setServer(server);

                        params.put(key, paramVal);
                    }
                }

                if (paramVal != null) {
                    MapListElementDef def = (MapListElementDef) params.get(name);
                    // When a regexp is set the whole value must match it; otherwise any value is
                    // stored.
                    if (def.isSetRegexp() && !value.matches(def.getRegexp())) {
                        result = ConfigurationStore.SetResult.VALIDATION_FAILED;
                    } else {
                        paramVal.setValue(value);

                        result = ConfigurationStore.SetResult.SUCCEEDED;
                    }
                }
            }

            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Same find-or-create rules as setBoolean; the secret is stored exactly as given, unlike
     * setEncrypted.
     */
    public ConfigurationStore.SetResult setSecret(int index, String paramName, String value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        // The log gets a placeholder instead of the secret.
        logger.debugEntering(index, paramName, "xxxx");
        if (params.containsKey(paramName)) {
            synchronized (_list.monitor()) {
                StringListElement paramVal = null;
                if (params.containsKey(index + "." + paramName)) {
                    paramVal = (StringListElement) params.get(index + "." + paramName);
                } else {
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        paramVal = le.addNewSecret();
                        paramVal.setName(paramName);

                        params.put(index + "." + paramName, paramVal);
                    }
                }

                if (paramVal != null) {
                    paramVal.setValue(value);
                    result = ConfigurationStore.SetResult.SUCCEEDED;
                }
            }

            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Same find-or-create rules as setBoolean, then the definition's regexp check. Example: regexp
     * "[a-z]+" accepts "abc" and returns VALIDATION_FAILED for "abc1".
     */
    public ConfigurationStore.SetResult setString(int index, String paramName, String value) {
        ConfigurationStore.SetResult result = ConfigurationStore.SetResult.NOT_FOUND;

        logger.debugEntering(index, paramName, value);
        if (params.containsKey(paramName)) {
            synchronized (_list.monitor()) {
                StringListElement paramVal = null;
                if (params.containsKey(index + "." + paramName)) {
                    paramVal = (StringListElement) params.get(index + "." + paramName);
                } else {
                    if (index <= _list.sizeOfElementArray()) {
                        ListElement le;

                        if (index == _list.sizeOfElementArray()) {
                            le = _list.addNewElement();
                        } else {
                            le = _list.getElementArray(index);
                        }

                        paramVal = le.addNewString();
                        paramVal.setName(paramName);

                        params.put(index + "." + paramName, paramVal);
                    }
                }

                if (paramVal != null) {
                    // The definition is read from the bare-name key, which registration always
                    // fills before this point.
                    StringListElementDef def = (StringListElementDef) params.get(paramName);
                    if (def.isSetRegexp() && !value.matches(def.getRegexp())) {
                        result = ConfigurationStore.SetResult.VALIDATION_FAILED;
                    } else {
                        paramVal.setValue(value);

                        result = ConfigurationStore.SetResult.SUCCEEDED;
                    }
                }
            }

            if (result == ConfigurationStore.SetResult.SUCCEEDED) {
                ConfigurationStore.saveParametersFile();
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Marks the item read-only.
     */
    public void setStringReadOnly(int index, String paramName) {
        setStringReadOnly(index, paramName, true);
    }

    /**
     * Works only on items already indexed for this element; with no key for index and name nothing
     * happens, and the flag is not saved here.
     */
    public void setStringReadOnly(int index, String paramName, boolean value) {
        StringListElement paramVal = (StringListElement) params.get(index + "." + paramName);
        if (paramVal != null) {
            paramVal.setReadonly(value);
        }
    }
}
