/*
 * Gives typed access to the child elements of one list-definition element, split into eight kinds,
 * each matched by its qualified name. Each kind has methods that read, count, replace, insert,
 * append and remove children by position through the XMLBeans store, plus a small local list class
 * that turns those methods into a java.util.List. Most methods take the monitor() lock and call
 * check_orphaned before touching get_store(); only the two lookup setters skip that lock. An index
 * always counts only the children that share one name, not all children of this element.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.BooleanListElementDef;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.ListElementDef;
import com.dalrevel.xmlconfig.LongListElementDef;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringListElementDef;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * This is a complex type.
 */
public class ListElementDefImpl extends XmlComplexContentImpl implements ListElementDef {
    /**
     * Each constant keys one child kind in the store; all eight share one namespace and differ
     * only in local name, so a wrong local part silently finds no elements rather than failing.
     */
    private static final QName BOOLEAN_QNAME = new QName("http://dalrevel.com/xmlconfig", "boolean");
    private static final QName LONG_QNAME = new QName("http://dalrevel.com/xmlconfig", "long");
    private static final QName STRING_QNAME = new QName("http://dalrevel.com/xmlconfig", "string");
    private static final QName SECRET_QNAME = new QName("http://dalrevel.com/xmlconfig", "secret");
    private static final QName ENCRYPTED_QNAME = new QName("http://dalrevel.com/xmlconfig", "encrypted");
    private static final QName CHOICE_QNAME = new QName("http://dalrevel.com/xmlconfig", "choice");
    private static final QName MAP_QNAME = new QName("http://dalrevel.com/xmlconfig", "map");
    private static final QName LOOKUP_QNAME = new QName("http://dalrevel.com/xmlconfig", "lookup");

    /**
     * The schema type is handed to the XMLBeans base class, which binds this instance to that
     * type; the store and the lock used below come from that base.
     */
    public ListElementDefImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * Gets a List of "boolean" elements
     */
    public List<BooleanListElementDef> getBooleanList() {
        // A view with no state of its own: each call goes back to the store through this element's
        // methods, so it always shows the current children, including changes made through other
        // references.
        final class BooleanList extends AbstractList<BooleanListElementDef> {
            @Override
            public BooleanListElementDef get(int i) {
                // A missing position makes getBooleanArray throw IndexOutOfBoundsException, which
                // is what the List contract expects from get.
                return getBooleanArray(i);
            }

            @Override
            public BooleanListElementDef set(int i, BooleanListElementDef booleanListElementDef) {
                // The current element is read first so it can be returned; setBooleanArray then
                // writes the new value into the element at that position.
                final BooleanListElementDef old = getBooleanArray(i);
                setBooleanArray(i, booleanListElementDef);
                return old;
            }

            @Override
            public void add(int i, BooleanListElementDef booleanListElementDef) {
                // AbstractList.add(e) calls add(size(), e), so with 3 boolean children add(x)
                // inserts a new empty element at index 3 (after the last) and copies x into it.
                insertNewBoolean(i).set(booleanListElementDef);
            }

            @Override
            public BooleanListElementDef remove(int i) {
                // The element is fetched before removal because removeBoolean returns nothing.
                final BooleanListElementDef old = getBooleanArray(i);
                removeBoolean(i);
                return old;
            }

            @Override
            public int size() {
                // Recounted from the store on every call; nothing is cached, so size stays right
                // after edits made elsewhere.
                return sizeOfBooleanArray();
            }

        }
        ;
        // The lock and orphan check cover only creating the view; each later list call goes
        // through an outer method that takes the lock again on its own.
        synchronized (monitor()) {
            check_orphaned();
            return new BooleanList();
        }
    }

