/*
 * Grants and revokes a user's rights through named boolean attributes. processAttributes records
 * each named right with its value. action applies these changes to the user's current rights set
 * and stores the result through setRights. read lists each mapped right the user holds.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.utility.xml.Element;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Handles rights actions (manipulating rights, obtaining eligible rights etc)
 */
public final class RightsActuator extends AbstractUserFunctionActuator
{
	/**
	 * An hash map of the string to rights
	 */
	private static final HashMap<String, UserRight> STRING_RIGHT;
	static
	{
		// ADMIN and RADIUS are excluded from the sizing and have no attribute name, so this
		// element cannot change them.
		EnumSet<UserRight> disallowedRights = EnumSet.of(UserRight.ADMIN,
				UserRight.RADIUS);
		STRING_RIGHT = new HashMap<String, UserRight>(
				EnumSet.complementOf(disallowedRights).size());
		// Attribute names accepted on the element; the key set is also what the constructor
		// registers as supported.
		STRING_RIGHT.put("dual", UserRight.DUAL);
		STRING_RIGHT.put("helpdesk", UserRight.HELPDESK);
		STRING_RIGHT.put("pinless", UserRight.PINLESS);
		STRING_RIGHT.put("single", UserRight.SINGLE);
		STRING_RIGHT.put("swivlet", UserRight.SWIVLET);
		STRING_RIGHT.put("telephony", UserRight.TELEPHONY);
	}

	/**
	 * A collection of rights to grant or revoke
	 */
	private Map<UserRight, Boolean> delta = new HashMap<UserRight, Boolean>(
			STRING_RIGHT.size());

	public RightsActuator()
	{
		super("Rights", STRING_RIGHT.keySet());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractActuator#action(int)
	 */
	@Override
	Element action(int id)
	{
		PINsafeUser u = user.getUser();
		// The set from getRights is edited and passed back, so rights not named in delta keep
		// their current state.
		Set<UserRight> rights = u.getRights();

		for (Map.Entry<UserRight, Boolean> e : delta.entrySet())
		{
			// true grants the right and false revokes it; revoking a right the user lacks leaves
			// the set unchanged.
			if (e.getValue().booleanValue())
			{
				rights.add(e.getKey());
			}
			else
			{
				rights.remove(e.getKey());
			}
		}
		// The tag reports whatever setRights returns.
		return tag(u.setRights(rights));
	}

	@Override
	void processAttributes(Attributes a)
	{
		int n = a.getLength();

		// Boolean.parseBoolean turns any value other than "true", in any case, into a revoke.
		while (n-- > 0)
		{
			delta.put(STRING_RIGHT.get(a.getQName(n)), Boolean.parseBoolean(a
					.getValue(n)));
		}
	}

	@Override
	public Element read(PINsafeUser u)
	{
		// Only the mapped rights the user holds are written, each as "true".
		required = true;
		Element e = tag(true);

		Set<UserRight> rights = u.getRights();

		for (Map.Entry<String, UserRight> entry : STRING_RIGHT.entrySet())
		{
			if (rights.contains(entry.getValue()))
			{
				e.addAttribute(new String[] { entry.getKey(), "true" });
			}
		}

		return e;
	}
}
