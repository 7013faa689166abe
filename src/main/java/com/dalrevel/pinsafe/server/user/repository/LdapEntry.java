/*
 * Models one directory entry by its distinguished name, with its object class types, an optional
 * username, attribute values, child entries and an optional error. The static factories map a null
 * or blank name to one shared empty entry, and a name that will not parse to an error entry, so
 * callers get an entry instead of an exception. Equality, ordering and hash codes all use the DN
 * string from getFqdn. The parent and child tests compare parsed names and treat the empty entry
 * as the root.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.utility.LdapEncoding;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

public class LdapEntry implements Comparable<LdapEntry> {
	
	private static LdapEntry emptyEntry = null;

	/**
	 * Created lazily once and returned to every caller. isEmpty tests for this exact instance, and
	 * children or attributes added to it are seen by every holder.
	 */
	public static synchronized LdapEntry getEmptyEntry() {
		if (emptyEntry == null) {
			emptyEntry = new LdapEntry((Name)null, new String[0], "", null, null);
		}
		return emptyEntry;
	}

	public static LdapEntry getEntry(Name name) {
		return getEntry(name, new String[0]);
	}

	public static LdapEntry getEntry(Name name, String[] types) {
		if (name == null) return getEmptyEntry();
		if (name.size() == 0) return getEmptyEntry();
		return new LdapEntry(name, types, "", null, null);
	}
	
	/**
	 * Keeps the error, and also the name if it parses. An unparseable name gives an entry with no
	 * name, whose getFqdn is empty.
	 */
	public static LdapEntry getErrorEntry(String name, Throwable error) {
		try {
			return new LdapEntry(new LdapName(name), new String[0], "", null, error);
		} catch (InvalidNameException e) {
			return new LdapEntry((Name)null, new String[0], "", null, error);
		}
	}

	public static LdapEntry getLdapEntry(String ldapName) {
		return getLdapEntry(ldapName, new String[0], "", null);
	}

	public static LdapEntry getLdapEntry(String ldapName, Attributes attrs) {
		return getLdapEntry(ldapName, new String[0], "", attrs);
	}

	public static LdapEntry getLdapEntry(String ldapName, List<String> types) {
		return getLdapEntry(ldapName, types.toArray(new String[0]), "", null);
	}

	public static LdapEntry getLdapEntry(String ldapName, List<String> types, Attributes attrs) {
		return getLdapEntry(ldapName, types.toArray(new String[0]), "", attrs);
	}
	
	public static LdapEntry getLdapEntry(String ldapName, List<String> types, String username) {
		return getLdapEntry(ldapName, types.toArray(new String[0]), username, null);
	}

	public static LdapEntry getLdapEntry(String ldapName, List<String> types, String username, Attributes attrs) {
		return getLdapEntry(ldapName, types.toArray(new String[0]), username, attrs);
	}
	
	public static LdapEntry getLdapEntry(String ldapName, String username) {
		return getLdapEntry(ldapName, new String[0], username, null);
	}
	
	public static LdapEntry getLdapEntry(String ldapName, String[] types) {
		return getLdapEntry(ldapName, types, "", null);
	}
	
	public static LdapEntry getLdapEntry(String ldapName, String[] types, Attributes attrs) {
		return getLdapEntry(ldapName, types, "", attrs);
	}
	
	public static LdapEntry getLdapEntry(String ldapName, String[] types, String username) {
		return getLdapEntry(ldapName, types, username, null);
	}

	/**
	 * Every getLdapEntry overload ends here, defaulting to no types, an empty username and no
	 * attributes. The name is parsed as given, while getScriptEntry first decodes escapes.
	 */
	public static LdapEntry getLdapEntry(String ldapName, String[] types, String username, Attributes attrs) {
		if (ldapName == null) return getEmptyEntry();
		if ("".equals(ldapName)) return getEmptyEntry();
		String path = getLdapString(ldapName);
		try {
			return new LdapEntry(new LdapName(path), types, username, attrs, null);
		} catch (InvalidNameException e) {
			return getErrorEntry(path, e);
		} catch (IllegalArgumentException e) {
			return getErrorEntry(path, e);
		} 
	}

	private static String getLdapString(String ldapString) {
		return ldapString;
	}

	/**
	 * Drops the leftmost RDN and decodes the rest as a script name. For cn=a,ou=b,dc=c the parent
	 * is ou=b,dc=c. A single RDN leaves an empty string, so the shared empty entry comes back. An
	 * empty or unparseable name has no prefix to take and yields an error entry.
	 */
	public static LdapEntry getParentEntry(String scriptName) {
		try {
			LdapName child = new LdapName(scriptName);
			return getScriptEntry(child.getPrefix(child.size() - 1).toString(), new String[0], "");
		} catch (InvalidNameException | IndexOutOfBoundsException e) {
			return getErrorEntry(scriptName, e);
		} 
	}
	
	public static LdapEntry getScriptEntry(String scriptName) {
		return getScriptEntry(scriptName, new String[0], "");
	}

	public static LdapEntry getScriptEntry(String scriptName, String[] types) {
		return getScriptEntry(scriptName, types, "");
	}

	public static LdapEntry getScriptEntry(String scriptName, String[] types, String username) {
		if (scriptName == null) return getEmptyEntry();
		if ("".equals(scriptName)) return getEmptyEntry();
		String path = getScriptString(scriptName);
		try {
			return new LdapEntry(new LdapName(path), types, username, null, null);
		} catch (InvalidNameException e) {
			return getErrorEntry(path, e);
		} catch (IllegalArgumentException e) {
			return getErrorEntry(path, e);
		}
	}
	
	// Decodes "%3d", "%20" and "#hex;" escapes used in script-supplied names
	private static String getScriptString(String scriptString) {
		if (scriptString == null) return "";
		if ("".equals(scriptString)) return "";
		// A name wrapped in double quotes is returned unchanged, with no escapes decoded.
		if ((scriptString.length() > 1) && (scriptString.charAt(0) == '"') && scriptString.endsWith("\"")) {
			return scriptString;
		}
		// Only the lowercase form %3d is replaced.
		String work = scriptString.replace("%3d", "=").replace("%20", " ");
		StringBuilder result = new StringBuilder();
		int pos1 = 0;
		int pos2 = work.indexOf('#');
		int wlen = work.length();
		int pos3;
		char c;
		// Each #hex; sequence becomes the one char with that hex code. In cn#41;b, pos2 is 2 and
		// the semicolon is at 5, so "41" parses to 'A', copying resumes at 6, and the result is
		// cnAb.
		while ((pos2 >= 0) && (pos2 < wlen)) {
			if (pos2 > pos1) result.append(work.substring(pos1, pos2));
			pos3 = work.indexOf(';', pos2);
			// A # with no later semicolon is kept as is, and scanning resumes just after it.
			if (pos3 < 0) {
				result.append('#');
				pos3 = pos2;
			} else {
				try {
					c = (char)Integer.parseInt(work.substring(++pos2, pos3), 16);
					result.append(c);
				} catch (NumberFormatException e) {
					result.append('#');
					// pos2 was advanced past the #, so this points pos3 back at the # itself. The
					// text after it, such as zz; in #zz;, is then copied unchanged. An empty code,
					// as in #;, also ends up here.
					pos3 = pos2 - 1;
				}
			}
			pos1 = pos3 + 1;
			if (pos1 < wlen) pos2 = work.indexOf('#', pos1);
			else pos2 = -1;
		}
		if (pos1 < wlen) result.append(work.substring(pos1));
		return result.toString();
	}
	
	/**
	 * A separate entry with no name, such as an error entry, is not counted as empty.
	 */
	public static boolean isEmpty(LdapEntry entry) {
		if (entry == null) return true;
		if (entry == emptyEntry) return true;
		return false;
	}

	private final Name name;
	private final String text;
	private final String[] types;
	private final List<LdapEntry> children;
	private String username;
	
	/**
	 * The attributes map is declared below, but its initializer runs before this body, so
	 * addAttributes can fill it here. text is only ever null.
	 */
	private LdapEntry(Name name, String[] types, String username, Attributes attrs, Throwable error) {
		this.name = name;
		this.text = null;
		this.username = username;
		this.types = types == null ? new String[0] : types;
		this.children = new LinkedList<LdapEntry>();
		if (attrs != null) this.addAttributes(attrs);
		this.error = error;
	}
	
	/**
	 * Sorted by attribute name and case-sensitive, so lookups must use the exact case stored.
	 */
	private final Map<String, String[]> attributes = new TreeMap<String, String[]>();
	private final Throwable error; 
	
	public void addAll(Map<String, String[]> attrs) {
		for(Map.Entry<String, String[]> entry : attrs.entrySet()) {
			this.setAttribute(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Each JNDI attribute becomes a String[] of its values' toString forms, with null values
	 * skipped. A NamingException during enumeration ends the loop and keeps the attributes already
	 * read.
	 */
	private void addAttributes(Attributes attrs) {
		NamingEnumeration<? extends Attribute> attrEnum;
		Attribute attr;
		NamingEnumeration<?> valEnum;
		Object value;
		List<String> values;
		attrEnum = attrs.getAll();
		try {
			while (attrEnum.hasMore()) {
				attr = attrEnum.next();
				valEnum = attr.getAll();
				values = new ArrayList<String>(attr.size());
				while (valEnum.hasMore()) {
					value = valEnum.next();
					if (value != null) values.add(value.toString());
				}
				attributes.put(attr.getID(), values.toArray(new String[0]));
			}
		} catch (NamingException e) {
		}
	}

	public void addChild(LdapEntry child) {
		children.add(child);
	}
	
	public void clearChildren() {
		children.clear();
	}

	/**
	 * Compares the DN strings as written, case-sensitively, and equals and hashCode do the same.
	 * So CN=a and cn=a are different entries here, even though LdapName treats them as equal.
	 */
	public int compareTo(LdapEntry entry) {
		return this.getFqdn().compareTo(entry.getFqdn());
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof LdapEntry) && getFqdn().equals(((LdapEntry)obj).getFqdn());
	}
	
	public String forLink() {
		return LdapEncoding.encodeLdapString(this.getFqdn());
	}
	
	public String[] getAttribute(String name) {
		return attributes.get(name);
	}
	
	public Set<String> getAttributeNames() {
		return attributes.keySet();
	}

	public List<LdapEntry> getChildren() {
		return children;
	}
	
	public Throwable getError() {
		return error;
	}
	
	public String getFqdn() {
		if (name == null) return "";
		return name.toString();
	}
	
	public Name getName() {
		return name;
	}
	
	/**
	 * Returns the leftmost RDN, which LdapName stores at the highest index: for cn=a,ou=b that is
	 * cn=a. An entry without a name returns the empty string.
	 */
	public String getNameString() {
		if (name == null || name.size() == 0) {
			if (text == null) return "";
			return text;
		}
		return name.get(name.size() - 1);
	}
	
	public Name getParentName() {
		if (name == null || name.size() == 0) {
			return null;
		}
		return name.getPrefix(name.size() - 1);
	}

	public String[] getTypes() {
		return this.types;
	}
	
	public String getUsername() {
		return this.username;
	}

	public void setUsername(String uname) {
		this.username = uname;
	}
	
	@Override
	public int hashCode() {
		return getFqdn().hashCode();
	}
	
	public boolean hasType(String type) {
		for (String t : this.types) {
			if (t.equalsIgnoreCase(type)) return true;
		}
		return false;
	}
	
	/**
	 * An error on either side gives false. The empty entry acts as the root: every named entry is
	 * its child, and it is the child of nothing. Otherwise LdapName.startsWith compares from the
	 * rightmost RDN, so cn=a,ou=b is a child of ou=b, and an entry is also a child of itself.
	 */
	public boolean isChildOf(LdapEntry entry) {
		if (entry == null) return false;
		if (entry.isError()) return false;
		if (isError()) return false;
		if (isEmpty(this)) return false;
		if (isEmpty(entry)) return true;
		return getName().startsWith(entry.getName());
	}
	
	public boolean isChildOf(LdapName name) {
		return isChildOf(getEntry(name));
	}
	
	/**
	 * The string is parsed without script decoding. A malformed name becomes an error entry, so
	 * the answer is false.
	 */
	public boolean isChildOf(String name) {
		return isChildOf(getLdapEntry(name));
	}

	public boolean isError() {
		return error != null;
	}

	/**
	 * The mirror of isChildOf, except that the empty entry is the parent of every entry not in
	 * error, including itself.
	 */
	public boolean isParentOf(LdapEntry entry) {
		if (entry == null) return false;
		if (entry.isError()) return false;
		if (isError()) return false;
		if (isEmpty(this)) return true;
		if (isEmpty(entry)) return false;
		return entry.getName().startsWith(getName());
	}
	
	public boolean isParentOf(LdapName name) {
		return isParentOf(getEntry(name));
	}
	
	public boolean isParentOf(String name) {
		return isParentOf(getLdapEntry(name));
	}

	/**
	 * A null or empty array removes the attribute, and null or empty strings are dropped from the
	 * values. So ["a", "", null, "b"] is stored as ["a", "b"], while [""] removes the attribute.
	 * An array with no blanks is stored as the same array the caller passed.
	 */
	public void setAttribute(String name, String[] values) {
		if (values == null || values.length == 0) {
			attributes.remove(name);
		} else {
			boolean empty = false;
			for (String value : values) {
				if (value == null || "".equals(value)) {
					empty = true;
					break;
				}
			}
			if (empty) {
				if (values.length == 1) {
					attributes.remove(name);
				} else {
					ArrayList<String> realValues = new ArrayList<String>(values.length);
					for (String value : values) {
						if (value != null && !"".equals(value)) realValues.add(value);
					}
					if (realValues.size() == 0) {
						attributes.remove(name);
					} else {
						attributes.put(name, realValues.toArray(new String[0]));
					}
				}
			} else {
				attributes.put(name, values);
			}
		}
	}

	@Override
	public String toString() {
		return getFqdn();
	}
}