    /**
     * Gets array of all "boolean" elements
     */
    public BooleanListElementDef[] getBooleanArray() {
        synchronized (monitor()) {
            check_orphaned();
            // find_all_element_users fills this list with every boolean child in document order;
            // the array is then sized to match, so no boolean children gives a zero-length array,
            // never null.
            List<BooleanListElementDef> targetList = new ArrayList<BooleanListElementDef>();
            get_store().find_all_element_users(BOOLEAN_QNAME, targetList);
            BooleanListElementDef[] result = new BooleanListElementDef[targetList.size()];
            // The array is a snapshot: later inserts or removals in the store do not change it,
            // though its element objects still refer to live XML.
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "boolean" element
     */
    public BooleanListElementDef getBooleanArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            BooleanListElementDef target = null;
            // Position i counts only boolean children. With children string, boolean, boolean,
            // getBooleanArray(1) returns the third child overall.
            target = (BooleanListElementDef) get_store().find_element_user(BOOLEAN_QNAME, i);
            // The store returns null for a position with no such element, for example i = 2 when
            // two booleans exist; that becomes an IndexOutOfBoundsException here.
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "boolean" element
     */
    public int sizeOfBooleanArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Counts only children with this name, so other kinds of children never affect the
            // result.
            return get_store().count_elements(BOOLEAN_QNAME);
        }
    }

    /**
     * Sets array of all "boolean" element
     */
    public void setBooleanArray(BooleanListElementDef[] booleanArray) {
        synchronized (monitor()) {
            check_orphaned();
            // arraySetterHelper makes the boolean children match the given array, replacing the
            // whole set of this name in one call.
            arraySetterHelper(booleanArray, BOOLEAN_QNAME);
        }
    }

