/*
 * Maps one named list in an XML configuration group onto typed per-element settings: booleans,
 * longs, strings, encrypted strings, lookups, choices and per-server map strings. Register methods
 * define an item on the list's element definition and give each existing element a matching child
 * node. They cache the definition under the item name and each child under "index.name" in params;
 * map items use "name$server" in place of the name. Getters read through that cache and setters
 * write through it, adding a child or a whole element when the index equals the current length,
 * then persisting via ConfigurationStore.save. A name must be registered before its values can be
 * set, because the setters check params, or baseChoices for choices. Deleting elements renumbers
 * the params, encrypted and choices entries so that keys stay aligned with element positions.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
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
import com.dalrevel.xmlconfig.Lookup;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;
import com.dalrevel.xmlconfig.StringListElement;
import com.dalrevel.xmlconfig.StringListElementDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Represents and manipulates a configuration list.
 */
public class ConfigurationListImpl extends ConfigBase implements
        ConfigurationList {
    /**
     * Used by registerLong and registerString to report stored values that fail the newly
     * registered validation and are therefore unset.
     */
    private static final PINsafeLogger logger = PINsafeLogger
            .getLogger(ConfigurationListImpl.class);
    /**
     * XML list node behind this object, assigned only in the constructor; its monitor guards
     * structural changes to the list and its elements in most methods.
     */
    private List _list;
    /**
     * List-level choices keyed by item name and created lazily by getBaseChoice; getChoice only
     * creates a per-element choice for names already present here.
     */
    private final Map<String, ConfigurationChoice> baseChoices;
    /**
     * Per-element choice tables, where position i holds the choices of element i; tables are
     * appended on demand and removed together with their elements so that positions keep matching.
     */
    private final ArrayList<Hashtable<String, ConfigurationChoice>> choices;
    /**
     * Cache of XML nodes: the definition sits under the plain item name and each element's node
     * under "index.name", for example "0.timeout". The presence of the plain name is what marks an
     * item as registered, and every getter and setter checks it.
     */
    private final Map<String, ItemBase> params;
    /**
     * Values of encrypted items keyed "index.name": setEncrypted stores the value it was given,
     * and getEncrypted stores the result of dec, so repeated reads do not call dec again.
     */
    private final Map<String, String> encrypted;
    /**
     * Sequence counter for setOrder; every setOrder call advances it, so the order in which items
     * are registered on this instance decides their stored order values.
     */
    private int lastIndex = 0;

    /**
     * Finds the list with this name in the group or creates it with an empty element definition
     * and the given order; for an existing list only a differing order is corrected. The lookup
     * and creation run under the group's monitor, and the save runs after it is released, only
     * when something changed. The caches start empty, so the register methods must run before any
     * value can be read or set.
     */
    public ConfigurationListImpl(Group group, String name, int order) {
        boolean save = false;
        synchronized (group.monitor()) {
            this._list = ConfigurationStore.getItem(group
                    .getListList(), name);
            if (this._list == null) {
                this._list = group.addNewList();
                this._list.setName(name);
                this._list.addNewElementDef();
                this._list.setOrder(order);
                save = true;
            } else {
                if (_list.getOrder() != order) {
                    _list.setOrder(order);
                    save = true;
                }
            }
        }
        if (save) {
            ConfigurationStore.save();
        }
        this.params = new Hashtable<String, ItemBase>();
        this.choices = new ArrayList<Hashtable<String, ConfigurationChoice>>();
        this.baseChoices = new Hashtable<String, ConfigurationChoice>();
        this.encrypted = new Hashtable<String, String>();
    }

    /**
     * Copies the list-level options of name into the per-element choice at index when that choice
     * has no options yet, passing false as the second argument; a negative index does nothing.
     */
    public void checkOptions(int index, String name) {
        if (index >= 0) {
            ConfigurationChoice choice = getChoice(index, name);
            if (choice.getOptions().size() == 0) {
                choice.registerOptions(getBaseChoice(name).getOptionList(),
                        false);
            }
        }
    }

    /**
     * Removes the element at index and every element after it. Example: with 5 elements and index
     * 2, the keys for positions 2, 3 and 4 are dropped and removeElement(2) runs three times. When
     * index is at or beyond the length nothing is removed, NOT_FOUND is returned and no save
     * happens.
     */
    public ConfigurationSetResult deleteAllElementsFromIndex(int index) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        synchronized (_list.monitor()) {
            // Reset the boolean and string values of every element being removed
            for (int indexArray = index; indexArray < _list.sizeOfElementArray(); indexArray++) {
                ListElement listElement = _list.getElementArray(indexArray);
                for (int i = 0; i < listElement.sizeOfBooleanArray(); i++) {
                    listElement.getBooleanArray(i).setValue(false);
                }
                for (int i = 0; i < listElement.sizeOfStringArray(); i++) {
                    listElement.getStringArray(i).setValue("");
                }
            }

            // The keys are dropped before any element is removed, because the loop bound and the
            // key prefixes come from the current positions, and the removals below shift them.
            for (int indexArray = index; indexArray < _list.sizeOfElementArray(); indexArray++) {
                ListElement listElement = _list.getElementArray(indexArray);
                for (int i = 0; i < listElement.sizeOfBooleanArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getBooleanArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfLongArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getLongArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfStringArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getStringArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfSecretArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getSecretArray(i).getName());
                }
                // Encrypted items also have a cached value, which must go too, or a later element
                // at this position could read it.
                for (int i = 0; i < listElement.sizeOfEncryptedArray(); i++) {
                    String paramName = indexArray + "."
                            + listElement.getEncryptedArray(i).getName();
                    params.remove(paramName);
                    encrypted.remove(paramName);
                }
                for (int i = 0; i < listElement.sizeOfChoiceArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getChoiceArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfLookupArray(); i++) {
                    params.remove(indexArray + "."
                            + listElement.getLookupArray(i).getName());
                }
                // Map children are keyed by name, "$" and server, matching the keys
                // registerMapItem writes.
                for (int i = 0; i < listElement.sizeOfMapArray(); i++) {
                    MapListElement mapArray = listElement.getMapArray(i);
                    params.remove(indexArray + "."
                            + mapArray.getName() + "$" + mapArray.getServer());
                }
            }

            // Removal always happens at the same position, since each removal moves the next
            // element into it; result becomes SUCCEEDED as soon as one element is removed.
            while (_list.sizeOfElementArray() > index) {
                _list.removeElement(index);

                // The choice list can be shorter than the element list because tables are created
                // on demand, so it is trimmed only when it reaches this position.
                if (choices.size() > index) {
                    choices.remove(index);
                }
                result = ConfigurationSetResult.SUCCEEDED;
            }
        }
        if (result == ConfigurationSetResult.SUCCEEDED) {
            ConfigurationStore.save();
        }
        return result;
    }

    /**
     * Removes one element and renumbers the cache keys of each later element one step down, so
     * that "index.name" keeps pointing at the element now at that position. Example: with 3
     * elements, deleting 0 removes the "0." keys, moves the "1." keys to "0." and the "2." keys to
     * "1.". An index at or beyond the length returns NOT_FOUND without saving.
     */
    public ConfigurationSetResult deleteElement(int index) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        synchronized (_list.monitor()) {
            if (index < this._list.sizeOfElementArray()) {
                ListElement listElement = this._list.getElementArray(index);
                for (int i = 0; i < listElement.sizeOfBooleanArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getBooleanArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfLongArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getLongArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfStringArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getStringArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfSecretArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getSecretArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfEncryptedArray(); i++) {
                    String paramName = index + "."
                            + listElement.getEncryptedArray(i).getName();
                    this.params.remove(paramName);
                    this.encrypted.remove(paramName);
                }
                for (int i = 0; i < listElement.sizeOfChoiceArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getChoiceArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfLookupArray(); i++) {
                    this.params.remove(index + "."
                            + listElement.getLookupArray(i).getName());
                }
                for (int i = 0; i < listElement.sizeOfMapArray(); i++) {
                    MapListElement mapArray = listElement.getMapArray(i);
                    this.params.remove(index + "."
                            + mapArray.getName() + "$" + mapArray.getServer());
                }
                // Renumbering runs in ascending order, so each move writes into a key slot emptied
                // either by the removal above or by the previous iteration's move.
                for (int i = index + 1; i < this._list.sizeOfElementArray(); i++) {
                    listElement = this._list.getElementArray(i);
                    for (int j = 0; j < listElement.sizeOfBooleanArray(); j++) {
                        String itemName = listElement.getBooleanArray(j)
                                .getName();
                        moveUpItem(itemName, i, j);
                    }
                    for (int j = 0; j < listElement.sizeOfLongArray(); j++) {
                        String itemName = listElement.getLongArray(j).getName();
                        moveUpItem(itemName, i, j);
                    }
                    for (int j = 0; j < listElement.sizeOfStringArray(); j++) {
                        String itemName = listElement.getStringArray(j)
                                .getName();
                        moveUpItem(itemName, i, j);
                    }
                    for (int j = 0; j < listElement.sizeOfSecretArray(); j++) {
                        String itemName = listElement.getSecretArray(j)
                                .getName();
                        moveUpItem(itemName, i, j);
                    }
                    // The cached value of an encrypted item moves with its node; when there is
                    // none under the old key, the new key is cleared so that no value from the
                    // deleted element survives.
                    for (int j = 0; j < listElement.sizeOfEncryptedArray(); j++) {
                        String itemName = listElement.getEncryptedArray(j)
                                .getName();
                        String oldIndex = i + "." + itemName;
                        String newIndex = (i - 1) + "." + itemName;
                        moveUpItem(itemName, i, j);
                        String encItem = encrypted.get(oldIndex);
                        encrypted.remove(oldIndex);
                        putValueOrRemoveIfNull(newIndex, encItem,
                                (Hashtable<String, String>) encrypted);
                    }
                    for (int j = 0; j < listElement.sizeOfLookupArray(); j++) {
                        String itemName = listElement.getLookupArray(j)
                                .getName();
                        moveUpItem(itemName, i, j);
                    }
                    // Map children are moved under their "name$server" key, the same form used
                    // when they were registered.
                    for (int j = 0; j < listElement.sizeOfMapArray(); j++) {
                        MapListElement mapArray = listElement.getMapArray(j);
                        String itemName = mapArray.getName() + "$"
                                + mapArray.getServer();
                        moveUpItem(itemName, i, j);
                    }
                }

                // The XML element is removed only after renumbering, because the loop above reads
                // the later elements at their old positions.
                this._list.removeElement(index);

                // ArrayList.remove shifts the later choice tables down one position, in step with
                // the elements.
                if (choices.size() > index) {
                    choices.remove(index);
                }
                result = ConfigurationSetResult.SUCCEEDED;
            }
        }
        if (result == ConfigurationSetResult.SUCCEEDED) {
            ConfigurationStore.save();
        }
        return result;
    }

    /**
     * Creates and caches the list-level choice for name on first use; like getChoice and
     * getSelectedChoice, it is synchronized on this object, so two callers cannot create it twice.
     */
    public synchronized ConfigurationChoice getBaseChoice(String name) {
        ConfigurationChoice choice;
        if (baseChoices.containsKey(name)) {
            choice = baseChoices.get(name);
        } else {
            choice = new ConfigurationListDefChoice(_list, name);
            baseChoices.put(name, choice);
        }
        return choice;
    }

    /**
     * Returns the element's value when one is set, otherwise the default of the definition cached
     * under the plain name. When the name is registered but no child is cached for this index, the
     * definition's default is returned; an unregistered name gives null. Example: registered with
     * default true and element 0 never set, the result is true.
     */
    public Boolean getBoolean(int index, String name) {
        Boolean value = null;
        if (params.containsKey(index + "." + name)) {
            BooleanListElement boolElement = (BooleanListElement) params
                    .get(index + "." + name);
            synchronized (boolElement.monitor()) {
                if (boolElement.isSetValue()) {
                    value = boolElement.getValue();
                } else {
                    value = ((BooleanItem) params.get(name)).getDefault();
                }
            }
        } else if (params.containsKey(name)) {
            BooleanListElementDef boolDef = (BooleanListElementDef) params
                    .get(name);
            synchronized (boolDef.monitor()) {
                value = boolDef.getDefault();
            }
        }
        return value;
    }

    /**
     * Same as the three-argument form with addNew true, so the choice tables may grow up to index.
     */
    public synchronized ConfigurationChoice getChoice(int index, String name) {
        return getChoice(index, name, true);
    }

    /**
     * With addNew false, an index beyond the choice tables returns null without growing them. The
     * result is also null when name has no list-level choice, that is, when neither registerChoice
     * nor getBaseChoice has run for it.
     */
    public synchronized ConfigurationChoice getChoice(int index, String name,
            boolean addNew) {
        ConfigurationChoice choice = null;
        if (choices.size() <= index) {
            if (!addNew) {
                return null;
            }
            // Tables are appended up to index, so elements added after registerChoice get one too.
            while (choices.size() <= index) {
                choices.add(new Hashtable<String, ConfigurationChoice>());
            }
        } else if (choices.get(index) == null) {
            // A null slot is replaced by an empty table, so the lookup below never reads a null
            // table.
            choices.set(index, new Hashtable<String, ConfigurationChoice>());
        }
        Hashtable<String, ConfigurationChoice> choiceTable = choices.get(index);
        if (choiceTable.containsKey(name)) {
            choice = choiceTable.get(name);
        } else if (baseChoices.containsKey(name)) {
            choice = new ConfigurationListChoice(this._list, index, name);
            choiceTable.put(name, choice);
        }
        return choice;
    }

    /**
     * Returns the live table for index, so changes made to it affect this object; for an index
     * beyond the tables it returns a new empty table that is not stored.
     */
    public Map<String, ConfigurationChoice> getChoicesByIndex(int index) {
        if (choices.size() > index) {
            return choices.get(index);
        }
        return new Hashtable<String, ConfigurationChoice>();
    }

    /**
     * Reads in this order: the cached value; then the stored text passed through dec, whose result
     * is cached; then "" when the child has no value or only the definition is registered. An
     * unregistered name gives null.
     */
    public String getEncrypted(int index, String name) {
        String value = null;
        String paramKey = index + "." + name;
        if (params.containsKey(paramKey)) {
            if (encrypted.containsKey(paramKey)) {
                value = encrypted.get(paramKey);
            } else {
                StringListElement encryptedElement = (StringListElement) params
                        .get(paramKey);
                synchronized (encryptedElement) {
                    if (encryptedElement.isSetValue()) {
                        value = dec(encryptedElement.getValue());
                        encrypted.put(paramKey, value);
                    } else {
                        value = "";
                    }
                }
            }
        } else if (params.containsKey(name)) {
            value = "";
        }
        return value;
    }

    /**
     * Returns the text exactly as stored in the element, without dec and without reading or
     * filling the cache; the empty and null cases follow getEncrypted.
     */
    public String getEncryptedText(int index, String name) {
        String value = null;
        if (params.containsKey(index + "." + name)) {
            StringListElement encryptedElement = (StringListElement) params
                    .get(index + "." + name);
            synchronized (encryptedElement) {
                if (encryptedElement.isSetValue()) {
                    value = encryptedElement.getValue();
                } else {
                    value = "";
                }
            }
        } else if (params.containsKey(name)) {
            value = "";
        }
        return value;
    }

    /**
     * Uses the same fallback chain as getBoolean: the element's value, then the definition's
     * default, then null for an unregistered name.
     */
    public Long getLong(int index, String name) {
        Long value = null;
        if (params.containsKey(index + "." + name)) {
            LongListElement longElement = (LongListElement) params.get(index
                    + "." + name);
            synchronized (longElement.monitor()) {
                if (longElement.isSetValue()) {
                    value = longElement.getValue();
                } else {
                    value = ((LongItem) params.get(name)).getDefault();
                }
            }
        } else if (params.containsKey(name)) {
            LongListElementDef longDef = (LongListElementDef) params.get(name);
            synchronized (longDef.monitor()) {
                value = longDef.getDefault();
            }
        }
        return value;
    }

    /**
     * Lookup items have no default here: an unset child or a registered name without a child both
     * give "".
     */
    public String getLookup(int index, String name) {
        String value = null;
        if (params.containsKey(index + "." + name)) {
            Lookup lookupItem = (Lookup) params.get(index + "." + name);
            synchronized (lookupItem) {
                if (lookupItem.isSetValue()) {
                    value = lookupItem.getValue();
                } else {
                    value = "";
                }
            }
        } else if (params.containsKey(name)) {
            value = "";
        }
        return value;
    }

    /**
     * Moves the cached node from "i.itemName" to "(i-1).itemName"; when no node is cached under
     * the source key, the target key is cleared instead.
     */
    private void moveUpItem(String itemName, int i, int j) {
        ItemBase item = params.get(i + "." + itemName);
        params.remove(i + "." + itemName);
        putValueOrRemoveIfNull((i - 1) + "." + itemName, item,
                (Hashtable<String, ItemBase>) params);
    }

    /**
     * A null value becomes a removal because Hashtable.put throws NullPointerException on a null
     * value.
     */
    private <T> void putValueOrRemoveIfNull(String key, T value,
            Hashtable<String, T> hashTable) {
        if (value == null) {
            hashTable.remove(key);
        } else {
            hashTable.put(key, value);
        }
    }

    /**
     * The definition is keyed "name$server" and the element node "index.name$server". Example:
     * index 1, name "port" and server "srvA" give "port$srvA" and "1.port$srvA". An unset value
     * falls back to the definition's default, and an unregistered name and server pair gives null.
     */
    public String getMapString(int index, String name, String server) {
        String value = null;
        String key = name + "$" + server;
        String key2 = index + "." + key;
        if (params.containsKey(key2)) {
            MapListElement stringElement = (MapListElement) params.get(key2);
            synchronized (stringElement) {
                if (stringElement.isSetValue()) {
                    value = stringElement.getValue();
                } else {
                    value = ((StringItem) params.get(key)).getDefault();
                }
            }
        } else if (params.containsKey(key)) {
            MapListElementDef stringDef = (MapListElementDef) params.get(key);
            synchronized (stringDef) {
                value = stringDef.getDefault();
            }
        }
        return value;
    }

    /**
     * Always returns null, so the comparison in setNameItem never matches a non-null name.
     */
    public String getNameItem() {
        return null;
    }

    public int getOrder() {
        return _list.getOrder();
    }

    /**
     * Returns the live cache rather than a copy, so any change by a caller alters what the getters
     * and setters of this object see.
     */
    public Map<String, ItemBase> getParams() {
        return params;
    }

    /**
     * Passes addNew false so that reading never grows the choice tables; a missing choice, a null
     * value or the value "-" all give "".
     */
    public synchronized String getSelectedChoice(int index, String name) {
        ConfigurationChoice choice = getChoice(index, name, false);
        if (choice == null) {
            return "";
        }
        String selected = choice.getValue();
        return selected == null || selected.equals("-") ? "" : selected;
    }

    /**
     * Uses the same fallback chain as getBoolean: the element's value, then the definition's
     * default, then null for an unregistered name.
     */
    public String getString(int index, String name) {
        String value = null;
        if (params.containsKey(index + "." + name)) {
            StringListElement stringElement = (StringListElement) params
                    .get(index + "." + name);
            synchronized (stringElement) {
                if (stringElement.isSetValue()) {
                    value = stringElement.getValue();
                } else {
                    value = ((StringItem) params.get(name)).getDefault();
                }
            }
        } else if (params.containsKey(name)) {
            StringListElementDef stringDef = (StringListElementDef) params
                    .get(name);
            synchronized (stringDef) {
                value = stringDef.getDefault();
            }
        }
        return value;
    }

    /**
     * A null result from getString stays null instead of failing on trim.
     */
    public String getTrimmedString(int index, String name) {
        String s = getString(index, name);
        return s != null ? s.trim() : null;
    }

    /**
     * Out-of-range indexes and a null list give false rather than an exception.
     */
    public boolean isExpanded(int index) {
        if (_list != null && index >= 0 && index < this.length()) {
            ListElement elem = _list.getElementArray(index);
            return elem.getExpanded();
        }

        return false;
    }

    /**
     * String children count as set only when a value is present, and other item types unless they
     * are nil; the result is false when no node is cached under "index.name", including for
     * unregistered names.
     */
    public boolean isValueSet(int index, String name) {
        ItemBase item = params.get(index + "." + name);
        if (item == null) {
            return false;
        }
        if (item instanceof StringListElement) {
            return ((StringListElement) item).isSetValue();
        }
        return !item.isNil();
    }

    /**
     * The size is read under the list monitor, the same monitor that guards adding and removing
     * elements elsewhere in this class.
     */
    public int length() {
        int result;
        synchronized (_list.monitor()) {
            result = _list.sizeOfElementArray();
        }
        return result;
    }

    /**
     * Registers a boolean that is not hidden.
     */
    public boolean registerBoolean(String name, boolean defaultValue) {
        return registerBoolean(name, defaultValue, false);
    }

    /**
     * Returns false without doing anything when name is already registered on this instance.
     * Otherwise it finds or creates the definition, brings its default and order up to date,
     * caches it, and gives each existing element a boolean child cached under "i.name". The save
     * runs after the monitor is released, only when the definition was created or changed.
     */
    public boolean registerBoolean(String name, boolean defaultValue,
            boolean hidden) {
        boolean result = false;
        if (!params.containsKey(name)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                BooleanItem boolItem = (BooleanItem) ConfigurationStore.getItem(
                        _list.getElementDef().getBooleanList(), name);
                if (boolItem == null) {
                    boolItem = _list.getElementDef().addNewBoolean();
                    boolItem.setName(name);
                    boolItem.setDefault(defaultValue);
                    // The hidden flag is only ever set to true here, so registering again with
                    // hidden false does not clear it on an existing definition.
                    if (hidden) {
                        boolItem.setHidden(hidden);
                    }
                    setOrder(boolItem);
                    save = true;
                } else {
                    // A differing default overwrites the stored one, so the value passed in wins
                    // over what the store held.
                    if (boolItem.getDefault() != defaultValue) {
                        boolItem.setDefault(defaultValue);
                        save = true;
                    }
                    if (setOrder(boolItem)) {
                        save = true;
                    }
                }
                params.put(name, boolItem);
                // Existing elements get a child so that each current position has a cached node;
                // elements added later get theirs from setBoolean.
                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    BooleanListElement boolElement = ConfigurationStore
                            .getItem(_list.getElementArray(i)
                                    .getBooleanList(), name);
                    if (boolElement == null) {
                        boolElement = _list.getElementArray(i).addNewBoolean();
                        boolElement.setName(name);
                        if (hidden) {
                            boolElement.setHidden(hidden);
                        }
                    }
                    ((Map) params).put(i + "." + name, boolElement);
                }
            }
            if (save) {
                ConfigurationStore.save();
            }
            result = true;
        }
        return result;
    }

    /**
     * Always returns true; only the first call for a name on this instance does any work, tracked
     * by baseChoices rather than params. It holds the list monitor and then takes this object's
     * monitor through getBaseChoice.
     */
    public boolean registerChoice(String name, String[] options) {
        boolean result = false;
        synchronized (this._list.monitor()) {
            if (!baseChoices.containsKey(name)) {
                boolean save = false;
                Choice choice = ConfigurationStore.getItem(
                        _list.getElementDef().getChoiceList(), name);
                if (choice == null) {
                    choice = _list.getElementDef().addNewChoice();
                    choice.setName(name);
                    // The options are written to the definition only when it is created; an
                    // existing definition keeps its stored options, while the list-level choice
                    // receives the passed options through registerOptions.
                    for (String s : options) {
                        Choice.Option option = choice.addNewOption();
                        option.setStringValue(s);
                    }
                    setOrder(choice);
                    save = true;
                } else {
                    if (setOrder(choice)) {
                        save = true;
                    }
                }

                ConfigurationChoice baseChoice = getBaseChoice(name);
                baseChoice.registerOptions(options);

                // Brings the choice tables up to the element count, replacing null slots, so each
                // existing element has a per-element choice; getChoice pads further for elements
                // added later.
                for (int i = 0; i < this._list.sizeOfElementArray(); i++) {
                    Hashtable<String, ConfigurationChoice> choiceTable;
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

                    if (!choiceTable.containsKey(name)) {
                        ConfigurationChoice cChoice = new ConfigurationListChoice(_list, i, name);
                        choiceTable.put(name, cChoice);
                    }

                    // A per-element XML choice is created with the passed options only when the
                    // element has none by this name; an existing one is left as it is.
                    Choice lChoice = ConfigurationStore
                            .getItem(_list.getElementArray(i).getChoiceList(), name);
                    if (lChoice == null) {
                        lChoice = this._list.getElementArray(i).addNewChoice();
                        lChoice.setName(name);
                        for (String s : options) {
                            Choice.Option option = lChoice.addNewOption();
                            option.setStringValue(s);
                        }
                        save = true;
                    }
                }

                if (save) {
                    ConfigurationStore.save();
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Follows the pattern of registerBoolean, but finds the definition and the element children by
     * scanning for a matching name, and takes no default value.
     */
    public boolean registerEncrypted(String name) {
        boolean result = false;
        if (!params.containsKey(name)) {
            boolean save = false;
            ItemBase encryptedItem = null;
            synchronized (this._list.monitor()) {
                java.util.List<ItemBase> encryptedArray = this._list
                        .getElementDef().getEncryptedList();
                for (ItemBase item : encryptedArray) {
                    if (item.getName().equals(name)) {
                        encryptedItem = item;
                        break;
                    }
                }
                if (encryptedItem == null) {
                    encryptedItem = _list.getElementDef().addNewEncrypted();
                    encryptedItem.setName(name);
                    setOrder(encryptedItem);
                    save = true;
                } else {
                    if (setOrder(encryptedItem)) {
                        save = true;
                    }
                }
                // The definition is cached before the element loop so that the getters and setters
                // see the name as registered.
                params.put(name, encryptedItem);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    StringListElement encryptedElement = null;
                    java.util.List<StringListElement> encryptedElementArray = _list
                            .getElementArray(i).getEncryptedList();
                    for (StringListElement elem : encryptedElementArray) {
                        if (elem.getName().equals(name)) {
                            encryptedElement = elem;
                            break;
                        }
                    }
                    if (encryptedElement == null) {
                        encryptedElement = _list.getElementArray(i)
                                .addNewEncrypted();
                        encryptedElement.setName(name);
                    }
                    ((Map) params).put(i + "." + name, encryptedElement);
                }
            }
            if (save) {
                ConfigurationStore.save();
            }
            result = true;
        }
        return result;
    }

    /**
     * Passes the extreme long values as bounds, so the range check on stored values in the other
     * overload never unsets a value.
     */
    public boolean registerLong(String name, long defaultValue) {
        return registerLong(name, defaultValue, Long.MIN_VALUE,
                Long.MAX_VALUE);
    }

    /**
     * Returns false without doing anything when name is already registered. Otherwise it syncs the
     * definition's default and order, updates its validation, and gives each element a long child,
     * unsetting stored values outside the range from min to max.
     */
    public boolean registerLong(String name, long defaultValue, long min,
            long max) {
        boolean result = false;
        if (!params.containsKey(name)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                LongItem longItem = null;
                longItem = (LongItem) ConfigurationStore.getItem(_list
                        .getElementDef().getLongList(), name);
                if (longItem == null) {
                    longItem = _list.getElementDef().addNewLong();
                    longItem.setName(name);
                    longItem.setDefault(defaultValue);
                    setOrder(longItem);
                    save = true;
                } else {
                    if (longItem.getDefault() != defaultValue) {
                        longItem.setDefault(defaultValue);
                        save = true;
                    }
                    if (setOrder(longItem)) {
                        save = true;
                    }
                }

                // Combined with OR so that a validation change alone is enough to trigger the
                // save.
                save |= ConfigurationStore
                        .updateLongValidation(longItem, min, max);

                params.put(name, longItem);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    LongListElement longElement = ConfigurationStore
                            .getItem(_list.getElementArray(i).getLongList(),
                                    name);
                    if (longElement == null) {
                        longElement = _list.getElementArray(i).addNewLong();
                        longElement.setName(name);
                    } else {
                        // Example: with min 1 and max 10 and a stored value of 15, a warning is
                        // logged and the value is unset, so getLong then returns the definition's
                        // default.
                        Long value = longElement.getValue();
                        if (longElement.isSetValue()
                                && (value < min || value > max)) {
                            logger.warn("LOG_NON_VALID_LONG_VALUE_REMOVED",
                                    name, String.valueOf(value));
                            longElement.unsetValue();
                            save = true;
                        }
                    }
                    ((Map) params).put(i + "." + name, longElement);
                }
            }
            if (save) {
                ConfigurationStore.save();
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns false without doing anything when name is already registered. The definition and any
     * newly created child carry lookupType and blank; existing definitions and children keep the
     * values they had.
     */
    public boolean registerLookup(String name, String lookupType, String blank) {
        boolean result = false;
        if (!params.containsKey(name)) {
            boolean save = false;
            Lookup lookupItem = null;
            synchronized (_list.monitor()) {
                java.util.List<Lookup> lookupList = _list.getElementDef()
                        .getLookupList();
                for (Lookup item : lookupList) {
                    if (item.getName().equals(name)) {
                        lookupItem = item;
                        break;
                    }
                }
                if (lookupItem == null) {
                    lookupItem = _list.getElementDef().addNewLookup();
                    lookupItem.setName(name);
                    lookupItem.setLookup(lookupType);
                    lookupItem.setBlank(blank);
                    setOrder(lookupItem);
                    save = true;
                } else {
                    if (setOrder(lookupItem)) {
                        save = true;
                    }
                }
                params.put(name, lookupItem);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    Lookup lookupListItem = null;
                    java.util.List<Lookup> lookupElementArray = _list
                            .getElementArray(i).getLookupList();
                    for (Lookup elem : lookupElementArray) {
                        if (elem.getName().equals(name)) {
                            lookupListItem = elem;
                            break;
                        }
                    }
                    if (lookupListItem == null) {
                        lookupListItem = _list.getElementArray(i)
                                .addNewLookup();
                        lookupListItem.setName(name);
                        lookupListItem.setLookup(lookupType);
                        lookupListItem.setBlank(blank);
                    }
                    params.put(i + "." + name, lookupListItem);
                }
            }
            if (save) {
                ConfigurationStore.save();
            }
            result = true;
        }
        return result;
    }

    /**
     * Registers name once per server. Returns true when servers is not empty, even if each pair
     * was already registered, and an empty collection gives false. A single save covers all
     * servers.
     */
    public boolean registerMap(String name, Collection<String> servers,
            String defaultValue) {
        boolean result = false;
        boolean save = false;
        for (String server : servers) {
            save |= registerMapItem(name, server, defaultValue);
            result = true;
        }
        if (save) {
            ConfigurationStore.save();
        }
        return result;
    }

    /**
     * Returns whether the store changed and leaves the save to the caller; does nothing when
     * "name$server" is already cached.
     */
    private boolean registerMapItem(String name, String server,
            String defaultValue) {
        boolean save = false;
        // Example: name "port" and server "srvA" give the key "port$srvA", and element 0's child
        // is cached as "0.port$srvA".
        String key = name + "$" + server;
        if (!params.containsKey(key)) {
            synchronized (_list.monitor()) {
                MapListElementDef mapItem = ConfigurationStore.getMapDefItem(
                        _list.getElementDef().getMapList(), name, server);
                if (mapItem == null) {
                    mapItem = _list.getElementDef().addNewMap();
                    mapItem.setName(name);
                    mapItem.setServer(server);
                    mapItem.setDefault(defaultValue);
                    setOrder(mapItem);
                    save = true;
                } else {
                    if (!mapItem.getDefault().equals(defaultValue)) {
                        mapItem.setDefault(defaultValue);
                        save = true;
                    }
                    if (setOrder(mapItem)) {
                        save = true;
                    }
                }
                params.put(key, mapItem);
                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    MapListElement element = ConfigurationStore
                            .getMapItem(_list.getElementArray(i).getMapList(),
                                    name, server);
                    if (element == null) {
                        element = _list.getElementArray(i).addNewMap();
                        element.setName(name);
                        element.setServer(server);
                    }
                    ((Map) params).put(i + "." + key, element);
                }
            }
        }
        return save;
    }

    /**
     * Registers a string with no length limit and no regular expression.
     */
    public boolean registerString(String name, String defaultValue) {
        return registerString(name, defaultValue, 0, null);
    }

    public boolean registerString(String name, String defaultValue,
            int maxLength) {
        return registerString(name, defaultValue, maxLength, null);
    }

    /**
     * Returns false without doing anything when name is already registered. A maxLength of 0 or
     * below means no maxlength is set on a new definition or a new child, but an existing
     * definition's maxlength is overwritten with whatever is passed, including 0. Existing element
     * values are then checked against the new rules.
     */
    public boolean registerString(String name, String defaultValue,
            int maxLength, String regexp) {
        boolean result = false;
        if (!params.containsKey(name)) {
            boolean save = false;
            synchronized (_list.monitor()) {
                StringItem stringItem = null;
                stringItem = (StringItem) ConfigurationStore.getItem(_list
                        .getElementDef().getStringList(), name);
                if (stringItem == null) {
                    stringItem = _list.getElementDef().addNewString();
                    stringItem.setName(name);
                    stringItem.setDefault(defaultValue);
                    if (maxLength > 0) {
                        stringItem.setMaxlength(maxLength);
                    }
                    setOrder(stringItem);
                    save = true;
                } else {
                    if (!stringItem.getDefault().equals(defaultValue)) {
                        stringItem.setDefault(defaultValue);
                        save = true;
                    }
                    if (stringItem.getMaxlength() != maxLength) {
                        stringItem.setMaxlength(maxLength);
                        save = true;
                    }
                    if (setOrder(stringItem)) {
                        save = true;
                    }
                }

                // Combined with OR so that a change to the regular expression alone is enough to
                // trigger the save.
                save |= ConfigurationStore
                        .updateStringValidation(stringItem, regexp);
                params.put(name, stringItem);

                for (int i = 0; i < _list.sizeOfElementArray(); i++) {
                    StringListElement stringElement = ConfigurationStore
                            .getItem(_list.getElementArray(i).getStringList(),
                                    name);
                    if (stringElement == null) {
                        stringElement = _list.getElementArray(i).addNewString();
                        stringElement.setName(name);
                        if (maxLength > 0) {
                            stringElement.setMaxlength(maxLength);
                        }
                    } else {
                        // Example: with regexp "[0-9]+" and a stored value "abc", a warning is
                        // logged and the value is unset.
                        if (stringElement.isSetValue()
                                && regexp != null
                                && !stringElement.getValue().matches(regexp)) {
                            logger.warn("LOG_NON_VALID_STRING_VALUE_REMOVED",
                                    name, stringElement.getValue());
                            stringElement.unsetValue();
                            save = true;
                        }
                        // When a positive maxLength differs from the element's own limit, that
                        // limit is updated and a longer stored value is dropped. Example:
                        // maxLength 4 and a stored "abcdef" give an unset value. A maxLength of 0
                        // leaves element limits as they were.
                        if (maxLength > 0
                                && stringElement.getMaxlength() != maxLength) {
                            stringElement.setMaxlength(maxLength);
                            if (stringElement.isSetValue()
                                    && stringElement.getValue().length() > maxLength) {
                                logger
                                        .warn(
                                                "LOG_NON_VALID_STRING_VALUE_REMOVED",
                                                name, stringElement.getValue());
                                stringElement.unsetValue();
                            }
                            save = true;
                        }
                    }
                    ((Map) params).put(i + "." + name, stringElement);
                }
            }
            if (save) {
                ConfigurationStore.save();
            }
            result = true;
        }
        return result;
    }

    /**
     * Removes the first definition matching the name and server, and the first matching map child
     * of each element, together with their cache keys. It does not save by itself.
     */
    public void removeMapString(String itemName, String serverName) {
        String key = itemName + "$" + serverName;
        synchronized (this._list.monitor()) {
            ListElementDef elementDef = _list.getElementDef();
            java.util.List<MapListElementDef> mapDefList = elementDef
                    .getMapList();
            for (int idx = 0; idx < mapDefList.size(); idx++) {
                MapListElementDef mapListElementDef = mapDefList.get(idx);
                if (mapListElementDef.getName().equals(itemName)
                        && mapListElementDef.getServer().equals(serverName)) {
                    elementDef.removeMap(idx);
                    break;
                }
            }

            params.remove(key);

            java.util.List<ListElement> elementList = _list.getElementList();
            for (int lIdx = 0; lIdx < elementList.size(); lIdx++) {
                ListElement elem = elementList.get(lIdx);
                java.util.List<MapListElement> mapList = elem.getMapList();
                for (int idx = 0; idx < mapList.size(); idx++) {
                    MapListElement mapListElement = mapList.get(idx);
                    if (mapListElement.getName().equals(itemName)
                            && mapListElement.getServer().equals(serverName)) {
                        elem.removeMap(idx);
                        break;
                    }
                }

                // The cache key is removed for each element position, whether or not a matching
                // child was found there.
                params.remove(lIdx + "." + key);
            }
        }
    }

    /**
     * Moves a map item from server oldName to newName while keeping each element's value. Values
     * are read first, because getMapString needs the old cache entries; unset values read back as
     * the default and so become explicit values under the new server. Nothing happens when the old
     * pair is not registered, and the save comes from the setMapString calls.
     */
    public void replaceMapString(String itemName, String oldName, String newName) {
        String key = itemName + "$" + oldName;
        if (params.containsKey(key)) {
            java.util.List<String> values = new LinkedList<String>();

            for (int i = 0; i < this.length(); i++) {
                values.add(getMapString(i, itemName, oldName));
            }

            // The default must be read before removeMapString drops the definition from params.
            String defaultValue = ((StringItem) params.get(key)).getDefault();

            removeMapString(itemName, oldName);
            registerMapItem(itemName, newName, defaultValue);

            // Values are matched by position, which assumes the element count has not changed
            // since they were read.
            for (int i = 0; i < this.length(); i++) {
                setMapString(i, itemName, newName, values.get(i));
            }
        }
    }

    /**
     * Returns NOT_FOUND when name is not registered or index is greater than the length. When
     * index equals the length a new element is appended. Example: with 2 elements, index 2 creates
     * a third element whose boolean child holds value.
     */
    public ConfigurationSetResult setBoolean(int index, String name,
            boolean value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        if (params.containsKey(name)) {
            BooleanListElementDef boolDef = null;
            synchronized (_list.monitor()) {
                if (params.containsKey(index + "." + name)) {
                    BooleanListElement boolElement = (BooleanListElement) params
                            .get(index + "." + name);
                    boolElement.setValue(value);
                    result = ConfigurationSetResult.SUCCEEDED;
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    BooleanListElement boolElement = listElement
                            .addNewBoolean();
                    boolElement.setName(name);
                    boolElement.setValue(value);
                    boolDef = (BooleanListElementDef) params.get(name);
                    // The hidden flag is copied from the definition so that the new child matches
                    // the children registerBoolean creates.
                    if (boolDef != null && boolDef.getHidden()) {
                        boolElement.setHidden(true);
                    }
                    ((Map) params).put(index + "." + name, boolElement);
                    result = ConfigurationSetResult.SUCCEEDED;
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * Follows the pattern of setBoolean for creating the child. The element stores enc(value),
     * while the cache stores value as given, so a later getEncrypted returns it without calling
     * dec.
     */
    public ConfigurationSetResult setEncrypted(int index, String name,
            String value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        if (params.containsKey(name)) {
            synchronized (_list.monitor()) {
                StringListElement encryptedElement = null;
                String paramKey = index + "." + name;
                if (params.containsKey(paramKey)) {
                    encryptedElement = (StringListElement) params.get(paramKey);
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    encryptedElement = listElement.addNewEncrypted();
                    encryptedElement.setName(name);
                    ((Map) params).put(paramKey, encryptedElement);
                }
                if (encryptedElement != null) {
                    encryptedElement.setValue(enc(value));
                    encrypted.put(paramKey, value);
                    result = ConfigurationSetResult.SUCCEEDED;
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * Saves only when the flag actually changes; an out-of-range index is ignored.
     */
    public void setExpanded(int index, boolean exp) {
        if (_list != null && index >= 0 && index < this.length()) {
            if (exp != this.isExpanded(index)) {
                synchronized (_list.monitor()) {
                    _list.getElementArray(index).setExpanded(exp);
                }
                ConfigurationStore.save();
            }
        }
    }

    /**
     * Checks only the bounds that are set on the definition. Example: with min 1 and max 10, a
     * value of 0 returns VALIDATION_FAILED, nothing is written to the child and no save happens.
     */
    public ConfigurationSetResult setLong(int index, String name, long value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        if (params.containsKey(name)) {
            synchronized (_list.monitor()) {
                LongListElement longElement = null;
                if (params.containsKey(index + "." + name)) {
                    longElement = (LongListElement) params.get(index + "."
                            + name);
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    longElement = listElement.addNewLong();
                    longElement.setName(name);
                    ((Map) params).put(index + "." + name, longElement);
                }
                if (longElement != null) {
                    LongListElementDef elementDef = (LongListElementDef) params
                            .get(name);
                    // && binds tighter than ||, so this reads as (min set and value below it) or
                    // (max set and value above it).
                    if (elementDef.isSetMin() && value < elementDef.getMin()
                            || elementDef.isSetMax()
                            && value > elementDef.getMax()) {
                        result = ConfigurationSetResult.VALIDATION_FAILED;
                    } else {
                        longElement.setValue(value);
                        result = ConfigurationSetResult.SUCCEEDED;
                    }
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * A new lookup child copies its lookup type and blank text from the definition, so it matches
     * the children registerLookup creates.
     */
    public ConfigurationSetResult setLookup(int index, String name, String value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        if (params.containsKey(name)) {
            synchronized (_list.monitor()) {
                Lookup lookupItem = null;
                if (params.containsKey(index + "." + name)) {
                    lookupItem = (Lookup) params.get(index + "." + name);
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    lookupItem = listElement.addNewLookup();
                    lookupItem.setName(name);
                    Lookup defItem = (Lookup) params.get(name);
                    lookupItem.setLookup(defItem.getLookup());
                    lookupItem.setBlank(defItem.getBlank());
                    params.put(index + "." + name, lookupItem);
                }
                if (lookupItem != null) {
                    lookupItem.setValue(value);
                    result = ConfigurationSetResult.SUCCEEDED;
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * Validates the value against the definition's regular expression when one is set; no length
     * limit applies to map strings.
     */
    public ConfigurationSetResult setMapString(int index, String name,
            String server, String value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        String key = name + "$" + server;
        if (params.containsKey(key)) {
            synchronized (_list.monitor()) {
                MapListElement stringElement = null;
                String key2 = index + "." + key;
                if (params.containsKey(key2)) {
                    stringElement = (MapListElement) params.get(key2);
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    stringElement = listElement.addNewMap();
                    stringElement.setName(name);
                    stringElement.setServer(server);
                    ((Map) params).put(key2, stringElement);
                }
                if (stringElement != null) {
                    MapListElementDef elementDef = (MapListElementDef) params
                            .get(key);
                    if (elementDef.isSetRegexp()
                            && !value.matches(elementDef.getRegexp())) {
                        result = ConfigurationSetResult.VALIDATION_FAILED;
                    } else {
                        stringElement.setValue(value);
                        result = ConfigurationSetResult.SUCCEEDED;
                    }
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * Since getNameItem returns null, any non-null name is written and saved and true is returned;
     * null gives false. Unlike the other setters, the save runs while the list monitor is held.
     */
    public boolean setNameItem(String nameItem) {
        if (nameItem != null && !nameItem.equals(getNameItem())) {
            synchronized (_list.monitor()) {
                _list.setNameItem(nameItem);
                ConfigurationStore.save();
            }
            return true;
        }
        return false;
    }

    /**
     * Gives the item the next sequence number and returns true only when its stored order had to
     * change. Example: on the third setOrder call, an item with order 3 is left alone and false is
     * returned; an item with order 5 is set to 3 and true is returned.
     */
    private boolean setOrder(ItemBase item) {
        int order = item.getOrder();
        lastIndex++;
        if (order == lastIndex) {
            return false;
        }
        item.setOrder(lastIndex);
        return true;
    }

    /**
     * Marks the whole element read-only and saves; an out-of-range index is ignored, and the
     * change is made without taking the list monitor.
     */
    public void setReadOnly(int index) {
        if (index >= 0 && index < this.length()) {
            _list.getElementArray(index).setReadonly(true);
            ConfigurationStore.save();
        }
    }

    /**
     * Checks the definition's regular expression first and then the element's own maxlength.
     * Example: with maxlength 4, "abcde" returns STRING_TOO_LONG and nothing is saved.
     */
    public ConfigurationSetResult setString(int index, String name,
            String value) {
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        if (params.containsKey(name)) {
            synchronized (_list.monitor()) {
                StringListElement stringElement = null;
                if (params.containsKey(index + "." + name)) {
                    stringElement = (StringListElement) params.get(index + "."
                            + name);
                } else if (index <= _list.sizeOfElementArray()) {
                    ListElement listElement;
                    if (index == _list.sizeOfElementArray()) {
                        listElement = _list.addNewElement();
                    } else {
                        listElement = _list.getElementArray(index);
                    }
                    stringElement = listElement.addNewString();
                    stringElement.setName(name);
                    ((Map) params).put(index + "." + name, stringElement);
                }
                if (stringElement != null) {
                    StringListElementDef elementDef = (StringListElementDef) params
                            .get(name);
                    if (elementDef.isSetRegexp()
                            && !value.matches(elementDef.getRegexp())) {
                        result = ConfigurationSetResult.VALIDATION_FAILED;
                    } else {
                        // The limit comes from the element node, which registerString updates when
                        // a positive maxLength changes.
                        int maxlength = stringElement.getMaxlength();
                        if (maxlength > 0 && value.length() > maxlength) {
                            result = ConfigurationSetResult.STRING_TOO_LONG;
                        } else {
                            stringElement.setValue(value);
                            result = ConfigurationSetResult.SUCCEEDED;
                        }
                    }
                }
            }
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        return result;
    }

    /**
     * Marks the string read-only.
     */
    public void setStringReadOnly(int index, String name) {
        setStringReadOnly(index, name, true);
    }

    /**
     * When no node is cached under "index.name" nothing changes, but the save is still called.
     */
    public void setStringReadOnly(int index, String name, boolean isReadOnly) {
        StringListElement element = (StringListElement) params.get(index + "."
                + name);
        if (element != null) {
            element.setReadonly(isReadOnly);
        }

        ConfigurationStore.save();
    }

}
