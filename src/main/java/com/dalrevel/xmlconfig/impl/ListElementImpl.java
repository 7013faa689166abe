/*
 * Gives typed access to one XML element of the listElement complex type, whose content is held in
 * an XMLBeans store reached through get_store(), since the class keeps no fields of its own. Eight
 * repeated child elements, each keyed by its own namespaced QName constant, get the same set of
 * operations: a live List view, a snapshot array, indexed get and set, size, insert, append and
 * remove. Every List call is routed to the indexed methods. Two unqualified boolean attributes,
 * readonly and expanded, can be read, read as XML, tested, written and unset. Nearly every method
 * locks monitor() and calls check_orphaned() before it touches the store, so each single store
 * operation runs under the shared lock.
 */
package com.dalrevel.xmlconfig.impl;

import com.dalrevel.xmlconfig.BooleanListElement;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.ListElement;
import com.dalrevel.xmlconfig.LongListElement;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.StringListElement;

import java.util.AbstractList;
import java.util.List;

/**
   * An XML listElement.
   *
   * This is a complex type.
   */
  public class ListElementImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl
      implements ListElement {
    /**
     * The store matches children by full QName, namespace included. A child with the same local
     * name in another namespace is therefore not found, counted or removed by any of these
     * methods.
     */
    private static final javax.xml.namespace.QName BOOLEAN_QNAME =
        new javax.xml.namespace.QName(
            "http://dalrevel.com/xmlconfig", "boolean");
    private static final javax.xml.namespace.QName LONG_QNAME =
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "long");
    private static final javax.xml.namespace.QName STRING_QNAME =
        new javax.xml.namespace.QName(
            "http://dalrevel.com/xmlconfig", "string");
    private static final javax.xml.namespace.QName SECRET_QNAME =
        new javax.xml.namespace.QName(
            "http://dalrevel.com/xmlconfig", "secret");
    private static final javax.xml.namespace.QName ENCRYPTED_QNAME =
        new javax.xml.namespace.QName(
            "http://dalrevel.com/xmlconfig", "encrypted");
    private static final javax.xml.namespace.QName CHOICE_QNAME =
        new javax.xml.namespace.QName(
            "http://dalrevel.com/xmlconfig", "choice");
    private static final javax.xml.namespace.QName MAP_QNAME =
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "map");
    private static final javax.xml.namespace.QName LOOKUP_QNAME =
        new javax.xml.namespace.QName("http://dalrevel.com/xmlconfig", "lookup");
    /**
     * The attribute QNames use the empty namespace, so readonly and expanded are matched only as
     * unqualified attributes, unlike the namespaced child elements above.
     */
    private static final javax.xml.namespace.QName READONLY_QNAME =
        new javax.xml.namespace.QName("", "readonly");
    private static final javax.xml.namespace.QName EXPANDED_QNAME =
        new javax.xml.namespace.QName("", "expanded");

    /**
     * The constructor only forwards the schema type; all element and attribute content lives in
     * the store, not in fields of this class.
     */
    public ListElementImpl(org.apache.xmlbeans.SchemaType sType) {
      super(sType);
    }

    /**
     * Returns a view, not a copy. Every call on the list goes back to the store through the
     * indexed boolean methods, so changes made through the array methods show up in it and the
     * other way round. The lock is held only while the view object is built; each later list call
     * takes it again on its own.
     */
    public List<BooleanListElement> getBooleanList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public BooleanListElement get(int i) {
            // Index i counts only boolean children. With children boolean, string, boolean, get(1)
            // returns the third child, which is the second boolean.
            return ListElementImpl.this.getBooleanArray(i);
          }

          @Override
          public BooleanListElement set(int i, BooleanListElement o) {
            // Reading the old element and writing the new value are two separate locked calls, so
            // another thread holding the monitor can change the children between them.
            BooleanListElement old = ListElementImpl.this.getBooleanArray(i);
            ListElementImpl.this.setBooleanArray(i, o);
            return old;
          }

          @Override
          public void add(int i, BooleanListElement o) {
            // AbstractList.add(o) calls add(size(), o). With two booleans present that is add(2,
            // o), which inserts an empty third boolean at the end and then fills it with the
            // content of o.
            ListElementImpl.this.insertNewBoolean(i).set(o);
          }

          @Override
          public BooleanListElement remove(int i) {
            BooleanListElement old = ListElementImpl.this.getBooleanArray(i);
            // Only this call changes the store; the element fetched just before it is what the
            // List contract returns to the caller.
            ListElementImpl.this.removeBoolean(i);
            return old;
          }

          @Override
          public int size() {
            // Size is recounted from the store on each call rather than cached, so it follows
            // inserts and removals made by any path.
            return ListElementImpl.this.sizeOfBooleanArray();
          }
        };
      }
    }

    /**
     * Builds a snapshot of all boolean children in document order; later inserts or removals do
     * not change the returned array.
     */
    public BooleanListElement[] getBooleanArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<BooleanListElement> targetList = new java.util.ArrayList<>();
        // The store adds to targetList each child whose QName equals BOOLEAN_QNAME and skips all
        // others. With no matches the result is a zero-length array, not null.
        get_store().find_all_element_users(BOOLEAN_QNAME, targetList);
        BooleanListElement[] result = new BooleanListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    /**
     * Indexed read that the list view's get, set and remove all rely on for the element at i.
     */
    public BooleanListElement getBooleanArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        BooleanListElement target = null;
        target =
            (BooleanListElement) get_store().find_element_user(BOOLEAN_QNAME, i);
        // The store returns null when there is no ith boolean, for example when i equals
        // sizeOfBooleanArray(). That case becomes an IndexOutOfBoundsException with no message.
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    /**
     * Counts only boolean children, matching the index space used by every other boolean method.
     */
    public int sizeOfBooleanArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(BOOLEAN_QNAME);
      }
    }

    public void setBooleanArray(BooleanListElement[] BooleanListElementArray) {
      synchronized (monitor()) {
        check_orphaned();
        // arraySetterHelper makes the boolean children match the given array, one element per
        // entry; children with other QNames are not part of this call.
        arraySetterHelper(BooleanListElementArray, BOOLEAN_QNAME);
      }
    }

    /**
     * Unlike insertNewBoolean, this never adds an element: i must already name an existing boolean
     * child.
     */
    public void setBooleanArray(int i, BooleanListElement boolean_) {
      synchronized (monitor()) {
        check_orphaned();
        BooleanListElement target = null;
        target =
            (BooleanListElement) get_store().find_element_user(BOOLEAN_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        // The existing element object stays where it is and takes on the value of boolean_, so
        // references to it obtained earlier see the new value.
        target.set(boolean_);
      }
    }

    /**
     * Inserts an empty boolean before the current ith boolean and shifts the later ones up by one.
     * Passing sizeOfBooleanArray() as i places it after the last boolean.
     */
    public BooleanListElement insertNewBoolean(int i) {
      synchronized (monitor()) {
        check_orphaned();
        BooleanListElement target = null;
        target =
            (BooleanListElement) get_store().insert_element_user(BOOLEAN_QNAME, i);
        return target;
      }
    }

    /**
     * Appends an empty boolean after the last existing one and returns it for the caller to fill;
     * it counts in sizeOfBooleanArray() at once.
     */
    public BooleanListElement addNewBoolean() {
      synchronized (monitor()) {
        check_orphaned();
        BooleanListElement target = null;
        target =
            (BooleanListElement) get_store().add_element_user(BOOLEAN_QNAME);
        return target;
      }
    }

    /**
     * Later booleans shift down by one. Removing several by ascending index therefore skips
     * elements; removing from the highest index down does not.
     */
    public void removeBoolean(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(BOOLEAN_QNAME, i);
      }
    }

    /**
     * Same live-view pattern as getBooleanList, bound to the long children and their indexed
     * methods.
     */
    public List<LongListElement> getLongList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public LongListElement get(int i) {
            return ListElementImpl.this.getLongArray(i);
          }

          @Override
          public LongListElement set(int i, LongListElement o) {
            LongListElement old = ListElementImpl.this.getLongArray(i);
            ListElementImpl.this.setLongArray(i, o);
            return old;
          }

          @Override
          public void add(int i, LongListElement o) {
            // No bounds check runs here before insertNewLong; the index goes straight to the
            // store. With no long children, add(0, o) creates the first one.
            ListElementImpl.this.insertNewLong(i).set(o);
          }

          @Override
          public LongListElement remove(int i) {
            LongListElement old = ListElementImpl.this.getLongArray(i);
            ListElementImpl.this.removeLong(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfLongArray();
          }
        };
      }
    }

    /**
     * Snapshot of the long children in document order; a zero-length array when there are none.
     */
    public LongListElement[] getLongArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<LongListElement> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(LONG_QNAME, targetList);
        LongListElement[] result = new LongListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public LongListElement getLongArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        LongListElement target = null;
        target = (LongListElement) get_store().find_element_user(LONG_QNAME, i);
        // A missing ith long becomes IndexOutOfBoundsException, the same rule every indexed getter
        // in this class follows.
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfLongArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(LONG_QNAME);
      }
    }

    /**
     * Replaces the whole group of long children in one call, leaving string, boolean and the other
     * groups as they are.
     */
    public void setLongArray(LongListElement[] longArray) {
      synchronized (monitor()) {
        check_orphaned();
        arraySetterHelper(longArray, LONG_QNAME);
      }
    }

    /**
     * Overwrites an existing long in place. To add one instead, use insertNewLong or addNewLong.
     */
    public void setLongArray(int i, LongListElement long_) {
      synchronized (monitor()) {
        check_orphaned();
        LongListElement target = null;
        target = (LongListElement) get_store().find_element_user(LONG_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        target.set(long_);
      }
    }

    public LongListElement insertNewLong(int i) {
      synchronized (monitor()) {
        check_orphaned();
        LongListElement target = null;
        target = (LongListElement) get_store().insert_element_user(LONG_QNAME, i);
        return target;
      }
    }

    /**
     * The returned element is already part of the document, so sizeOfLongArray() grows by one even
     * before any value is set on it.
     */
    public LongListElement addNewLong() {
      synchronized (monitor()) {
        check_orphaned();
        LongListElement target = null;
        target = (LongListElement) get_store().add_element_user(LONG_QNAME);
        return target;
      }
    }

    /**
     * Indexes after i shift down by one, which the list view's remove relies on to keep positions
     * contiguous.
     */
    public void removeLong(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(LONG_QNAME, i);
      }
    }

    /**
     * Live view over the string children. Secret and encrypted children share the
     * StringListElement type but are not included here.
     */
    public List<StringListElement> getStringList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public StringListElement get(int i) {
            return ListElementImpl.this.getStringArray(i);
          }

          @Override
          public StringListElement set(int i, StringListElement o) {
            StringListElement old = ListElementImpl.this.getStringArray(i);
            ListElementImpl.this.setStringArray(i, o);
            return old;
          }

          @Override
          public void add(int i, StringListElement o) {
            ListElementImpl.this.insertNewString(i).set(o);
          }

          @Override
          public StringListElement remove(int i) {
            StringListElement old = ListElementImpl.this.getStringArray(i);
            ListElementImpl.this.removeString(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfStringArray();
          }
        };
      }
    }

    /**
     * Snapshot of the string children only, even though other groups hold values of the same Java
     * type.
     */
    public StringListElement[] getStringArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<StringListElement> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(STRING_QNAME, targetList);
        StringListElement[] result = new StringListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public StringListElement getStringArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        // Children named string, secret and encrypted all cast to StringListElement, so the QName
        // passed here is the only thing that keeps the groups apart.
        target = (StringListElement) get_store().find_element_user(STRING_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfStringArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(STRING_QNAME);
      }
    }

    public void setStringArray(StringListElement[] stringArray) {
      synchronized (monitor()) {
        check_orphaned();
        // Rewrites only the string children; secret and encrypted children stay as they are.
        arraySetterHelper(stringArray, STRING_QNAME);
      }
    }

    public void setStringArray(int i, StringListElement string) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().find_element_user(STRING_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        target.set(string);
      }
    }

    public StringListElement insertNewString(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().insert_element_user(STRING_QNAME, i);
        return target;
      }
    }

    public StringListElement addNewString() {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().add_element_user(STRING_QNAME);
        return target;
      }
    }

    public void removeString(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(STRING_QNAME, i);
      }
    }

    /**
     * Live view over the secret children. It returns the same element type as getStringList but
     * draws from a separately counted group.
     */
    public List<StringListElement> getSecretList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public StringListElement get(int i) {
            return ListElementImpl.this.getSecretArray(i);
          }

          @Override
          public StringListElement set(int i, StringListElement o) {
            StringListElement old = ListElementImpl.this.getSecretArray(i);
            ListElementImpl.this.setSecretArray(i, o);
            return old;
          }

          @Override
          public void add(int i, StringListElement o) {
            // Inserts at position i among secret children only; string and encrypted children keep
            // their indexes.
            ListElementImpl.this.insertNewSecret(i).set(o);
          }

          @Override
          public StringListElement remove(int i) {
            StringListElement old = ListElementImpl.this.getSecretArray(i);
            ListElementImpl.this.removeSecret(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfSecretArray();
          }
        };
      }
    }

    /**
     * Snapshot of the secret children; element values are returned as stored, with no change made
     * here.
     */
    public StringListElement[] getSecretArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<StringListElement> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(SECRET_QNAME, targetList);
        StringListElement[] result = new StringListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public StringListElement getSecretArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        // Same out-of-range rule as the other indexed getters, applied to the secret index space.
        target = (StringListElement) get_store().find_element_user(SECRET_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfSecretArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(SECRET_QNAME);
      }
    }

    public void setSecretArray(StringListElement[] secretArray) {
      synchronized (monitor()) {
        check_orphaned();
        // Replaces all secret children in one call, with the same per-name behaviour as the other
        // array setters.
        arraySetterHelper(secretArray, SECRET_QNAME);
      }
    }

    public void setSecretArray(int i, StringListElement secret) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().find_element_user(SECRET_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        target.set(secret);
      }
    }

    public StringListElement insertNewSecret(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().insert_element_user(SECRET_QNAME, i);
        return target;
      }
    }

    public StringListElement addNewSecret() {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().add_element_user(SECRET_QNAME);
        return target;
      }
    }

    public void removeSecret(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(SECRET_QNAME, i);
      }
    }

    /**
     * Live view over the encrypted children, built like the other views and with its own index
     * space.
     */
    public List<StringListElement> getEncryptedList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public StringListElement get(int i) {
            return ListElementImpl.this.getEncryptedArray(i);
          }

          @Override
          public StringListElement set(int i, StringListElement o) {
            StringListElement old = ListElementImpl.this.getEncryptedArray(i);
            ListElementImpl.this.setEncryptedArray(i, o);
            return old;
          }

          @Override
          public void add(int i, StringListElement o) {
            // Creates an empty encrypted child at position i and then copies the content of o into
            // it through set.
            ListElementImpl.this.insertNewEncrypted(i).set(o);
          }

          @Override
          public StringListElement remove(int i) {
            StringListElement old = ListElementImpl.this.getEncryptedArray(i);
            ListElementImpl.this.removeEncrypted(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfEncryptedArray();
          }
        };
      }
    }

    /**
     * Snapshot of the encrypted children; a zero-length array when there are none.
     */
    public StringListElement[] getEncryptedArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<StringListElement> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(ENCRYPTED_QNAME, targetList);
        StringListElement[] result = new StringListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public StringListElement getEncryptedArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target =
            (StringListElement) get_store().find_element_user(ENCRYPTED_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfEncryptedArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(ENCRYPTED_QNAME);
      }
    }

    public void setEncryptedArray(StringListElement[] encryptedArray) {
      synchronized (monitor()) {
        check_orphaned();
        // Replaces every encrypted child at once, leaving the string and secret groups untouched.
        arraySetterHelper(encryptedArray, ENCRYPTED_QNAME);
      }
    }

    public void setEncryptedArray(int i, StringListElement encrypted) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target =
            (StringListElement) get_store().find_element_user(ENCRYPTED_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        target.set(encrypted);
      }
    }

    public StringListElement insertNewEncrypted(int i) {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target =
            (StringListElement) get_store().insert_element_user(ENCRYPTED_QNAME, i);
        return target;
      }
    }

    public StringListElement addNewEncrypted() {
      synchronized (monitor()) {
        check_orphaned();
        StringListElement target = null;
        target = (StringListElement) get_store().add_element_user(ENCRYPTED_QNAME);
        return target;
      }
    }

    public void removeEncrypted(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(ENCRYPTED_QNAME, i);
      }
    }

    /**
     * Live view over the choice children, typed as Choice and backed by the indexed choice
     * methods.
     */
    public List<Choice> getChoiceList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public Choice get(int i) {
            return ListElementImpl.this.getChoiceArray(i);
          }

          @Override
          public Choice set(int i, Choice o) {
            Choice old = ListElementImpl.this.getChoiceArray(i);
            ListElementImpl.this.setChoiceArray(i, o);
            return old;
          }

          @Override
          public void add(int i, Choice o) {
            // Same two-step insert-then-fill as the other views: the empty choice exists in the
            // store before set runs.
            ListElementImpl.this.insertNewChoice(i).set(o);
          }

          @Override
          public Choice remove(int i) {
            Choice old = ListElementImpl.this.getChoiceArray(i);
            ListElementImpl.this.removeChoice(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfChoiceArray();
          }
        };
      }
    }

    /**
     * Snapshot of all choice children in document order.
     */
    public Choice[] getChoiceArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<Choice> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(CHOICE_QNAME, targetList);
        Choice[] result = new Choice[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public Choice getChoiceArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        Choice target = null;
        target = (Choice) get_store().find_element_user(CHOICE_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfChoiceArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(CHOICE_QNAME);
      }
    }

    public void setChoiceArray(Choice[] choiceArray) {
      synchronized (monitor()) {
        check_orphaned();
        arraySetterHelper(choiceArray, CHOICE_QNAME);
      }
    }

    public void setChoiceArray(int i, Choice choice) {
      synchronized (monitor()) {
        check_orphaned();
        Choice target = null;
        target = (Choice) get_store().find_element_user(CHOICE_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        // The found choice element is updated in place, so any earlier reference to the ith choice
        // sees the new content.
        target.set(choice);
      }
    }

    public Choice insertNewChoice(int i) {
      synchronized (monitor()) {
        check_orphaned();
        Choice target = null;
        target = (Choice) get_store().insert_element_user(CHOICE_QNAME, i);
        return target;
      }
    }

    public Choice addNewChoice() {
      synchronized (monitor()) {
        check_orphaned();
        Choice target = null;
        target = (Choice) get_store().add_element_user(CHOICE_QNAME);
        return target;
      }
    }

    public void removeChoice(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(CHOICE_QNAME, i);
      }
    }

    /**
     * Live view over the map children, typed as MapListElement and backed by the indexed map
     * methods.
     */
    public List<MapListElement> getMapList() {
      synchronized (monitor()) {
        check_orphaned();
        return new AbstractList<>() {
          @Override
          public MapListElement get(int i) {
            return ListElementImpl.this.getMapArray(i);
          }

          @Override
          public MapListElement set(int i, MapListElement o) {
            MapListElement old = ListElementImpl.this.getMapArray(i);
            ListElementImpl.this.setMapArray(i, o);
            return old;
          }

          @Override
          public void add(int i, MapListElement o) {
            // Inserts an empty map at position i among map children and then fills it from o.
            ListElementImpl.this.insertNewMap(i).set(o);
          }

          @Override
          public MapListElement remove(int i) {
            MapListElement old = ListElementImpl.this.getMapArray(i);
            ListElementImpl.this.removeMap(i);
            return old;
          }

          @Override
          public int size() {
            return ListElementImpl.this.sizeOfMapArray();
          }
        };
      }
    }

    /**
     * Snapshot of the map children; entries are the element objects from the store.
     */
    public MapListElement[] getMapArray() {
      synchronized (monitor()) {
        check_orphaned();
        java.util.List<MapListElement> targetList = new java.util.ArrayList<>();
        get_store().find_all_element_users(MAP_QNAME, targetList);
        MapListElement[] result = new MapListElement[targetList.size()];
        targetList.toArray(result);
        return result;
      }
    }

    public MapListElement getMapArray(int i) {
      synchronized (monitor()) {
        check_orphaned();
        MapListElement target = null;
        target = (MapListElement) get_store().find_element_user(MAP_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        return target;
      }
    }

    public int sizeOfMapArray() {
      synchronized (monitor()) {
        check_orphaned();
        return get_store().count_elements(MAP_QNAME);
      }
    }

    public void setMapArray(MapListElement[] mapArray) {
      synchronized (monitor()) {
        check_orphaned();
        arraySetterHelper(mapArray, MAP_QNAME);
      }
    }

    public void setMapArray(int i, MapListElement map) {
      synchronized (monitor()) {
        check_orphaned();
        MapListElement target = null;
        target = (MapListElement) get_store().find_element_user(MAP_QNAME, i);
        if (target == null) {
          throw new IndexOutOfBoundsException();
        }
        // Updates the existing ith map in place; it never adds a new map child.
        target.set(map);
      }
    }

    public MapListElement insertNewMap(int i) {
      synchronized (monitor()) {
        check_orphaned();
        MapListElement target = null;
        target = (MapListElement) get_store().insert_element_user(MAP_QNAME, i);
        return target;
      }
    }

    public MapListElement addNewMap() {
      synchronized (monitor()) {
        check_orphaned();
        MapListElement target = null;
        target = (MapListElement) get_store().add_element_user(MAP_QNAME);
        return target;
      }
    }

    public void removeMap(int i) {
      synchronized (monitor()) {
        check_orphaned();
        get_store().remove_element(MAP_QNAME, i);
      }
    }

    /**
     * Gets a List of "lookup" elements
     */
    public java.util.List<com.dalrevel.xmlconfig.Lookup> getLookupList()
    {
      // Local class doing the same job as the anonymous views above. It is declared before the
      // lock is taken, and only its construction runs under monitor().
      final class LookupList extends java.util.AbstractList<com.dalrevel.xmlconfig.Lookup>
      {
        @Override
        public com.dalrevel.xmlconfig.Lookup get(int i)
          { return ListElementImpl.this.getLookupArray(i); }

        @Override
        public com.dalrevel.xmlconfig.Lookup set(int i, com.dalrevel.xmlconfig.Lookup o)
        {
          com.dalrevel.xmlconfig.Lookup old = ListElementImpl.this.getLookupArray(i);
          // The indexed setter used here takes a different route to the store than the other
          // groups' indexed setters.
          ListElementImpl.this.setLookupArray(i, o);
          return old;
        }

        @Override
        public void add(int i, com.dalrevel.xmlconfig.Lookup o)
          { ListElementImpl.this.insertNewLookup(i).set(o); }

        @Override
        public com.dalrevel.xmlconfig.Lookup remove(int i)
        {
          com.dalrevel.xmlconfig.Lookup old = ListElementImpl.this.getLookupArray(i);
          ListElementImpl.this.removeLookup(i);
          return old;
        }

        @Override
        public int size()
          { return ListElementImpl.this.sizeOfLookupArray(); }

      }

      // The lock covers only the orphan check and building the view; each list call locks again
      // through the indexed lookup methods.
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
        java.util.List<com.dalrevel.xmlconfig.Lookup> targetList = new java.util.ArrayList<com.dalrevel.xmlconfig.Lookup>();
        // Collects only children named lookup, in document order, into a fresh list before it is
        // turned into an array.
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
        // A missing ith lookup comes back as null from the store and is turned into
        // IndexOutOfBoundsException below.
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
      check_orphaned();
      // Replaces every lookup child in one call, with the same per-name rule as the other array
      // setters.
      arraySetterHelper(lookupArray, LOOKUP_QNAME);
    }

    /**
     * Sets ith "lookup" element
     */
    public void setLookupArray(int i, com.dalrevel.xmlconfig.Lookup lookup)
    {
      // generatedSetterHelperImpl with KIND_SETTERHELPER_ARRAYITEM sets the ith lookup child to
      // the given value. This method itself neither locks monitor() nor calls check_orphaned(),
      // unlike the indexed setters of the other groups.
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
        // Inserts an empty lookup before the current ith one; the list view's add then fills it
        // through set.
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
        // Appends an empty lookup after the last one and returns it for the caller to fill.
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
        // Later lookups shift down by one index after the removal.
        get_store().remove_element(LOOKUP_QNAME, i);
      }
    }

    /** Gets the "readonly" attribute */
    public boolean getReadonly() {
      // An absent readonly attribute reads as false. Unlike getExpanded, this getter does not look
      // for a schema default.
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target =
            (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(READONLY_QNAME);
        if (target == null) {
          return false;
        }
        return target.getBooleanValue();
      }
    }

    /** Gets (as xml) the "readonly" attribute */
    public org.apache.xmlbeans.XmlBoolean xgetReadonly() {
      // Returns null when the attribute is absent, so callers must check before they use the
      // result.
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.XmlBoolean target = null;
        target =
            (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(READONLY_QNAME);
        return target;
      }
    }

    /** True if has "readonly" attribute */
    public boolean isSetReadonly() {
      synchronized (monitor()) {
        check_orphaned();
        // This is a presence test only: an attribute written with the value false still counts as
        // set.
        return get_store().find_attribute_user(READONLY_QNAME) != null;
      }
    }

    /** Sets the "readonly" attribute */
    public void setReadonly(boolean readonly) {
      synchronized (monitor()) {
        check_orphaned();
        // Find-or-create: the first call adds the attribute and later calls reuse it, so repeated
        // calls do not add a second readonly attribute.
        org.apache.xmlbeans.SimpleValue target = null;
        target =
            (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(READONLY_QNAME);
        if (target == null) {
          target =
              (org.apache.xmlbeans.SimpleValue)
                  get_store().add_attribute_user(READONLY_QNAME);
        }
        target.setBooleanValue(readonly);
      }
    }

    /** Sets (as xml) the "readonly" attribute */
    public void xsetReadonly(org.apache.xmlbeans.XmlBoolean readonly) {
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.XmlBoolean target = null;
        target =
            (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(READONLY_QNAME);
        if (target == null) {
          target =
              (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(READONLY_QNAME);
        }
        // The attribute takes the value held by the given XmlBoolean, using the same
        // find-or-create step as setReadonly.
        target.set(readonly);
      }
    }

    /** Unsets the "readonly" attribute */
    public void unsetReadonly() {
      synchronized (monitor()) {
        check_orphaned();
        // After this call getReadonly returns false and xgetReadonly returns null.
        get_store().remove_attribute(READONLY_QNAME);
      }
    }

    /** Gets the "expanded" attribute */
    public boolean getExpanded() {
      // Resolves the value in three steps: the attribute written on the element, then the schema
      // default, then false.
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target =
            (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(EXPANDED_QNAME);
        // When the element has no expanded attribute, get_default_attribute_value supplies the
        // schema default, if the schema declares one.
        if (target == null) {
          target =
              (org.apache.xmlbeans.SimpleValue)
                  get_default_attribute_value(EXPANDED_QNAME);
        }
        // False is returned only when there is neither a written attribute nor a default.
        if (target == null) {
          return false;
        }
        return target.getBooleanValue();
      }
    }

    /** Gets (as xml) the "expanded" attribute */
    public org.apache.xmlbeans.XmlBoolean xgetExpanded() {
      // Unlike xgetReadonly, this can return the schema default when the attribute is absent, and
      // returns null only when no default exists either.
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.XmlBoolean target = null;
        target =
            (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(EXPANDED_QNAME);
        if (target == null) {
          target =
              (org.apache.xmlbeans.XmlBoolean)
                  get_default_attribute_value(EXPANDED_QNAME);
        }
        return target;
      }
    }

    /** True if has "expanded" attribute */
    public boolean isSetExpanded() {
      synchronized (monitor()) {
        check_orphaned();
        // Reports only a written attribute, so it can be false while getExpanded returns a value
        // taken from the schema default.
        return get_store().find_attribute_user(EXPANDED_QNAME) != null;
      }
    }

    /** Sets the "expanded" attribute */
    public void setExpanded(boolean expanded) {
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target =
            (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(EXPANDED_QNAME);
        // Creates the attribute on first use so that the value is written on the element itself,
        // not taken from the default.
        if (target == null) {
          target =
              (org.apache.xmlbeans.SimpleValue)
                  get_store().add_attribute_user(EXPANDED_QNAME);
        }
        target.setBooleanValue(expanded);
      }
    }

    /** Sets (as xml) the "expanded" attribute */
    public void xsetExpanded(org.apache.xmlbeans.XmlBoolean expanded) {
      synchronized (monitor()) {
        check_orphaned();
        org.apache.xmlbeans.XmlBoolean target = null;
        target =
            (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(EXPANDED_QNAME);
        if (target == null) {
          target =
              (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(EXPANDED_QNAME);
        }
        // Copies the given XmlBoolean's value into the found or newly added attribute.
        target.set(expanded);
      }
    }

    /** Unsets the "expanded" attribute */
    public void unsetExpanded() {
      synchronized (monitor()) {
        check_orphaned();
        // After removal getExpanded falls back to the schema default again, not straight to false.
        get_store().remove_attribute(EXPANDED_QNAME);
      }
    }
  }