    /**
     * Sets ith "boolean" element
     */
    public void setBooleanArray(int i, BooleanListElementDef boolean2) {
        synchronized (monitor()) {
            check_orphaned();
            BooleanListElementDef target = null;
            // Looked up first so an out-of-range index fails before anything is written.
            target = (BooleanListElementDef) get_store().find_element_user(BOOLEAN_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // The value is copied into the existing element, so the node stays in place and
            // references already handed out still point at it.
            target.set(boolean2);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "boolean" element
     */
    public BooleanListElementDef insertNewBoolean(int i) {
        synchronized (monitor()) {
            check_orphaned();
            BooleanListElementDef target = null;
            // The new element lands at position i among boolean children; i equal to the current
            // count appends, which is what the list view's add relies on.
            target = (BooleanListElementDef) get_store().insert_element_user(BOOLEAN_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "boolean" element
     */
    public BooleanListElementDef addNewBoolean() {
        synchronized (monitor()) {
            check_orphaned();
            BooleanListElementDef target = null;
            // Appends after the last boolean child; the returned element is empty until the caller
            // fills it.
            target = (BooleanListElementDef) get_store().add_element_user(BOOLEAN_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "boolean" element
     */
    public void removeBoolean(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Later boolean children move down by one: removing index 0 of three makes the former
            // index 2 become index 1.
            get_store().remove_element(BOOLEAN_QNAME, i);
        }
    }

    /**
     * Gets a List of "long" elements
     */
    public List<LongListElementDef> getLongList() {
        // The long view works like the boolean view: every call forwards to the long methods below
        // and holds no copy of the data.
        final class LongList extends AbstractList<LongListElementDef> {
            @Override
            public LongListElementDef get(int i) {
                return getLongArray(i);
            }

            @Override
            public LongListElementDef set(int i, LongListElementDef longListElementDef) {
                // Returns the element read before the write, then setLongArray copies the new
                // value into that position.
                final LongListElementDef old = getLongArray(i);
                setLongArray(i, longListElementDef);
                return old;
            }

            @Override
            public void add(int i, LongListElementDef longListElementDef) {
                // Inserting at i shifts the long child that was at i and all after it up by one
                // position.
                insertNewLong(i).set(longListElementDef);
            }

            @Override
            public LongListElementDef remove(int i) {
                final LongListElementDef old = getLongArray(i);
                // removeLong shifts later long children down, so a caller looping by index must
                // not advance after a removal.
                removeLong(i);
                return old;
            }

            @Override
            public int size() {
                // These overrides never change AbstractList's modCount, so its iterator does not
                // throw ConcurrentModificationException when the store changes mid-loop.
                return sizeOfLongArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            return new LongList();
        }
    }

    /**
     * Gets array of all "long" elements
     */
    public LongListElementDef[] getLongArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Same collect-then-copy path as the boolean array getter, keyed by LONG_QNAME.
            List<LongListElementDef> targetList = new ArrayList<LongListElementDef>();
            get_store().find_all_element_users(LONG_QNAME, targetList);
            LongListElementDef[] result = new LongListElementDef[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "long" element
     */
    public LongListElementDef getLongArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            LongListElementDef target = null;
            // With no long children at all, every index, including 0, yields null and so an
            // exception.
            target = (LongListElementDef) get_store().find_element_user(LONG_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "long" element
     */
    public int sizeOfLongArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(LONG_QNAME);
        }
    }

    /**
     * Sets array of all "long" element
     */
    public void setLongArray(LongListElementDef[] longArray) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces every long child with the contents of the given array.
            arraySetterHelper(longArray, LONG_QNAME);
        }
    }

    /**
     * Sets ith "long" element
     */
    public void setLongArray(int i, LongListElementDef long2) {
        synchronized (monitor()) {
            check_orphaned();
            LongListElementDef target = null;
            // Index lookup and range check come before the copy, so a bad index leaves the
            // document unchanged.
            target = (LongListElementDef) get_store().find_element_user(LONG_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            target.set(long2);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "long" element
     */
    public LongListElementDef insertNewLong(int i) {
        synchronized (monitor()) {
            check_orphaned();
            LongListElementDef target = null;
            // The returned element is already part of the document; filling it edits the XML
            // directly.
            target = (LongListElementDef) get_store().insert_element_user(LONG_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "long" element
     */
    public LongListElementDef addNewLong() {
        synchronized (monitor()) {
            check_orphaned();
            LongListElementDef target = null;
            target = (LongListElementDef) get_store().add_element_user(LONG_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "long" element
     */
    public void removeLong(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Only the long child at position i is removed; children of other names keep their
            // places.
            get_store().remove_element(LONG_QNAME, i);
        }
    }

    /**
     * Gets a List of "string" elements
     */
    public List<StringListElementDef> getStringList() {
        // String view built the same way; a string list from one ListElementDefImpl never sees
        // children of another element.
        final class StringList extends AbstractList<StringListElementDef> {
            @Override
            public StringListElementDef get(int i) {
                return getStringArray(i);
            }

            @Override
            public StringListElementDef set(int i, StringListElementDef stringListElementDef) {
                final StringListElementDef old = getStringArray(i);
                setStringArray(i, stringListElementDef);
                return old;
            }

            @Override
            public void add(int i, StringListElementDef stringListElementDef) {
                // A new empty string element is created at i and then given the caller's value in
                // a second step.
                insertNewString(i).set(stringListElementDef);
            }

            @Override
            public StringListElementDef remove(int i) {
                final StringListElementDef old = getStringArray(i);
                removeString(i);
                return old;
            }

            @Override
            public int size() {
                // Goes through sizeOfStringArray, which takes the lock for each count.
                return sizeOfStringArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            // Creating the view fails at once if check_orphaned rejects this element, rather than
            // at first use.
            return new StringList();
        }
    }

    /**
     * Gets array of all "string" elements
     */
    public StringListElementDef[] getStringArray() {
        synchronized (monitor()) {
            check_orphaned();
            List<StringListElementDef> targetList = new ArrayList<StringListElementDef>();
            get_store().find_all_element_users(STRING_QNAME, targetList);
            StringListElementDef[] result = new StringListElementDef[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "string" element
     */
    public StringListElementDef getStringArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            StringListElementDef target = null;
            // Position i counts string children only, regardless of how many children of other
            // kinds come before them.
            target = (StringListElementDef) get_store().find_element_user(STRING_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "string" element
     */
    public int sizeOfStringArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(STRING_QNAME);
        }
    }

    /**
     * Sets array of all "string" element
     */
    public void setStringArray(StringListElementDef[] stringArray) {
        synchronized (monitor()) {
            check_orphaned();
            // The whole set of string children is replaced by the array's contents.
            arraySetterHelper(stringArray, STRING_QNAME);
        }
    }

    /**
     * Sets ith "string" element
     */
    public void setStringArray(int i, StringListElementDef string) {
        synchronized (monitor()) {
            check_orphaned();
            StringListElementDef target = null;
            target = (StringListElementDef) get_store().find_element_user(STRING_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies the given value over the element's current content rather than swapping
            // nodes.
            target.set(string);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "string" element
     */
    public StringListElementDef insertNewString(int i) {
        synchronized (monitor()) {
            check_orphaned();
            StringListElementDef target = null;
            // Valid positions run from 0 to the current string count inclusive.
            target = (StringListElementDef) get_store().insert_element_user(STRING_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "string" element
     */
    public StringListElementDef addNewString() {
        synchronized (monitor()) {
            check_orphaned();
            StringListElementDef target = null;
            // Appended after the last existing string child.
            target = (StringListElementDef) get_store().add_element_user(STRING_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "string" element
     */
    public void removeString(int i) {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(STRING_QNAME, i);
        }
    }

    /**
     * Gets a List of "secret" elements
     */
    public List<ItemBase> getSecretList() {
        // The secret and encrypted views both hold ItemBase values; only the qualified name tells
        // their children apart.
        final class SecretList extends AbstractList<ItemBase> {
            @Override
            public ItemBase get(int i) {
                // A secret index is meaningless for the encrypted methods, since each name counts
                // its own positions.
                return getSecretArray(i);
            }

            @Override
            public ItemBase set(int i, ItemBase itemBase) {
                final ItemBase old = getSecretArray(i);
                setSecretArray(i, itemBase);
                return old;
            }

            @Override
            public void add(int i, ItemBase itemBase) {
                // The new secret element starts empty and is then filled from the given ItemBase.
                insertNewSecret(i).set(itemBase);
            }

            @Override
            public ItemBase remove(int i) {
                final ItemBase old = getSecretArray(i);
                removeSecret(i);
                return old;
            }

            @Override
            public int size() {
                return sizeOfSecretArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            // Each call returns a new view object; two views from the same element share the same
            // underlying children.
            return new SecretList();
        }
    }

    /**
     * Gets array of all "secret" elements
     */
    public ItemBase[] getSecretArray() {
        synchronized (monitor()) {
            check_orphaned();
            List<ItemBase> targetList = new ArrayList<ItemBase>();
            // Collects only children named secret; encrypted children of the same Java type are
            // not included.
            get_store().find_all_element_users(SECRET_QNAME, targetList);
            ItemBase[] result = new ItemBase[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "secret" element
     */
    public ItemBase getSecretArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            // The cast to ItemBase holds because the secret name maps to that type in this
            // element's schema.
            target = (ItemBase) get_store().find_element_user(SECRET_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "secret" element
     */
    public int sizeOfSecretArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(SECRET_QNAME);
        }
    }

    /**
     * Sets array of all "secret" element
     */
    public void setSecretArray(ItemBase[] secretArray) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces all secret children; encrypted children are untouched even though they
            // share the type.
            arraySetterHelper(secretArray, SECRET_QNAME);
        }
    }

    /**
     * Sets ith "secret" element
     */
    public void setSecretArray(int i, ItemBase secret) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            target = (ItemBase) get_store().find_element_user(SECRET_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Writes the value into the existing secret element in place.
            target.set(secret);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "secret" element
     */
    public ItemBase insertNewSecret(int i) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            target = (ItemBase) get_store().insert_element_user(SECRET_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "secret" element
     */
    public ItemBase addNewSecret() {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            // Appends after the last secret child.
            target = (ItemBase) get_store().add_element_user(SECRET_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "secret" element
     */
    public void removeSecret(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Removing a secret child shifts only the later secret children down.
            get_store().remove_element(SECRET_QNAME, i);
        }
    }

    /**
     * Gets a List of "encrypted" elements
     */
    public List<ItemBase> getEncryptedList() {
        // The encrypted view mirrors the secret one but is keyed by its own name.
        final class EncryptedList extends AbstractList<ItemBase> {
            @Override
            public ItemBase get(int i) {
                return getEncryptedArray(i);
            }

            @Override
            public ItemBase set(int i, ItemBase itemBase) {
                final ItemBase old = getEncryptedArray(i);
                setEncryptedArray(i, itemBase);
                return old;
            }

            @Override
            public void add(int i, ItemBase itemBase) {
                // Inserts at i among encrypted children only, then copies the value in.
                insertNewEncrypted(i).set(itemBase);
            }

            @Override
            public ItemBase remove(int i) {
                final ItemBase old = getEncryptedArray(i);
                removeEncrypted(i);
                return old;
            }

            @Override
            public int size() {
                // Counts encrypted children alone, so a mix of secret and encrypted children never
                // inflates it.
                return sizeOfEncryptedArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            return new EncryptedList();
        }
    }

    /**
     * Gets array of all "encrypted" elements
     */
    public ItemBase[] getEncryptedArray() {
        synchronized (monitor()) {
            check_orphaned();
            List<ItemBase> targetList = new ArrayList<ItemBase>();
            // Returns encrypted children in document order as a fresh array each call.
            get_store().find_all_element_users(ENCRYPTED_QNAME, targetList);
            ItemBase[] result = new ItemBase[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "encrypted" element
     */
    public ItemBase getEncryptedArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            // A null result here means no encrypted child at that position.
            target = (ItemBase) get_store().find_element_user(ENCRYPTED_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "encrypted" element
     */
    public int sizeOfEncryptedArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(ENCRYPTED_QNAME);
        }
    }

    /**
     * Sets array of all "encrypted" element
     */
    public void setEncryptedArray(ItemBase[] encryptedArray) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces the full set of encrypted children from the array.
            arraySetterHelper(encryptedArray, ENCRYPTED_QNAME);
        }
    }

    /**
     * Sets ith "encrypted" element
     */
    public void setEncryptedArray(int i, ItemBase encrypted) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            target = (ItemBase) get_store().find_element_user(ENCRYPTED_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // The value is copied into the element found at position i.
            target.set(encrypted);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "encrypted" element
     */
    public ItemBase insertNewEncrypted(int i) {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            // Valid positions run from 0 to the current encrypted count inclusive.
            target = (ItemBase) get_store().insert_element_user(ENCRYPTED_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "encrypted" element
     */
    public ItemBase addNewEncrypted() {
        synchronized (monitor()) {
            check_orphaned();
            ItemBase target = null;
            target = (ItemBase) get_store().add_element_user(ENCRYPTED_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "encrypted" element
     */
    public void removeEncrypted(int i) {
        synchronized (monitor()) {
            check_orphaned();
            get_store().remove_element(ENCRYPTED_QNAME, i);
        }
    }

    /**
     * Gets a List of "choice" elements
     */
    public List<Choice> getChoiceList() {
        // The choice view holds Choice elements and forwards every call to the choice methods
        // below.
        final class ChoiceList extends AbstractList<Choice> {
            @Override
            public Choice get(int i) {
                return getChoiceArray(i);
            }

            @Override
            public Choice set(int i, Choice choice) {
                final Choice old = getChoiceArray(i);
                setChoiceArray(i, choice);
                return old;
            }

            @Override
            public void add(int i, Choice choice) {
                // Two steps: an empty choice element is created at i, then the given Choice is
                // copied into it.
                insertNewChoice(i).set(choice);
            }

            @Override
            public Choice remove(int i) {
                final Choice old = getChoiceArray(i);
                removeChoice(i);
                return old;
            }

            @Override
            public int size() {
                // Size is read live from the store on each call.
                return sizeOfChoiceArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            return new ChoiceList();
        }
    }

    /**
     * Gets array of all "choice" elements
     */
    public Choice[] getChoiceArray() {
        synchronized (monitor()) {
            check_orphaned();
            List<Choice> targetList = new ArrayList<Choice>();
            // Gathers every choice child in document order before copying into an exactly sized
            // array.
            get_store().find_all_element_users(CHOICE_QNAME, targetList);
            Choice[] result = new Choice[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "choice" element
     */
    public Choice getChoiceArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            Choice target = null;
            // With children map, choice, choice, getChoiceArray(0) returns the second child
            // overall.
            target = (Choice) get_store().find_element_user(CHOICE_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "choice" element
     */
    public int sizeOfChoiceArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(CHOICE_QNAME);
        }
    }

    /**
     * Sets array of all "choice" element
     */
    public void setChoiceArray(Choice[] choiceArray) {
        synchronized (monitor()) {
            check_orphaned();
            // All choice children are replaced by the array's contents.
            arraySetterHelper(choiceArray, CHOICE_QNAME);
        }
    }

    /**
     * Sets ith "choice" element
     */
    public void setChoiceArray(int i, Choice choice) {
        synchronized (monitor()) {
            check_orphaned();
            Choice target = null;
            target = (Choice) get_store().find_element_user(CHOICE_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Copies the given Choice over the element at i, keeping the node in place.
            target.set(choice);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "choice" element
     */
    public Choice insertNewChoice(int i) {
        synchronized (monitor()) {
            check_orphaned();
            Choice target = null;
            // Inserting at i pushes the choice child previously at i to i + 1.
            target = (Choice) get_store().insert_element_user(CHOICE_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "choice" element
     */
    public Choice addNewChoice() {
        synchronized (monitor()) {
            check_orphaned();
            Choice target = null;
            target = (Choice) get_store().add_element_user(CHOICE_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "choice" element
     */
    public void removeChoice(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Only the choice child at position i is removed.
            get_store().remove_element(CHOICE_QNAME, i);
        }
    }

    /**
     * Gets a List of "map" elements
     */
    public List<MapListElementDef> getMapList() {
        // The map view holds MapListElementDef elements and keeps no state of its own.
        final class MapList extends AbstractList<MapListElementDef> {
            @Override
            public MapListElementDef get(int i) {
                return getMapArray(i);
            }

            @Override
            public MapListElementDef set(int i, MapListElementDef mapListElementDef) {
                final MapListElementDef old = getMapArray(i);
                setMapArray(i, mapListElementDef);
                return old;
            }

            @Override
            public void add(int i, MapListElementDef mapListElementDef) {
                // Appending through the list ends up at index size(), the position just after the
                // last map child.
                insertNewMap(i).set(mapListElementDef);
            }

            @Override
            public MapListElementDef remove(int i) {
                final MapListElementDef old = getMapArray(i);
                removeMap(i);
                return old;
            }

            @Override
            public int size() {
                // Size follows the store directly, so removals made elsewhere show up at once.
                return sizeOfMapArray();
            }

        }
        ;
        synchronized (monitor()) {
            check_orphaned();
            return new MapList();
        }
    }

    /**
     * Gets array of all "map" elements
     */
    public MapListElementDef[] getMapArray() {
        synchronized (monitor()) {
            check_orphaned();
            List<MapListElementDef> targetList = new ArrayList<MapListElementDef>();
            // Same collect-then-copy path, keyed by MAP_QNAME.
            get_store().find_all_element_users(MAP_QNAME, targetList);
            MapListElementDef[] result = new MapListElementDef[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "map" element
     */
    public MapListElementDef getMapArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            MapListElementDef target = null;
            // Position counts map children only.
            target = (MapListElementDef) get_store().find_element_user(MAP_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "map" element
     */
    public int sizeOfMapArray() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().count_elements(MAP_QNAME);
        }
    }

    /**
     * Sets array of all "map" element
     */
    public void setMapArray(MapListElementDef[] mapArray) {
        synchronized (monitor()) {
            check_orphaned();
            // Replaces every map child with the array's contents.
            arraySetterHelper(mapArray, MAP_QNAME);
        }
    }

    /**
     * Sets ith "map" element
     */
    public void setMapArray(int i, MapListElementDef map) {
        synchronized (monitor()) {
            check_orphaned();
            MapListElementDef target = null;
            target = (MapListElementDef) get_store().find_element_user(MAP_QNAME, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // The value is copied into the existing map element at i.
            target.set(map);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "map" element
     */
    public MapListElementDef insertNewMap(int i) {
        synchronized (monitor()) {
            check_orphaned();
            MapListElementDef target = null;
            target = (MapListElementDef) get_store().insert_element_user(MAP_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "map" element
     */
    public MapListElementDef addNewMap() {
        synchronized (monitor()) {
            check_orphaned();
            MapListElementDef target = null;
            // Appends a new empty map element after the last map child.
            target = (MapListElementDef) get_store().add_element_user(MAP_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "map" element
     */
    public void removeMap(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Later map children shift down by one.
            get_store().remove_element(MAP_QNAME, i);
        }
    }

    /**
     * Gets a List of "lookup" elements
     */
    public java.util.List<com.dalrevel.xmlconfig.Lookup> getLookupList()
    {
        // Same live-view shape as the other kinds; the explicit ListElementDefImpl.this calls
        // reach the outer methods just as the plain calls do elsewhere.
        final class LookupList extends java.util.AbstractList<com.dalrevel.xmlconfig.Lookup>
        {
            @Override
            public com.dalrevel.xmlconfig.Lookup get(int i)
                { return ListElementDefImpl.this.getLookupArray(i); }

            @Override
            public com.dalrevel.xmlconfig.Lookup set(int i, com.dalrevel.xmlconfig.Lookup o)
            {
                // The lookup at i is read first so it can be returned after the write.
                com.dalrevel.xmlconfig.Lookup old = ListElementDefImpl.this.getLookupArray(i);
                ListElementDefImpl.this.setLookupArray(i, o);
                return old;
            }

            @Override
            public void add(int i, com.dalrevel.xmlconfig.Lookup o)
                { ListElementDefImpl.this.insertNewLookup(i).set(o); }

            @Override
            public com.dalrevel.xmlconfig.Lookup remove(int i)
            {
                // Fetched before removeLookup, which returns nothing.
                com.dalrevel.xmlconfig.Lookup old = ListElementDefImpl.this.getLookupArray(i);
                ListElementDefImpl.this.removeLookup(i);
                return old;
            }

            @Override
            public int size()
                { return ListElementDefImpl.this.sizeOfLookupArray(); }

        }

        // As with the other views, the lock covers only the orphan check and creating the view.
        synchronized (monitor())
        {
            check_orphaned();
            return new LookupList();
        }
    }

    /**
     * Gets array of all "lookup" elements
     * @deprecated
     */
    @Deprecated
    public com.dalrevel.xmlconfig.Lookup[] getLookupArray()
    {
        // getLookupList gives the same children as a live list rather than this snapshot array.
        synchronized (monitor())
        {
            check_orphaned();
            java.util.List<com.dalrevel.xmlconfig.Lookup> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Lookup>();
            // Collects every lookup child in document order into the temporary list.
            get_store().find_all_element_users(LOOKUP_QNAME, targetList);
            com.dalrevel.xmlconfig.Lookup[] result = new com.dalrevel.xmlconfig.Lookup[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "lookup" element
     */
    public com.dalrevel.xmlconfig.Lookup getLookupArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Lookup target = null;
            // Position i counts lookup children only; null means no such position and becomes
            // IndexOutOfBoundsException.
            target = (com.dalrevel.xmlconfig.Lookup)get_store().find_element_user(LOOKUP_QNAME, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "lookup" element
     */
    public int sizeOfLookupArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts lookup children alone.
            return get_store().count_elements(LOOKUP_QNAME);
        }
    }

    /**
     * Sets array of all "lookup" element  WARNING: This method is not atomicaly synchronized.
     */
    public void setLookupArray(com.dalrevel.xmlconfig.Lookup[] lookupArray)
    {
        // Unlike the other array setters, this one calls check_orphaned and arraySetterHelper
        // without taking monitor() first.
        check_orphaned();
        arraySetterHelper(lookupArray, LOOKUP_QNAME);
    }

    /**
     * Sets ith "lookup" element
     */
    public void setLookupArray(int i, com.dalrevel.xmlconfig.Lookup lookup)
    {
        // The value, name, index and the array-item kind are all handed to the base-class helper,
        // which does the lookup at i and the write; no monitor() or check_orphaned call appears in
        // this method itself.
        generatedSetterHelperImpl(lookup, LOOKUP_QNAME, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "lookup" element
     */
    public com.dalrevel.xmlconfig.Lookup insertNewLookup(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Lookup target = null;
            // Valid positions run from 0 to the current lookup count inclusive; the list view's
            // add depends on this.
            target = (com.dalrevel.xmlconfig.Lookup)get_store().insert_element_user(LOOKUP_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "lookup" element
     */
    public com.dalrevel.xmlconfig.Lookup addNewLookup()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlconfig.Lookup target = null;
            // Appends after the last lookup child; the new element is empty until filled.
            target = (com.dalrevel.xmlconfig.Lookup)get_store().add_element_user(LOOKUP_QNAME);
            return target;
        }
    }

    /**
     * Removes the ith "lookup" element
     */
    public void removeLookup(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removing shifts later lookup children down, so indices held by callers may then
            // point at a different element.
            get_store().remove_element(LOOKUP_QNAME, i);
        }
    }
}
