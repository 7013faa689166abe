/*
 * Binds a group element of the xmlconfig schema to its XMLBeans store, giving typed access to nine
 * repeating child element kinds (boolean, long, string, secret, encrypted, list, choice, schedule,
 * lookup) and two optional boolean attributes, hidden and generated. Each element kind offers the
 * same operations: a live java.util.List view, an array snapshot, indexed get and set, a count,
 * insert, append and remove. All of them find children in the store by the QName constants
 * declared here. Except for the two lookup setters, each method takes the monitor() lock and calls
 * check_orphaned() before it touches get_store(), so reads and writes on one document are
 * serialized. The List views keep no state of their own and forward every call to the indexed
 * methods of the enclosing object, which read the store again each time.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.BooleanItem;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.EncryptedItem;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.ScheduleItem;
import com.dalrevel.xmlconfig.SecretItem;
import com.dalrevel.xmlconfig.StringItem;

import java.util.AbstractList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;

/**
 * An XML group.
 *
 * This is a complex type.
 */
public class GroupImpl extends ItemBaseImpl implements Group {

  /**
   * Hands the schema type of this group to the superclass constructor; apart from the static QName
   * constants, the class declares no fields of its own.
   */
  public GroupImpl(final SchemaType sType) {
    super(sType);
  }

  /**
   * The store matches every child element kind by a name in one shared namespace, so a wrong
   * namespace or local part here would make the accessors below find no children of that kind.
   */
  private static final QName BOOLEAN_QNAME = new QName("http://dalrevel.com/xmlconfig", "boolean");

  private static final QName LONG_QNAME = new QName("http://dalrevel.com/xmlconfig", "long");

  private static final QName STRING_QNAME = new QName("http://dalrevel.com/xmlconfig", "string");

  private static final QName SECRET_QNAME = new QName("http://dalrevel.com/xmlconfig", "secret");

  private static final QName ENCRYPTED_QNAME = new QName("http://dalrevel.com/xmlconfig", "encrypted");

  /**
   * The accessors for this kind name the schema's List type in full, because java.util.List is
   * imported under the same simple name.
   */
  private static final QName LIST_QNAME = new QName("http://dalrevel.com/xmlconfig", "list");

  private static final QName CHOICE_QNAME = new QName("http://dalrevel.com/xmlconfig", "choice");

  private static final QName SCHEDULE_QNAME = new QName("http://dalrevel.com/xmlconfig", "schedule");

  private static final QName LOOKUP_QNAME = new QName("http://dalrevel.com/xmlconfig", "lookup");

  /**
   * The two attribute names have an empty namespace URI, so they match unqualified hidden and
   * generated attributes on the group element, unlike the namespaced child elements above.
   */
  private static final QName HIDDEN_QNAME = new QName("", "hidden");

  private static final QName GENERATED_QNAME = new QName("", "generated");

  /**
   * Gets a List of "boolean" elements
   */
  @Override
  public List<BooleanItem> getBooleanList() {
    // A local class that presents the boolean children as a mutable java.util.List; AbstractList
    // builds iteration, indexOf and similar methods on get and size, so every operation ends up in
    // the indexed accessors of the enclosing object.
    final class BooleanList extends AbstractList<BooleanItem> {
      @Override
      public BooleanItem get(final int i) {
        // The index check comes from getBooleanArray(int), which throws IndexOutOfBoundsException
        // when there is no child at i, as the List contract expects.
        return GroupImpl.this.getBooleanArray(i);
      }

      @Override
      public BooleanItem set(final int i, final BooleanItem o) {
        // The current item is read first so that List.set has a value to return, and an
        // out-of-range index throws here before anything is written.
        final BooleanItem old = GroupImpl.this.getBooleanArray(i);
        GroupImpl.this.setBooleanArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final BooleanItem o) {
        // Creates an empty element at position i among the boolean children and copies the
        // contents of o into it, so the list holds a copy rather than o itself, and later changes
        // to o do not show through the list.
        GroupImpl.this.insertNewBoolean(i).set(o);
      }

      @Override
      public BooleanItem remove(final int i) {
        // The item is fetched before removal because once the child is gone, index i names the
        // next boolean child, or nothing.
        final BooleanItem old = GroupImpl.this.getBooleanArray(i);
        GroupImpl.this.removeBoolean(i);
        return old;
      }

      @Override
      public int size() {
        // The size is counted from the store on every call, so the view reflects changes made
        // through the array methods or through another view.
        return GroupImpl.this.sizeOfBooleanArray();
      }
    }

    // Only the orphan check and the construction run under the lock. The returned view holds no
    // lock, and each of its calls takes the monitor separately, so a sequence such as get followed
    // by remove is not atomic.
    synchronized (monitor()) {
      check_orphaned();
      return new BooleanList();
    }
  }

