/*
 * Wraps one named group inside an XML configuration section and serves typed parameters (string,
 * long, boolean, encrypted, lookup, schedule), named lists and named choices stored in that group.
 * A parameter must be registered before it can be read or written. Registration finds or creates
 * the XML item, reconciles its default, order and validation, saves the store only if something
 * changed, and caches the item in params. Getters return the set value or else the default, and
 * setters check stored limits before writing and saving. Items, lists and choices all take order
 * numbers from one shared counter, so the sequence of register and get calls fixes the stored
 * order, and a checksum sums per-item hashes over params, choices and lists.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.BooleanItem;
import com.dalrevel.xmlconfig.BooleanListElement;
import com.dalrevel.xmlconfig.EncryptedItem;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.LongListElement;
import com.dalrevel.xmlconfig.Lookup;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.ScheduleItem;
import com.dalrevel.xmlconfig.Section;
import com.dalrevel.xmlconfig.StringItem;
import com.dalrevel.xmlconfig.StringListElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups into params cast to the item type the getter or setter expects, so a name must be read
 * and written with the same type it was registered with, or the cast throws ClassCastException.
 */
public class ConfigurationGroupImpl extends ConfigBase  implements ConfigurationGroup {
     
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationGroupImpl.class);
    /**
     * XML group node that backs this instance; every register, rename and flag change edits it
     * under its own monitor before ConfigurationStore.save() persists it.
     */
    private Group _group;
	/**
	 * Empty until setTranslationName is called; copy sets it to the template group's name.
	 */
	private String _translationName = "";
    /**
     * Choice wrappers created lazily by getChoice, one per name, so repeated lookups return the
     * same instance.
     */
    private final Map<String, ConfigurationChoice> choices;
    private final List<ConfigurationListener> listeners;
    /**
     * Held only so getListenerWrapper can return it; nothing in this class calls it.
     */
    private ConfigurationWrapper wrapper;
    /**
     * List wrappers created lazily by getList; calculateAndGetChecksum and
     * resetParamsListFromIndex walk every entry here.
     */
    private final Map<String, ConfigurationList> lists;
    /**
     * Registered parameters keyed by name in registration order; it is a synchronized wrapper, so
     * any iteration must hold its lock, as copy and calculateHashParams do by snapshotting inside
     * synchronized blocks.
     */
    private final Map<String, ItemBase> params;
    /**
     * Cache of dec results per encrypted parameter name, filled by getEncrypted on first read and
     * by setEncrypted on write, so dec runs at most once per value.
     */
    private final Map<String, String> encrypted;
    /**
     * Captured once at construction, so it does not follow any later change to the section's name.
     */
    private  final String sectionName;
    
    // Used to keep track of order.
    private int lastIndex = 0;
    
    /**
     * Binds to the first group in the section whose name matches ignoring case, renaming it to the
     * exact requested spelling when only case differs, or adds a new group when none matches.
     * Because each group is tested both ways before moving on, groups "Foo" then "foo" with name
     * "foo" picks "Foo" and renames it to "foo".
     */
    public ConfigurationGroupImpl(Section section, String name) {
    	
        // The section monitor is held for the whole scan and possible add, so two constructors
        // racing on the same name cannot both add a group.
        synchronized (section.monitor()) {
            List<Group> groupArray = section.getGroupList();
    
            // There should be at the most one group of the given name.
            for (Group group : groupArray) {
                // Exact match: used as is, with no rename.
                if(group.getName().equals(name)) {
                	// perfect match use that.
                    _group = group;
                    break;
                }
                // Case-only match: the stored name is overwritten here, in memory only, until a
                // later save.
                if(group.getName().equalsIgnoreCase(name)) {
                	// Not exact match, but is a match so fix it.
                    _group = group;
                    _group.setName(name);
                    break;
                }
            }
    
            if (_group == null) {
                _group = section.addNewGroup();
                _group.setName(name);
            }
        }
        
        // Initialise this instance.
        lists = new Hashtable<>();
        choices = new Hashtable<>();
        // A LinkedHashMap keeps registration order, which copy relies on to register template
        // parameters in the same sequence and so the same order numbers.
        params = Collections.synchronizedMap(new LinkedHashMap<>());
        encrypted = new Hashtable<>();
        sectionName = section.getName();
        // Synchronized so listeners can be added while other threads read them through
        // getListeners.
        listeners = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Skips a listener already present by equals, so each listener is held once; the contains
     * check and add are not one atomic step.
     */
    @Override
    public void addListener(ConfigurationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean containsChoice(String name) {
        return choices.containsKey(name);
    }

    @Override
    public boolean containsList(String name) {
        return lists.containsKey(name);
    }
    
    /**
     * Registers in this group every string, long, boolean and encrypted parameter of the template,
     * turning the template's current values into this group's defaults; lookup and schedule items
     * are not copied. Each register call does nothing for a name already in params, so parameters
     * this group registered earlier keep their own settings.
     */
    @Override
    public void copy(ConfigurationGroup template) {
                
        // Scan through the parameters from the target and get when equivalent
        // in this group.
        Map<String, ItemBase> templateParams = template.getParams();
        // The template's map is copied while its lock is held, so the loop below cannot fail with
        // a ConcurrentModificationException if the template is registered into meanwhile.
        Map<String, ItemBase> sourceParams;
        synchronized (templateParams) {
            sourceParams = new LinkedHashMap<>(templateParams);
        }
        for (Map.Entry<String, ItemBase> entry : sourceParams.entrySet()) {
            String name = entry.getKey();
            ItemBase param = entry.getValue();
            
            // A null or empty string value falls back to the template default, and a null default
            // becomes "", so a template with value "" and default "abc" registers default "abc";
            // maxLength 0 means no length limit.
            if (param instanceof StringItem) {
                String defVal = ((StringItem) param).getValue();
                if (defVal == null || defVal.equals("")) {
                    defVal = ((StringItem) param).getDefault();
                    if (defVal == null) {
                        // Impossible way to register a null.
                        defVal = "";
                    }
                }
                registerString(name, defVal, 0);
            } else if (param instanceof LongItem) {
                LongItem lParam = (LongItem) param;
                // Uses the set value if present, else the template default, for example value 30
                // over default 10 gives default 30 here.
                long defVal = lParam.isSetValue() ? lParam.getValue() : lParam.getDefault();
                if (lParam.isSetMax()) {
                    // A template with a max but no min gets Long.MIN_VALUE as its lower bound, so
                    // only the upper limit applies.
                    registerLong(name, defVal, lParam.isSetMin() ? lParam.getMin() : Long.MIN_VALUE, lParam.getMax());
                } else {
                    // Without a max, the two-argument overload applies its own range of 0 to
                    // Integer.MAX_VALUE, not the template's min.
                    registerLong(name, defVal);
                }
                
            } else if (param instanceof BooleanItem) {
                BooleanItem bParam = (BooleanItem) param;
                boolean defVal = bParam.isSetValue() ? bParam.getValue() : bParam.getDefault();
                // The template's hidden flag is carried over along with its effective value.
                registerBoolean(name, defVal, bParam.getHidden());
            } else if (param instanceof EncryptedItem) {
                // Only the name is registered; the template's encrypted value is not copied, so
                // the new item starts unset and getEncrypted returns "" for it.
                registerEncrypted(name);
            }
        }
        
        // Copy the choices across also.
        Map<String, ConfigurationChoice> choices = template.getChoices();
        // getChoice creates any missing choice in this group with the next order number; each one
        // gets only the template's option list, with false passed as the second argument.
        for (Map.Entry<String, ConfigurationChoice> entry :choices.entrySet()) {
            ConfigurationChoice choice = getChoice(entry.getKey());
            // Copy only the options list, not the selected value.
            choice.registerOptions(entry.getValue().getOptionList(), false);
        }
        
        // A copied group is marked as auto-generated.
        setGenerated(true);
        // setGenerated saves the store before the translation name is set, and the translation
        // name itself is never written to the group.
        setTranslationName(template.getName());
    }

    /**
     * Returns null when the name was never registered, otherwise the set value or, if unset, the
     * default.
     */
    @Override
    public Boolean getBoolean(String name) {

        Boolean value = null;

        if (params.containsKey(name)) {
            BooleanItem boolItem = (BooleanItem) params.get(name);
            synchronized (boolItem.monitor()) {
                if (boolItem.isSetValue()) {
                    value = boolItem.getValue();
                } else {
                    value = boolItem.getDefault();
                }
            }
        }

        return value;
    }
    
    /**
     * Synchronized on this instance so two threads cannot both create a choice for the same name
     * or draw the same lastIndex value, which getList shares.
     */
    @Override
    public synchronized ConfigurationChoice getChoice(String name) {
        
        ConfigurationChoice choice;
        
        if (choices.containsKey(name)) {
            choice = choices.get(name);
        } else {
            // ++lastIndex reserves the next order slot, so a choice first asked for between two
            // registrations sits between them in order.
            choice = new ConfigurationGroupChoice(_group, name, ++lastIndex);
            choices.put(name, choice);
        }
        
        return choice;
    }

    @Override
    public Map<String, ConfigurationChoice> getChoices() {
        return choices;
    }
    
    /**
     * Returns null for an unregistered name and "" for a registered item with no value; otherwise
     * it returns dec applied to the stored text, cached in the encrypted map so later calls skip
     * dec.
     */
    @Override
    public String getEncrypted(String name) {
        String value = null;

        if (params.containsKey(name)) {
            if (encrypted.containsKey(name)) {
                // Easy.
                value = encrypted.get(name);
            } else {
                // We'll have to decrypt it into the hidden list.
                EncryptedItem encryptedItem = (EncryptedItem) params.get(name);
                synchronized (encryptedItem) {
                    // The "" result for an unset item is not cached, so a value stored later is
                    // still read from the item.
                    if (encryptedItem.isSetValue()) {
                        value = dec(encryptedItem.getValue());
                        encrypted.put(name, value);
                    } else {
                        // An attempt to lookup a password result in the null
                        // being initialised as an empty string ... so that it
                        // does not change.
                        value = "";
                    }
                }
            }
        }

        return value;
    }
    
    /**
     * Returns the stored text exactly as held in the item, without dec, and without touching the
     * encrypted cache.
     */
    @Override
    public String getEncryptedText(String name) {
        String value = null;
        
        if (params.containsKey(name)) {
            EncryptedItem encryptedItem = (EncryptedItem) params.get(name);
            synchronized (encryptedItem) {
                if (encryptedItem.isSetValue()) {
                    value = encryptedItem.getValue();
                } else {
                    // See above for explanation of "".
                    value = "";
                }
            }
        }
        
        return value;
    }
    
    /**
     * Works like getChoice: it creates the list on first request with the next order number and
     * returns the same instance afterwards.
     */
    @Override
    public synchronized ConfigurationList getList(String name) {
        ConfigurationList list;
        
        if (lists.containsKey(name)) {
            list = lists.get(name);
        } else {
            list = new ConfigurationListImpl(_group, name, ++lastIndex);
            lists.put(name, list);
        }
            
        return list;
    }
    
    /**
     * Returns the live synchronized list rather than a copy, so callers iterating it must hold its
     * lock.
     */
    @Override
    public List<ConfigurationListener> getListeners() {
        return listeners;
    }
    
    @Override
    public ConfigurationWrapper getListenerWrapper() {
        return wrapper;
    }

    @Override
    public Long getLong(String name) {

        Long value = null;

        if (params.containsKey(name)) {

            LongItem longItem = (LongItem) params.get(name);
            synchronized (longItem.monitor()) {
                if (longItem.isSetValue()) {
                    value = longItem.getValue();
                } else {
                    value = longItem.getDefault();
                }
            }
        }

        return value;
    }
    
    /**
     * Unlike getSchedule and getString there is no default, so an unset lookup reads as "" and an
     * unregistered one as null.
     */
    @Override
    public String getLookup(String name) {

        String value = null;

        if (params.containsKey(name)) {

            Lookup item = (Lookup) params.get(name);
            synchronized (item.monitor()) {
                if (item.isSetValue()) {
                    value = item.getValue();
                } else {
                    // See above for explanation of "".
                    value = "";
                }
            }
        }

        return value;
    }
    
    @Override
    public String getName() {

        String name;

        synchronized (_group.monitor()) {
            name = _group.getName();
        }

        return name;
    }
    
    /**
     * Returns the live synchronized map; copy and calculateHashParams show the pattern of copying
     * it under its lock before iterating.
     */
    @Override
    public Map<String, ItemBase> getParams() {        
        return params;
    }
    
    /**
     * Returns the set schedule value or, when unset, the registered default; null only when the
     * name is not registered.
     */
    @Override
    public String getSchedule(String name) {

        String value = null;

        if (params.containsKey(name)) {

            ScheduleItem scheduleItem = (ScheduleItem) params.get(name);
            synchronized (scheduleItem) {
                if (scheduleItem.isSetValue()) {
                    value = scheduleItem.getValue();
                } else {
                    value = scheduleItem.getDefault();
                }
            }
        }

        return value;
    }
    
    @Override
    public String getSectionName() {
        return sectionName;
    }
    
    @Override
    public String getString(String name) {

        String value = null;

        if (params.containsKey(name)) {

            StringItem stringItem = (StringItem) params.get(name);
            synchronized (stringItem) {
                if (stringItem.isSetValue()) {
                    value = stringItem.getValue();
                } else {
                    value = stringItem.getDefault();
                }
            }
        }

        return value;
    }
    
    @Override
    public String getTranslationName() {
    	return _translationName;
    }

    /**
     * Trims surrounding whitespace from getString's result, so "  abc " gives "abc", and null
     * stays null.
     */
    @Override
    public String getTrimmedString(String name) {

        String s = getString(name);
        return (s != null) ? s.trim() : null;
    }
            
    /**
     * Reads the group's generated flag, which copy turns on through setGenerated.
     */
    public boolean isGenerated() {

        boolean result;

        synchronized (_group.monitor()) {
            result = _group.getGenerated();
        }

        return result;
    }
    
    @Override
    public boolean registerBoolean(String name, boolean defaultValue) {
        return registerBoolean(name, defaultValue, false);
    }

    /**
     * Returns true only on the first registration of the name in this instance and false once it
     * is in params. The XML item is reused if present, and its default, order and hidden flag are
     * brought in line with the arguments.
     */
    @Override
    public boolean registerBoolean(String name, boolean defaultValue, boolean hidden) {
        boolean result = false;

        // This guard is what makes registration idempotent; it also means setOrder runs only once
        // per name, so a second call cannot move an item.
        if (!params.containsKey(name)) {
            boolean save = false;
            BooleanItem boolItem;
            synchronized (_group.monitor()) {
                // A null result means the group has no boolean of this name yet, so a new one is
                // created with the given default.
                boolItem = ConfigurationStore.getItem(_group.getBooleanList(), name);
                if (boolItem == null) {
                    boolItem = _group.addNewBoolean();
                    boolItem.setName(name);
                    boolItem.setDefault(defaultValue);
                    setOrder(boolItem);
                    save = true;
                } else {
                    // Only the default is reconciled; a value already stored by setBoolean is
                    // kept.
                    if (boolItem.getDefault() != defaultValue) {
                        boolItem.setDefault(defaultValue);
                        save = true;
                    }
                    if (setOrder(boolItem)) {
                        save = true;
                    }
                }
                // The hidden flag is checked for both new and existing items, so re-registering
                // with a different flag updates the stored item.
                if(hidden != boolItem.getHidden()) {
                    boolItem.setHidden(hidden);
                    save = true;
                }
                result = true;
            }
            // The save happens after the group monitor is released and only when the XML changed,
            // so unchanged re-registration at startup does not rewrite the store.
            if (save) {
                ConfigurationStore.save();
            }
            // The item goes into params only after it is complete, so getBoolean never sees a
            // partly set up item.
            params.put(name, boolItem);
        }

        return result;
    }
    
    @Override
    public boolean registerBrowseableString(String name, String defaultValue) {
        return registerString(name, defaultValue, 0, null, true);
    }

    /**
     * Finds an existing item by exact name with a linear scan, or creates one with no value; only
     * its order is reconciled, so an existing value is kept.
     */
    @Override
    public boolean registerEncrypted(String name) {
        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            EncryptedItem encryptedItem = null;
            synchronized (_group.monitor()) {
                List<EncryptedItem> encryptedArray = _group.getEncryptedList();
                for(EncryptedItem item: encryptedArray) {
                    if(item.getName().equals(name)) {
                        encryptedItem = item;
                        break;
                    }
                }
                if (encryptedItem == null) {
                    encryptedItem = _group.addNewEncrypted();
                    encryptedItem.setName(name);
                    setOrder(encryptedItem);
                    save = true;
                } else {
                    // For an existing item the save depends only on whether setOrder moved it.
                    save = setOrder(encryptedItem);
                }
                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, encryptedItem);
        }

        return result;
    }

    /**
     * The default is run through enc and stored as the value only when the item is created; an
     * existing item keeps whatever value it already holds.
     */
    @Override
    public boolean registerEncrypted(String name, String defaultValue) {
        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            EncryptedItem encryptedItem = null;
            synchronized (_group.monitor()) {
                List<EncryptedItem> encryptedArray = _group.getEncryptedList();
                for(EncryptedItem item: encryptedArray) {
                    if(item.getName().equals(name)) {
                        encryptedItem = item;
                        break;
                    }
                }
                if (encryptedItem == null) {
                    encryptedItem = _group.addNewEncrypted();
                    encryptedItem.setName(name);
                    // Stored as a value rather than a default, so getEncrypted returns dec of it
                    // and getEncryptedText returns the enc form.
                    encryptedItem.setValue(enc(defaultValue));
                    setOrder(encryptedItem);
                    save = true;
                } else {
                    save = setOrder(encryptedItem);
                }
                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, encryptedItem);
        }

        return result;
    }
    
    /**
     * Applies a range of 0 to Integer.MAX_VALUE (2147483647), so a stored negative value is
     * removed during registration.
     */
    @Override
    public boolean registerLong(String name, long defaultValue) {
        return registerLong(name, defaultValue, 0, Integer.MAX_VALUE);
    }

    /**
     * Reconciles the default and order like registerBoolean, then hands min and max to
     * ConfigurationStore.updateLongValidation, whose boolean result is ORed into save. Finally any
     * stored value outside [min, max] is dropped.
     */
    @Override
    public boolean registerLong(String name, long defaultValue, long min, long max) {
        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            LongItem longItem;
            synchronized (_group.monitor()) {
                // A null result from getItem means no long of this name exists in the group.
                longItem = ConfigurationStore.getItem(_group.getLongList(), name);
                if (longItem == null) {
                    longItem = _group.addNewLong();
                    longItem.setName(name);
                    longItem.setDefault(defaultValue);
                    setOrder(longItem);
                    save = true;
                } else {
                    if (longItem.getDefault() != defaultValue) {
                        longItem.setDefault(defaultValue);
                        save = true;
                    }
                    if(setOrder(longItem)) {
                        // Moved.
                        save = true;
                    }
                }
                // Add the min and max, but only if they changed ...
                save |= ConfigurationStore.updateLongValidation(longItem, min, max);

                // Validate the current value ... there is no harm if not set.
                Long value = longItem.getValue();
                // For example a stored value of 500 with range 0 to 100 is unset and logged, and
                // getLong then falls back to the default.
                if (longItem.isSetValue() && ((value < min) || (value > max))) {
                    logger.warn("LOG_NON_VALID_LONG_VALUE_REMOVED", name, String.valueOf(value));
                    longItem.unsetValue();
                    save = true;
                }

                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, longItem);
        }

        return result;
    }

    /**
     * Only a missing item is created with the given lookup type and blank text. An existing item
     * is taken as stored, with no change to its type, blank or order and no order number used, and
     * saving happens only on creation.
     */
    @Override
    public boolean registerLookup(String name, String lookupType, String blank) {
        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            Lookup lookupItem;
            synchronized (_group.monitor()) {
                lookupItem = ConfigurationStore.getItem(_group.getLookupList(), name);
                if (lookupItem == null) {
                    lookupItem = _group.addNewLookup();
                    lookupItem.setName(name);
                    lookupItem.setLookup(lookupType);
                    lookupItem.setBlank(blank);
                    setOrder(lookupItem);
                    save = true;
                }
                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, lookupItem);
        }

        return result;
    }

    /**
     * Same reconciliation as registerBoolean but for a string default compared with equals; the
     * stored default must be non-null for an existing item or the comparison throws
     * NullPointerException.
     */
    @Override
    public boolean registerSchedule(String name, String defaultValue) {
        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            ScheduleItem scheduleItem;
            synchronized (_group.monitor()) {
                scheduleItem = ConfigurationStore.getItem(_group.getScheduleList(), name);
                if (scheduleItem == null) {
                    scheduleItem = _group.addNewSchedule();
                    scheduleItem.setName(name);
                    scheduleItem.setDefault(defaultValue);
                    setOrder(scheduleItem);
                    save = true;
                } else {
                    if (!scheduleItem.getDefault().equals(defaultValue)) {
                        scheduleItem.setDefault(defaultValue);
                        save = true;
                    }
                    if(setOrder(scheduleItem)) {
                        save = true;
                    }
                }
                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, scheduleItem);
        }

        return result;
    }

    @Override
    public boolean registerString(String name, String defaultValue) {
        return registerString(name, defaultValue, 0);
    }

    @Override
    public boolean registerString(String name, String defaultValue, int maxLength) {
        return registerString(name, defaultValue, maxLength, null, false);
    }

    /**
     * Central string registration: reconciles default, order, browseable flag, max length and
     * regexp, then drops a stored value that fails a non-null regexp. As with schedules, an
     * existing item must have a non-null stored default for the equals comparison.
     */
    public boolean registerString(String name, String defaultValue, int maxLength, String regexp, boolean browseable) {

        boolean result = false;

        if (!params.containsKey(name)) {
            boolean save = false;
            StringItem stringItem;
            synchronized (_group.monitor()) {
                stringItem = ConfigurationStore.getItem(_group.getStringList(), name);
                if (stringItem == null) {
                    stringItem = _group.addNewString();
                    stringItem.setName(name);
                    stringItem.setDefault(defaultValue);
                // A new item gets a max length only when maxLength is positive; the check below
                // still writes the value when the stored length differs from maxLength.
                if (maxLength > 0)
                    stringItem.setMaxlength(maxLength);
                setOrder(stringItem);
                    save = true;
                } else {
                    if (!stringItem.getDefault().equals(defaultValue)) {
                        stringItem.setDefault(defaultValue);
                        save = true;
                    }
                    if(setOrder(stringItem)) {
                        save = true;
                    }
                }

                // Browseable and max length are applied to new and existing items alike, so
                // registering again with maxLength 0 clears an earlier limit; setString treats 0
                // or less as no limit.
                if (stringItem.getBrowseable() != browseable) {
                    stringItem.setBrowseable(browseable);
                    save = true;
                }
            
                // The stored max length is not checked against an existing value here; only the
                // regexp below removes values.
                if (stringItem.getMaxlength() != maxLength) {
                    stringItem.setMaxlength(maxLength);
                    save = true;
                }

                // Update the regular expression, but only if it changed ...
                save |= ConfigurationStore.updateStringValidation(stringItem, regexp);

                // Validate the current value ... there is no harm if not set.
                if (stringItem.isSetValue() && (regexp != null)) {
                    // For example regexp "[0-9]+" with stored value "12a" unsets the value and
                    // logs it, so getString returns the default.
                    if (!stringItem.getValue().matches(regexp)) {
                        logger.warn("LOG_NON_VALID_STRING_VALUE_REMOVED", name, stringItem.getValue());
                        stringItem.unsetValue();
                        save = true;
                    }
                }
                result = true;
            }
            if (save) {
                ConfigurationStore.save();
            }
            params.put(name, stringItem);
        }

        return result;
    }
    
    /**
     * setName is expected to throw for a name the XML model rejects; any exception maps to
     * VALIDATION_FAILED. The store is saved whether or not the rename worked.
     */
    @Override
    public ConfigurationSetResult rename(String name) {

        ConfigurationSetResult result;

        synchronized (_group.monitor()) {
            try {
                // Hackish way of checking whether the thing will accept the
                // change.
                _group.setName(name);
                result = ConfigurationSetResult.SUCCEEDED;
            } catch (Exception e) {
                result = ConfigurationSetResult.VALIDATION_FAILED;
            }
        }

        // This runs outside the group monitor, like every save call in the class.
        ConfigurationStore.save();

        return result;
    }
    
    /**
     * Writes the value with no validation and saves, so any registered name yields SUCCEEDED and
     * an unregistered one NOT_FOUND.
     */
    @Override
    public ConfigurationSetResult setBoolean(String name, boolean value) {
        
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        
        if(params.containsKey(name)) {
            BooleanItem boolItem = (BooleanItem) params.get(name);
            synchronized (boolItem.monitor()) {
                boolItem.setValue(value);
            }
            
            ConfigurationStore.save();
            
            // Assume success until validation works here.
            result = ConfigurationSetResult.SUCCEEDED;
        }
        
        return result;
    }

    /**
     * Stores enc(value) in the item and caches the given value under the name, so the next
     * getEncrypted returns it without running dec.
     */
    @Override
    public ConfigurationSetResult setEncrypted(String name, String value) {
        
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        
        if (params.containsKey(name)) {
            EncryptedItem encryptedItem = (EncryptedItem) params.get(name);
            synchronized (encryptedItem) {
                encryptedItem.setValue(enc(value));
                encrypted.put(name, value);
                result = ConfigurationSetResult.SUCCEEDED;
            }
            
            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }
        
        return result;
    }
    
    /**
     * Saves the store on every call, even when the flag does not change.
     */
    @Override
    public void setGenerated(boolean value) {
        
        synchronized (_group.monitor()) {
            _group.setGenerated(value);
        }
        
        ConfigurationStore.save();
    }
    
    /**
     * Sets the group's hidden flag, not any item's, and always saves.
     */
    @Override
    public void setHidden(boolean value) {
        
        synchronized (_group.monitor()) {
            _group.setHidden(value);
        }
        
        ConfigurationStore.save();
    }
    
    @Override
    public void setListenerWrapper(ConfigurationWrapper init) {
        wrapper = init;
    }
    
    /**
     * Checks the value against the item's stored min and max before writing; only SUCCEEDED leads
     * to a save.
     */
    @Override
    public ConfigurationSetResult setLong(String name, long value) {
        
        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
        
        if (params.containsKey(name)) {
            LongItem longItem = (LongItem) params.get(name);
            synchronized (longItem.monitor()) {
                boolean isSetMin = longItem.isSetMin();
                // An absent bound becomes a sentinel, and the isSet checks below also skip it, so
                // an item with neither bound accepts any long.
                long minValue = isSetMin ? longItem.getMin() : Long.MIN_VALUE;
                boolean isSetMax = longItem.isSetMax();
                long maxValue = isSetMax ? longItem.getMax() : Long.MAX_VALUE;

                // For example min 1 and max 10 with value 11 gives VALIDATION_FAILED and leaves
                // the stored value and file unchanged.
                if((isSetMin && (value < minValue)) || (isSetMax && (value > maxValue))) {
                    result = ConfigurationSetResult.VALIDATION_FAILED;
                } else {
                    longItem.setValue(value);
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
     * No check that the value is one of the lookup's entries; any string is stored and saved.
     */
    @Override
    public ConfigurationSetResult setLookup(String name, String value) {

        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;

        if (params.containsKey(name)) {
            Lookup lookupItem = (Lookup) params.get(name);
            synchronized (lookupItem) {
                lookupItem.setValue(value);
                result = ConfigurationSetResult.SUCCEEDED;
            }

            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }

        return result;
    }

    /**
     * Sets the order of the item  in question to be monotonically incrementing number.
     * @param item the item to order
     * @return True if the ordering has changed, false otherwise.
     */
    boolean setOrder(ItemBase item) {
        
        // The counter advances even when the order is unchanged, so every item claims the next
        // index in call order. With lastIndex 2, an item at order 3 is left alone and false is
        // returned, while an item at order 5 is rewritten to 3 and true is returned.
        int order = item.getOrder();
        
        ++lastIndex;
        if (order == lastIndex) return false;
        
        item.setOrder(lastIndex);
        
        return true;
    }
    
    /**
     * Stores any schedule string without parsing it, then saves.
     */
    @Override
    public ConfigurationSetResult setSchedule(String name, String value) {

        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;

        if (params.containsKey(name)) {
            ScheduleItem scheduleItem = (ScheduleItem) params.get(name);
            synchronized (scheduleItem) {
                scheduleItem.setValue(value);
                result = ConfigurationSetResult.SUCCEEDED;
            }

            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }

        return result;
    }
    
    /**
     * Regexp is checked before length, so a value that fails both gives VALIDATION_FAILED. With
     * max length 5 and no regexp, "abcdef" gives STRING_TOO_LONG. value must be non-null whenever
     * a regexp or positive max length is set.
     */
    @Override
    public ConfigurationSetResult setString(String name, String value) {

        ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;

        if (params.containsKey(name)) {
            StringItem stringItem = (StringItem) params.get(name);
            synchronized (stringItem) {
                if(stringItem.isSetRegexp() && !value.matches(stringItem.getRegexp())) {
                    result = ConfigurationSetResult.VALIDATION_FAILED;
                } else if(stringItem.getMaxlength() > 0 && value.length() > stringItem.getMaxlength()) {
                    result = ConfigurationSetResult.STRING_TOO_LONG;
                } else {
                    stringItem.setValue(value);
                    result = ConfigurationSetResult.SUCCEEDED;
                }
            }

            if (result == ConfigurationSetResult.SUCCEEDED) {
                ConfigurationStore.save();
            }
        }

        return result;
    }
        
    @Override
    public void setTranslationName(String name){
    	_translationName = name;
    }
        
    /**
    * Removes, in every list of this group, all entries from the given index onwards.
    * Parameter = the number of entries from which we remove all subsequent entries.
    */
    @Override
    public void resetParamsListFromIndex(int index) {
        // Scan through current list hash map
        for (String key : lists.keySet()) {
            // Get the list registered under this name
            ConfigurationList list = lists.get(key);
            // Each list applies the same index on its own; lists created later by getList are not
            // covered by an earlier call.
            list.deleteAllElementsFromIndex(index);
        }
    }
    
    /**
     * Sums hashes of this group's params and choices and of each list's params and choices,
     * starting from 7. Because it is a plain sum, reordering items does not change the result, and
     * long addition wraps on overflow.
     */
    @Override
    public long calculateAndGetChecksum() {

        Map<String, ItemBase> sourceParams = getParams();
        long hash = 7;
        hash += calculateHashParams(sourceParams);

        Map<String, ConfigurationChoice> choices = getChoices();
        hash += calculateHashChoices(choices);

        // getList returns the instance already held in lists, so no new list or order number is
        // created while iterating.
        for (Map.Entry<String, ConfigurationList> entry : lists.entrySet()) {
            ConfigurationList configList = getList(entry.getKey());
            // Uses the list's order minus one as the index passed to getChoicesByIndex, clamped to
            // 0 when the order is 0 or less; order 3 selects index 2.
            int pos = configList.getOrder() > 0 ? configList.getOrder() - 1 : 0;
            hash += calculateHashParams(configList.getParams());
            Map<String, ConfigurationChoice> choicesList = configList.getChoicesByIndex(pos);
            hash += calculateHashChoices(choicesList);
        }

        return hash;
    }

    /**
     * Each item type adds its own constant plus the key's hash, and most add their value's hash
     * too. Lookup and schedule items match no branch and add nothing, so changing them leaves the
     * checksum unchanged.
     */
    private long calculateHashParams(Map<String, ItemBase> params) {

        long hash = 0;

        Map<String, ItemBase> snapshot;
        // Snapshot under the map's own lock, as in copy, since list params may also be
        // synchronized maps.
        synchronized (params) {
            snapshot = new LinkedHashMap<>(params);
        }
        for (Map.Entry<String, ItemBase> entry : snapshot.entrySet()) {
            ItemBase param = entry.getValue();

            if (param instanceof StringItem) {
                // Falls back to the default only when the value is null; a set but empty value
                // counts as empty and adds just 3 plus the key hash.
                String defVal = (((StringItem) param).getValue() == null) ? ((StringItem) param).getDefault() : ((StringItem) param).getValue();
                hash += (3 + entry.getKey().hashCode());
                if (!(defVal == null || defVal.equals(""))) {
                    hash += defVal.hashCode();
                }
            } else if (param instanceof LongItem) {
                LongItem lParam = (LongItem) param;
                long defVal = lParam.isSetValue() ? lParam.getValue() : lParam.getDefault();
                // Key "a" (hash 97) with value 10 adds 5 + 10 + 97 = 112.
                hash += 5 + defVal + entry.getKey().hashCode();
            } else if (param instanceof BooleanItem) {
                BooleanItem bParam = (BooleanItem) param;
                boolean defVal = bParam.isSetValue() ? bParam.getValue() : bParam.getDefault();
                // A false boolean adds nothing, so it checksums like a missing one. True with key
                // and item name "x" (hash 120) adds 7 + 120 + 120 = 247.
                if (defVal) {
                    hash += 7 + bParam.getName().hashCode() + entry.getKey().hashCode();
                }
            } else if (param instanceof EncryptedItem) {
                // Hashes the stored enc text, not the dec result, and an unset item adds nothing.
                String defVal = ((EncryptedItem) param).getValue();
                if (defVal != null) {
                    hash += 9 + defVal.hashCode() + entry.getKey().hashCode();
                }
            } else if (param instanceof StringListElement ) {
                String defVal = ((StringListElement) param).getValue();
                hash += (11 + entry.getKey().hashCode());
                if (!(defVal == null || defVal.equals(""))) {
                    hash += defVal.hashCode();
                }
            } else if (param instanceof LongListElement) {
                LongListElement lParam = (LongListElement) param;
                long defVal = lParam.getValue();
                hash += 13 + defVal + entry.getKey().hashCode();
            } else if (param instanceof BooleanListElement) {
                BooleanListElement bParam = (BooleanListElement) param;
                boolean defVal = bParam.getValue();
                if (defVal) {
                    hash += 15 + bParam.getName().hashCode() + entry.getKey().hashCode();
                }
            } else if (param instanceof MapListElement) {
                MapListElement bParam = (MapListElement) param;
                String defVal = bParam.getValue();
                hash += 17 + entry.getKey().hashCode();
                if (!(defVal == null || defVal.equals(""))) {
                    hash += defVal.hashCode();
                }
            }
        }

        return hash;
    }

    /**
     * Adds 19 plus key hash plus value hash for each choice with a non-empty value, so key "k"
     * (107) and value "v" (118) add 244.
     */
    private long calculateHashChoices(Map<String, ConfigurationChoice> choices) {

        long hash = 0;

        for (Map.Entry<String, ConfigurationChoice> entry : choices.entrySet()) {
            // The "type_sync" choice and choices with a null or empty value are left out of the
            // checksum.
            if (!(entry.getKey().equals("type_sync") || entry.getValue().getValue() == null || entry.getValue().getValue().equals(""))) {
                hash += 19 + entry.getKey().hashCode() + entry.getValue().getValue().hashCode();
            }
        }

        return hash;
    }
}