  /**
   * Gets array of all "boolean" elements
   */
  @Override
  public BooleanItem[] getBooleanArray() {
    synchronized (monitor()) {
      check_orphaned();
      // Collects every boolean child in document order into a raw list and then copies it into a
      // typed array of the same size; with no boolean children the result is a zero-length array,
      // not null.
      final List targetList = new java.util.ArrayList();
      get_store().find_all_element_users(BOOLEAN_QNAME, targetList);
      final BooleanItem[] result = new BooleanItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "boolean" element
   */
  @Override
  public BooleanItem getBooleanArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      BooleanItem target = null;
      // find_element_user counts only children named BOOLEAN_QNAME, so i is a position among
      // boolean elements, not among all children; in a group with three boolean children, i = 3
      // finds nothing.
      target = (BooleanItem) get_store().find_element_user(BOOLEAN_QNAME, i);
      // A missing child is reported as IndexOutOfBoundsException instead of being returned as
      // null, so neither callers nor the List view ever see a null item.
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "boolean" element
   */
  @Override
  public int sizeOfBooleanArray() {
    synchronized (monitor()) {
      check_orphaned();
      // Counts only elements with the boolean name; other child kinds that sit between them do not
      // affect the result.
      return get_store().count_elements(BOOLEAN_QNAME);
    }
  }

  /**
   * Sets array of all "boolean" element
   */
  @Override
  public void setBooleanArray(final BooleanItem[] booleanArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces the whole set of boolean children with the contents of the given array; the lock
      // is held for the entire call to the helper.
      arraySetterHelper(booleanArray, BOOLEAN_QNAME);
    }
  }

  /**
   * Sets ith "boolean" element
   */
  @Override
  public void setBooleanArray(final int i, final BooleanItem boolean1) {
    synchronized (monitor()) {
      check_orphaned();
      BooleanItem target = null;
      // Uses the same lookup as the indexed getter, so only an existing child can be overwritten;
      // this method never grows the sequence.
      target = (BooleanItem) get_store().find_element_user(BOOLEAN_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies the value of boolean1 into the existing child in place, so the child keeps its
      // position among its siblings.
      target.set(boolean1);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "boolean"
   * element
   */
  @Override
  public BooleanItem insertNewBoolean(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      BooleanItem target = null;
      // The new element starts empty; callers fill it through the returned object, as the List
      // view's add does.
      target = (BooleanItem) get_store().insert_element_user(BOOLEAN_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "boolean"
   * element
   */
  @Override
  public BooleanItem addNewBoolean() {
    synchronized (monitor()) {
      check_orphaned();
      BooleanItem target = null;
      // Appends after the last boolean child, with no index to validate, unlike insertNewBoolean.
      target = (BooleanItem) get_store().add_element_user(BOOLEAN_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "boolean" element
   */
  @Override
  public void removeBoolean(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // Removes the child at position i among the boolean elements; later boolean children move
      // down by one index.
      get_store().remove_element(BOOLEAN_QNAME, i);
    }
  }

  /**
   * Gets a List of "long" elements
   */
  @Override
  public List<LongItem> getLongList() {
    // Same shape as the boolean view: each method forwards to the indexed long accessors, and the
    // view holds only its implicit reference to the enclosing object.
    final class LongList extends AbstractList<LongItem> {
      @Override
      public LongItem get(final int i) {
        return GroupImpl.this.getLongArray(i);
      }

      @Override
      public LongItem set(final int i, final LongItem o) {
        final LongItem old = GroupImpl.this.getLongArray(i);
        GroupImpl.this.setLongArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final LongItem o) {
        // Inserting at i and then copying o in shifts the children at i and above up by one, so
        // after add(0, x) the former first long child sits at index 1.
        GroupImpl.this.insertNewLong(i).set(o);
      }

      @Override
      public LongItem remove(final int i) {
        // Read before removeLong(i), because afterwards index i refers to whichever long child
        // followed it.
        final LongItem old = GroupImpl.this.getLongArray(i);
        GroupImpl.this.removeLong(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfLongArray();
      }
    }

    // The view is created after the orphan check but is not locked; each later call locks on its
    // own.
    synchronized (monitor()) {
      check_orphaned();
      return new LongList();
    }
  }

  /**
   * Gets array of all "long" elements
   */
  @Override
  public LongItem[] getLongArray() {
    synchronized (monitor()) {
      check_orphaned();
      // The array is a snapshot of the long children present at this moment, so later appends or
      // removals do not change its length, although its items are the store's own objects.
      final List targetList = new java.util.ArrayList();
      get_store().find_all_element_users(LONG_QNAME, targetList);
      final LongItem[] result = new LongItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "long" element
   */
  @Override
  public LongItem getLongArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      LongItem target = null;
      // Position i counts only long elements; with two long children, i = 2 or a negative i finds
      // nothing and leads to the exception below.
      target = (LongItem) get_store().find_element_user(LONG_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "long" element
   */
  @Override
  public int sizeOfLongArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(LONG_QNAME);
    }
  }

  /**
   * Sets array of all "long" element
   */
  @Override
  public void setLongArray(final LongItem[] longArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces all long children with the array's contents while holding the monitor for the
      // whole helper call.
      arraySetterHelper(longArray, LONG_QNAME);
    }
  }

  /**
   * Sets ith "long" element
   */
  @Override
  public void setLongArray(final int i, final LongItem long1) {
    synchronized (monitor()) {
      check_orphaned();
      LongItem target = null;
      target = (LongItem) get_store().find_element_user(LONG_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies long1 into the child found at i, leaving the child's position unchanged.
      target.set(long1);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "long" element
   */
  @Override
  public LongItem insertNewLong(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      LongItem target = null;
      // Inserts an empty long element at position i among the long children and returns it for the
      // caller to fill.
      target = (LongItem) get_store().insert_element_user(LONG_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "long"
   * element
   */
  @Override
  public LongItem addNewLong() {
    synchronized (monitor()) {
      check_orphaned();
      LongItem target = null;
      // Always appends after any existing long children.
      target = (LongItem) get_store().add_element_user(LONG_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "long" element
   */
  @Override
  public void removeLong(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // The remaining long children shift down to close the gap.
      get_store().remove_element(LONG_QNAME, i);
    }
  }

  /**
   * Gets a List of "string" elements
   */
  @Override
  public List<StringItem> getStringList() {
    // A live view of the string children; it keeps no copy, so its contents always match the store
    // at the moment of each call.
    final class StringList extends AbstractList<StringItem> {
      @Override
      public StringItem get(final int i) {
        return GroupImpl.this.getStringArray(i);
      }

      @Override
      public StringItem set(final int i, final StringItem o) {
        final StringItem old = GroupImpl.this.getStringArray(i);
        GroupImpl.this.setStringArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final StringItem o) {
        // Inserts an empty string element and then copies o into it; the object passed in is not
        // itself placed in the document.
        GroupImpl.this.insertNewString(i).set(o);
      }

      @Override
      public StringItem remove(final int i) {
        final StringItem old = GroupImpl.this.getStringArray(i);
        GroupImpl.this.removeString(i);
        return old;
      }

      @Override
      public int size() {
        // Recounted on every call, so the view agrees with changes made through the other string
        // methods.
        return GroupImpl.this.sizeOfStringArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new StringList();
    }
  }

  /**
   * Gets array of all "string" elements
   */
  @Override
  public StringItem[] getStringArray() {
    synchronized (monitor()) {
      check_orphaned();
      final List targetList = new java.util.ArrayList();
      // Fills the list with the string children in document order; an empty group gives a
      // zero-length array.
      get_store().find_all_element_users(STRING_QNAME, targetList);
      final StringItem[] result = new StringItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "string" element
   */
  @Override
  public StringItem getStringArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      StringItem target = null;
      // A null result means no string child exists at position i, which is turned into an
      // exception below.
      target = (StringItem) get_store().find_element_user(STRING_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "string" element
   */
  @Override
  public int sizeOfStringArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(STRING_QNAME);
    }
  }

  /**
   * Sets array of all "string" element
   */
  @Override
  public void setStringArray(final StringItem[] stringArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces the whole sequence of string children in one helper call made under the monitor.
      arraySetterHelper(stringArray, STRING_QNAME);
    }
  }

  /**
   * Sets ith "string" element
   */
  @Override
  public void setStringArray(final int i, final StringItem string1) {
    synchronized (monitor()) {
      check_orphaned();
      StringItem target = null;
      target = (StringItem) get_store().find_element_user(STRING_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Overwrites the existing string child in place instead of removing it and inserting a new
      // one, so sibling order is preserved.
      target.set(string1);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "string"
   * element
   */
  @Override
  public StringItem insertNewString(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      StringItem target = null;
      // Returns the new empty element at position i so the caller can set its contents.
      target = (StringItem) get_store().insert_element_user(STRING_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "string"
   * element
   */
  @Override
  public StringItem addNewString() {
    synchronized (monitor()) {
      check_orphaned();
      StringItem target = null;
      target = (StringItem) get_store().add_element_user(STRING_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "string" element
   */
  @Override
  public void removeString(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // Later string children move down by one index after this removal.
      get_store().remove_element(STRING_QNAME, i);
    }
  }

  /**
   * Gets a List of "secret" elements
   */
  @Override
  public List<SecretItem> getSecretList() {
    // A live view of the secret children that forwards get, set, add, remove and size to the
    // indexed secret methods.
    final class SecretList extends AbstractList<SecretItem> {
      @Override
      public SecretItem get(final int i) {
        return GroupImpl.this.getSecretArray(i);
      }

      @Override
      public SecretItem set(final int i, final SecretItem o) {
        final SecretItem old = GroupImpl.this.getSecretArray(i);
        GroupImpl.this.setSecretArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final SecretItem o) {
        // Copies o into a freshly inserted empty secret element rather than placing o itself in
        // the document.
        GroupImpl.this.insertNewSecret(i).set(o);
      }

      @Override
      public SecretItem remove(final int i) {
        // Fetched first because after removeSecret(i) the index names the following secret child.
        final SecretItem old = GroupImpl.this.getSecretArray(i);
        GroupImpl.this.removeSecret(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfSecretArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new SecretList();
    }
  }

  /**
   * Gets array of all "secret" elements
   */
  @Override
  public SecretItem[] getSecretArray() {
    synchronized (monitor()) {
      check_orphaned();
      final List targetList = new java.util.ArrayList();
      // Collects the secret children in document order; the resulting array is a snapshot of how
      // many there are now.
      get_store().find_all_element_users(SECRET_QNAME, targetList);
      final SecretItem[] result = new SecretItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "secret" element
   */
  @Override
  public SecretItem getSecretArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      SecretItem target = null;
      // Position i counts only secret elements; a position with no child yields null here and an
      // exception below.
      target = (SecretItem) get_store().find_element_user(SECRET_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "secret" element
   */
  @Override
  public int sizeOfSecretArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(SECRET_QNAME);
    }
  }

  /**
   * Sets array of all "secret" element
   */
  @Override
  public void setSecretArray(final SecretItem[] secretArray) {
    synchronized (monitor()) {
      check_orphaned();
      // The whole set of secret children is replaced in a single helper call made under the lock.
      arraySetterHelper(secretArray, SECRET_QNAME);
    }
  }

  /**
   * Sets ith "secret" element
   */
  @Override
  public void setSecretArray(final int i, final SecretItem secret) {
    synchronized (monitor()) {
      check_orphaned();
      SecretItem target = null;
      target = (SecretItem) get_store().find_element_user(SECRET_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies the given value into the existing secret child; the child object and its position
      // stay the same.
      target.set(secret);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "secret"
   * element
   */
  @Override
  public SecretItem insertNewSecret(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      SecretItem target = null;
      target = (SecretItem) get_store().insert_element_user(SECRET_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "secret"
   * element
   */
  @Override
  public SecretItem addNewSecret() {
    synchronized (monitor()) {
      check_orphaned();
      SecretItem target = null;
      // Appends after the last existing secret child.
      target = (SecretItem) get_store().add_element_user(SECRET_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "secret" element
   */
  @Override
  public void removeSecret(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      get_store().remove_element(SECRET_QNAME, i);
    }
  }

  /**
   * Gets a List of "encrypted" elements
   */
  @Override
  public List<EncryptedItem> getEncryptedList() {
    // A live view of the encrypted children, built the same way as the other views and holding no
    // data of its own.
    final class EncryptedList extends AbstractList<EncryptedItem> {
      @Override
      public EncryptedItem get(final int i) {
        return GroupImpl.this.getEncryptedArray(i);
      }

      @Override
      public EncryptedItem set(final int i, final EncryptedItem o) {
        final EncryptedItem old = GroupImpl.this.getEncryptedArray(i);
        GroupImpl.this.setEncryptedArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final EncryptedItem o) {
        // The inserted element starts empty and receives a copy of o's contents.
        GroupImpl.this.insertNewEncrypted(i).set(o);
      }

      @Override
      public EncryptedItem remove(final int i) {
        final EncryptedItem old = GroupImpl.this.getEncryptedArray(i);
        GroupImpl.this.removeEncrypted(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfEncryptedArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new EncryptedList();
    }
  }

  /**
   * Gets array of all "encrypted" elements
   */
  @Override
  public EncryptedItem[] getEncryptedArray() {
    synchronized (monitor()) {
      check_orphaned();
      final List targetList = new java.util.ArrayList();
      // Snapshot of the encrypted children in document order; a zero-length array when there are
      // none.
      get_store().find_all_element_users(ENCRYPTED_QNAME, targetList);
      final EncryptedItem[] result = new EncryptedItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "encrypted" element
   */
  @Override
  public EncryptedItem getEncryptedArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      EncryptedItem target = null;
      // An empty slot at position i gives null, which the next check converts to
      // IndexOutOfBoundsException.
      target = (EncryptedItem) get_store().find_element_user(ENCRYPTED_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "encrypted" element
   */
  @Override
  public int sizeOfEncryptedArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(ENCRYPTED_QNAME);
    }
  }

  /**
   * Sets array of all "encrypted" element
   */
  @Override
  public void setEncryptedArray(final EncryptedItem[] encryptedArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces every encrypted child with the array's contents, holding the monitor for the
      // whole operation.
      arraySetterHelper(encryptedArray, ENCRYPTED_QNAME);
    }
  }

  /**
   * Sets ith "encrypted" element
   */
  @Override
  public void setEncryptedArray(final int i, final EncryptedItem encrypted) {
    synchronized (monitor()) {
      check_orphaned();
      EncryptedItem target = null;
      target = (EncryptedItem) get_store().find_element_user(ENCRYPTED_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Writes encrypted into the existing child at i, so the sequence length does not change.
      target.set(encrypted);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "encrypted"
   * element
   */
  @Override
  public EncryptedItem insertNewEncrypted(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      EncryptedItem target = null;
      // Returns the new empty encrypted element at position i.
      target = (EncryptedItem) get_store().insert_element_user(ENCRYPTED_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "encrypted"
   * element
   */
  @Override
  public EncryptedItem addNewEncrypted() {
    synchronized (monitor()) {
      check_orphaned();
      EncryptedItem target = null;
      target = (EncryptedItem) get_store().add_element_user(ENCRYPTED_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "encrypted" element
   */
  @Override
  public void removeEncrypted(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // Encrypted children after position i move down by one.
      get_store().remove_element(ENCRYPTED_QNAME, i);
    }
  }

  /**
   * Gets a List of "list" elements
   */
  @Override
  public List<com.dalrevel.xmlconfig.List> getListList() {
    // Named ListList because its element type is the schema's List type; inside it the simple name
    // List would mean java.util.List, which is why com.dalrevel.xmlconfig.List is written in full
    // throughout.
    final class ListList extends AbstractList<com.dalrevel.xmlconfig.List> {
      @Override
      public com.dalrevel.xmlconfig.List get(final int i) {
        return GroupImpl.this.getListArray(i);
      }

      @Override
      public com.dalrevel.xmlconfig.List set(final int i, final com.dalrevel.xmlconfig.List o) {
        final com.dalrevel.xmlconfig.List old = GroupImpl.this.getListArray(i);
        GroupImpl.this.setListArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final com.dalrevel.xmlconfig.List o) {
        // Inserts an empty list element at i and copies o into it, shifting the later list
        // children up.
        GroupImpl.this.insertNewList(i).set(o);
      }

      @Override
      public com.dalrevel.xmlconfig.List remove(final int i) {
        final com.dalrevel.xmlconfig.List old = GroupImpl.this.getListArray(i);
        GroupImpl.this.removeList(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfListArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new ListList();
    }
  }

  /**
   * Gets array of all "list" elements
   */
  @Override
  public com.dalrevel.xmlconfig.List[] getListArray() {
    synchronized (monitor()) {
      check_orphaned();
      // Here the unqualified List is java.util.List, holding the store's child objects; the array
      // built from it uses the schema's List type.
      final List targetList = new java.util.ArrayList();
      get_store().find_all_element_users(LIST_QNAME, targetList);
      final com.dalrevel.xmlconfig.List[] result = new com.dalrevel.xmlconfig.List[targetList
              .size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "list" element
   */
  @Override
  public com.dalrevel.xmlconfig.List getListArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      com.dalrevel.xmlconfig.List target = null;
      // The cast is to the schema's List type; position i counts only list elements.
      target = (com.dalrevel.xmlconfig.List) get_store().find_element_user(LIST_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "list" element
   */
  @Override
  public int sizeOfListArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(LIST_QNAME);
    }
  }

  /**
   * Sets array of all "list" element
   */
  @Override
  public void setListArray(final com.dalrevel.xmlconfig.List[] listArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces all list children in one helper call made under the monitor.
      arraySetterHelper(listArray, LIST_QNAME);
    }
  }

  /**
   * Sets ith "list" element
   */
  @Override
  public void setListArray(final int i, final com.dalrevel.xmlconfig.List list) {
    synchronized (monitor()) {
      check_orphaned();
      com.dalrevel.xmlconfig.List target = null;
      target = (com.dalrevel.xmlconfig.List) get_store().find_element_user(LIST_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies the given value into the existing list child at i, keeping its position.
      target.set(list);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "list"
   * element
   */
  @Override
  public com.dalrevel.xmlconfig.List insertNewList(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      com.dalrevel.xmlconfig.List target = null;
      target = (com.dalrevel.xmlconfig.List) get_store().insert_element_user(LIST_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "list"
   * element
   */
  @Override
  public com.dalrevel.xmlconfig.List addNewList() {
    synchronized (monitor()) {
      check_orphaned();
      com.dalrevel.xmlconfig.List target = null;
      // Appends a new empty list element after the existing ones.
      target = (com.dalrevel.xmlconfig.List) get_store().add_element_user(LIST_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "list" element
   */
  @Override
  public void removeList(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      get_store().remove_element(LIST_QNAME, i);
    }
  }

  /**
   * Gets a List of "choice" elements
   */
  @Override
  public List<Choice> getChoiceList() {
    // A live view of the choice children, forwarding each call to the indexed choice methods.
    final class ChoiceList extends AbstractList<Choice> {
      @Override
      public Choice get(final int i) {
        return GroupImpl.this.getChoiceArray(i);
      }

      @Override
      public Choice set(final int i, final Choice o) {
        final Choice old = GroupImpl.this.getChoiceArray(i);
        GroupImpl.this.setChoiceArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final Choice o) {
        // Copies o into a newly inserted empty choice element at position i.
        GroupImpl.this.insertNewChoice(i).set(o);
      }

      @Override
      public Choice remove(final int i) {
        // Read before removal, since index i would then refer to the next choice child.
        final Choice old = GroupImpl.this.getChoiceArray(i);
        GroupImpl.this.removeChoice(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfChoiceArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new ChoiceList();
    }
  }

  /**
   * Gets array of all "choice" elements
   */
  @Override
  public Choice[] getChoiceArray() {
    synchronized (monitor()) {
      check_orphaned();
      final List targetList = new java.util.ArrayList();
      // Gathers the choice children in document order; an empty result gives a zero-length array.
      get_store().find_all_element_users(CHOICE_QNAME, targetList);
      final Choice[] result = new Choice[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "choice" element
   */
  @Override
  public Choice getChoiceArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      Choice target = null;
      // A null result means there is no choice child at position i, which is reported below as an
      // index error.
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
  @Override
  public int sizeOfChoiceArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(CHOICE_QNAME);
    }
  }

  /**
   * Sets array of all "choice" element
   */
  @Override
  public void setChoiceArray(final Choice[] choiceArray) {
    synchronized (monitor()) {
      check_orphaned();
      // The whole choice sequence is replaced under the lock.
      arraySetterHelper(choiceArray, CHOICE_QNAME);
    }
  }

  /**
   * Sets ith "choice" element
   */
  @Override
  public void setChoiceArray(final int i, final Choice choice) {
    synchronized (monitor()) {
      check_orphaned();
      Choice target = null;
      target = (Choice) get_store().find_element_user(CHOICE_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Overwrites the existing choice child in place.
      target.set(choice);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "choice"
   * element
   */
  @Override
  public Choice insertNewChoice(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      Choice target = null;
      // Returns the new empty choice element so the caller can fill it.
      target = (Choice) get_store().insert_element_user(CHOICE_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "choice"
   * element
   */
  @Override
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
  @Override
  public void removeChoice(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // Later choice children move down by one index.
      get_store().remove_element(CHOICE_QNAME, i);
    }
  }

  /**
   * Gets a List of "schedule" elements
   */
  @Override
  public List<ScheduleItem> getScheduleList() {
    // A live view of the schedule children with the same forwarding design as the other views.
    final class ScheduleList extends AbstractList<ScheduleItem> {
      @Override
      public ScheduleItem get(final int i) {
        return GroupImpl.this.getScheduleArray(i);
      }

      @Override
      public ScheduleItem set(final int i, final ScheduleItem o) {
        final ScheduleItem old = GroupImpl.this.getScheduleArray(i);
        GroupImpl.this.setScheduleArray(i, o);
        return old;
      }

      @Override
      public void add(final int i, final ScheduleItem o) {
        // Copies o into a fresh schedule element inserted at position i.
        GroupImpl.this.insertNewSchedule(i).set(o);
      }

      @Override
      public ScheduleItem remove(final int i) {
        final ScheduleItem old = GroupImpl.this.getScheduleArray(i);
        GroupImpl.this.removeSchedule(i);
        return old;
      }

      @Override
      public int size() {
        return GroupImpl.this.sizeOfScheduleArray();
      }
    }

    synchronized (monitor()) {
      check_orphaned();
      return new ScheduleList();
    }
  }

  /**
   * Gets array of all "schedule" elements
   */
  @Override
  public ScheduleItem[] getScheduleArray() {
    synchronized (monitor()) {
      check_orphaned();
      final List targetList = new java.util.ArrayList();
      // Collects the schedule children in document order into a snapshot array.
      get_store().find_all_element_users(SCHEDULE_QNAME, targetList);
      final ScheduleItem[] result = new ScheduleItem[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  /**
   * Gets ith "schedule" element
   */
  @Override
  public ScheduleItem getScheduleArray(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      ScheduleItem target = null;
      // Position i counts only schedule elements; a missing child turns into the exception below.
      target = (ScheduleItem) get_store().find_element_user(SCHEDULE_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  /**
   * Returns number of "schedule" element
   */
  @Override
  public int sizeOfScheduleArray() {
    synchronized (monitor()) {
      check_orphaned();
      return get_store().count_elements(SCHEDULE_QNAME);
    }
  }

  /**
   * Sets array of all "schedule" element
   */
  @Override
  public void setScheduleArray(final ScheduleItem[] scheduleArray) {
    synchronized (monitor()) {
      check_orphaned();
      // Replaces every schedule child with the array's contents while holding the monitor.
      arraySetterHelper(scheduleArray, SCHEDULE_QNAME);
    }
  }

  /**
   * Sets ith "schedule" element
   */
  @Override
  public void setScheduleArray(final int i, final ScheduleItem schedule) {
    synchronized (monitor()) {
      check_orphaned();
      ScheduleItem target = null;
      target = (ScheduleItem) get_store().find_element_user(SCHEDULE_QNAME, i);
      if (target == null) {
        throw new IndexOutOfBoundsException();
      }
      // Copies schedule into the existing child at i, leaving the sequence length unchanged.
      target.set(schedule);
    }
  }

  /**
   * Inserts and returns a new empty value (as xml) as the ith "schedule"
   * element
   */
  @Override
  public ScheduleItem insertNewSchedule(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      ScheduleItem target = null;
      target = (ScheduleItem) get_store().insert_element_user(SCHEDULE_QNAME, i);
      return target;
    }
  }

  /**
   * Appends and returns a new empty value (as xml) as the last "schedule"
   * element
   */
  @Override
  public ScheduleItem addNewSchedule() {
    synchronized (monitor()) {
      check_orphaned();
      ScheduleItem target = null;
      // Appends a new empty schedule element after any existing ones.
      target = (ScheduleItem) get_store().add_element_user(SCHEDULE_QNAME);
      return target;
    }
  }

  /**
   * Removes the ith "schedule" element
   */
  @Override
  public void removeSchedule(final int i) {
    synchronized (monitor()) {
      check_orphaned();
      // Schedule children after position i shift down by one.
      get_store().remove_element(SCHEDULE_QNAME, i);
    }
  }

  /**
   * Gets a List of "lookup" elements
   */
  public java.util.List<com.dalrevel.xmlconfig.Lookup> getLookupList()
  {
    // A live view of the lookup children; like the other views it forwards every call, here to the
    // lookup methods, which lack @Override.
    final class LookupList extends java.util.AbstractList<com.dalrevel.xmlconfig.Lookup>
    {
      @Override
      public com.dalrevel.xmlconfig.Lookup get(int i)
        { return GroupImpl.this.getLookupArray(i); }

      @Override
      public com.dalrevel.xmlconfig.Lookup set(int i, com.dalrevel.xmlconfig.Lookup o)
      {
        com.dalrevel.xmlconfig.Lookup old = GroupImpl.this.getLookupArray(i);
        GroupImpl.this.setLookupArray(i, o);
        return old;
      }

      /**
       * Inserts an empty lookup element and copies o into it, so the object passed in is not
       * placed in the document.
       */
      @Override
      public void add(int i, com.dalrevel.xmlconfig.Lookup o)
        { GroupImpl.this.insertNewLookup(i).set(o); }

      @Override
      public com.dalrevel.xmlconfig.Lookup remove(int i)
      {
        // Read before removeLookup(i), because afterwards index i names the following lookup
        // child.
        com.dalrevel.xmlconfig.Lookup old = GroupImpl.this.getLookupArray(i);
        GroupImpl.this.removeLookup(i);
        return old;
      }

      @Override
      public int size()
        { return GroupImpl.this.sizeOfLookupArray(); }

    }

    // The lock covers only the orphan check and the construction of the view.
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
    synchronized (monitor())
    {
      check_orphaned();
      // Uses a typed list in place of the raw list used by the other array getters; the result is
      // the same snapshot in document order.
      java.util.List<com.dalrevel.xmlconfig.Lookup> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Lookup>();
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
      // A position with no lookup child gives null, which is reported below as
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
      return get_store().count_elements(LOOKUP_QNAME);
    }
  }

  /**
   * Sets array of all "lookup" element  WARNING: This method is not atomicaly synchronized.
   */
  public void setLookupArray(com.dalrevel.xmlconfig.Lookup[] lookupArray)
  {
    // Calls check_orphaned() and arraySetterHelper directly, without wrapping them in monitor() as
    // the other whole-array setters do.
    check_orphaned();
    arraySetterHelper(lookupArray, LOOKUP_QNAME);
  }

  /**
   * Sets ith "lookup" element
   */
  public void setLookupArray(int i, com.dalrevel.xmlconfig.Lookup lookup)
  {
    // Hands the whole operation to the inherited generatedSetterHelperImpl, with
    // KIND_SETTERHELPER_ARRAYITEM selecting the form that addresses the lookup child at position
    // i; this method itself does no find, null check, orphan check or locking.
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
      // Returns the new empty lookup element at position i for the caller to fill.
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
      // Lookup children after position i move down by one.
      get_store().remove_element(LOOKUP_QNAME, i);
    }
  }

  /**
   * Gets the "hidden" attribute
   */
  @Override
  public boolean getHidden() {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue) get_store().find_attribute_user(HIDDEN_QNAME);
      // An absent attribute reads as false, so getHidden cannot tell an unset attribute from
      // hidden="false"; isSetHidden makes that distinction.
      if (target == null) {
        return false;
      }
      // getBooleanValue reads the attribute through the schema boolean type, whose lexical forms
      // "true" and "1" both give true.
      return target.getBooleanValue();
    }
  }

  /**
   * Gets (as xml) the "hidden" attribute
   */
  @Override
  public XmlBoolean xgetHidden() {
    synchronized (monitor()) {
      check_orphaned();
      XmlBoolean target = null;
      // Returns null rather than false when the attribute is absent, unlike getHidden.
      target = (XmlBoolean) get_store().find_attribute_user(HIDDEN_QNAME);
      return target;
    }
  }

  /**
   * True if has "hidden" attribute
   */
  @Override
  public boolean isSetHidden() {
    synchronized (monitor()) {
      check_orphaned();
      // Reports only whether the attribute exists, whatever its value.
      return get_store().find_attribute_user(HIDDEN_QNAME) != null;
    }
  }

  /**
   * Sets the "hidden" attribute
   */
  @Override
  public void setHidden(final boolean hidden) {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue) get_store().find_attribute_user(HIDDEN_QNAME);
      // The attribute is added only when it is missing, so repeated calls overwrite the one
      // attribute instead of adding another.
      if (target == null) {
        target = (SimpleValue) get_store().add_attribute_user(HIDDEN_QNAME);
      }
      target.setBooleanValue(hidden);
    }
  }

  /**
   * Sets (as xml) the "hidden" attribute
   */
  @Override
  public void xsetHidden(final XmlBoolean hidden) {
    synchronized (monitor()) {
      check_orphaned();
      XmlBoolean target = null;
      target = (XmlBoolean) get_store().find_attribute_user(HIDDEN_QNAME);
      if (target == null) {
        target = (XmlBoolean) get_store().add_attribute_user(HIDDEN_QNAME);
      }
      // Copies the value of the given XmlBoolean into the attribute; the argument object is not
      // attached to the document.
      target.set(hidden);
    }
  }

  /**
   * Unsets the "hidden" attribute
   */
  @Override
  public void unsetHidden() {
    synchronized (monitor()) {
      check_orphaned();
      // After removal getHidden reads false and xgetHidden returns null.
      get_store().remove_attribute(HIDDEN_QNAME);
    }
  }

  /**
   * Gets the "generated" attribute
   */
  @Override
  public boolean getGenerated() {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue) get_store().find_attribute_user(GENERATED_QNAME);
      // As with hidden, an absent generated attribute reads as false, indistinguishable from an
      // explicit false without isSetGenerated.
      if (target == null) {
        return false;
      }
      return target.getBooleanValue();
    }
  }

  /**
   * Gets (as xml) the "generated" attribute
   */
  @Override
  public XmlBoolean xgetGenerated() {
    synchronized (monitor()) {
      check_orphaned();
      XmlBoolean target = null;
      // Null when the attribute is absent, which lets callers tell missing from false.
      target = (XmlBoolean) get_store().find_attribute_user(GENERATED_QNAME);
      return target;
    }
  }

  /**
   * True if has "generated" attribute
   */
  @Override
  public boolean isSetGenerated() {
    synchronized (monitor()) {
      check_orphaned();
      // True whenever the attribute exists, even if its value is false.
      return get_store().find_attribute_user(GENERATED_QNAME) != null;
    }
  }

  /**
   * Sets the "generated" attribute
   */
  @Override
  public void setGenerated(final boolean generated) {
    synchronized (monitor()) {
      check_orphaned();
      SimpleValue target = null;
      target = (SimpleValue) get_store().find_attribute_user(GENERATED_QNAME);
      // Creates the attribute on first use, so setGenerated works on a group that never carried
      // it.
      if (target == null) {
        target = (SimpleValue) get_store().add_attribute_user(GENERATED_QNAME);
      }
      target.setBooleanValue(generated);
    }
  }

  /**
   * Sets (as xml) the "generated" attribute
   */
  @Override
  public void xsetGenerated(final XmlBoolean generated) {
    synchronized (monitor()) {
      check_orphaned();
      XmlBoolean target = null;
      target = (XmlBoolean) get_store().find_attribute_user(GENERATED_QNAME);
      if (target == null) {
        target = (XmlBoolean) get_store().add_attribute_user(GENERATED_QNAME);
      }
      // Copies the given value into the existing or newly added attribute.
      target.set(generated);
    }
  }

  /**
   * Unsets the "generated" attribute
   */
  @Override
  public void unsetGenerated() {
    synchronized (monitor()) {
      check_orphaned();
      // Drops the attribute, after which getGenerated falls back to false.
      get_store().remove_attribute(GENERATED_QNAME);
    }
  }
}
