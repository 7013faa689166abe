/*
 * Reads and changes a user's policy flags, such as locked or disabled, through named boolean
 * attributes. processAttributes turns each attribute into a flag-to-value entry. action applies
 * every entry to the user and combines the results into one success tag. read lists each mapped
 * flag the user currently has.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.utility.xml.Element;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Handles policy operations (locking, disabling etc)
 */
public final class PolicyActuator extends AbstractUserFunctionActuator
{
	/**
	 * An hash map of the string to flags
	 */
	private static final HashMap<String, PolicyFlag> STRING_FLAG = new HashMap<String, PolicyFlag>(
			PolicyFlag.values().length);

	static
	{
		// Attribute names accepted on the element; the key set is also what the constructor
		// registers as its supported attributes.
		STRING_FLAG.put("changePin", PolicyFlag.CHANGEPIN_FIRST_LOGIN);
		STRING_FLAG.put("disabled", PolicyFlag.DISABLED);
		STRING_FLAG.put("locked", PolicyFlag.LOCKED);
		STRING_FLAG.put("pinNeverExpires", PolicyFlag.PIN_NEVER_EXPIRES);
		STRING_FLAG.put("deleted", PolicyFlag.DELETED);
		STRING_FLAG.put("inactive", PolicyFlag.INACTIVE);
	}

	/**
	 * A collection of flags to set
	 */
	private Map<PolicyFlag, Boolean> flags = new HashMap<PolicyFlag, Boolean>(
			STRING_FLAG.size());

	public PolicyActuator()
	{
		super("Policy", STRING_FLAG.keySet());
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
		// Starts true and is ANDed with each flag result, so one failed flag makes the whole tag
		// false.
		boolean success = true;

		PINsafeUser u = user.getUser();

		for (Map.Entry<PolicyFlag, Boolean> e : flags.entrySet())
		{
			PolicyFlag flagType = e.getKey();
			Boolean flagValue = e.getValue();

			// The non-short-circuit &= still applies every remaining flag after a failure.
			success &= u.setPolicyFlag(flagType, flagValue);

			// Clearing LOCKED also resets the lock and reset counters and sends the user an unlock
			// message; setting it does none of this.
			if (flagType == PolicyFlag.LOCKED && !flagValue)
			{
				/*
				 * Reset bfails to 0 to allow user to login by setting locked to
				 * false
				 */
				u.resetLockCount();
				u.resetResetCount();
				MessageDispatcher.sendAccountUnlocked(u);
			}
		}

		return tag(success);
	}

	@Override
	void processAttributes(Attributes a)
	{
		int n = a.getLength();

		// Walks the attributes from last to first; Boolean.parseBoolean treats only "true", in any
		// case, as true, so "yes" clears a flag.
		while (n-- > 0)
		{
			flags.put(STRING_FLAG.get(a.getQName(n)), Boolean.parseBoolean(a
					.getValue(n)));
		}
	}

	@Override
	public Element read(PINsafeUser u)
	{
		// Only flags the user has are written, each as "true"; absent flags produce no attribute.
		required = true;
		Element e = tag(true);

		Set<PolicyFlag> pFlags = u.getPolicyFlags();

		for (Map.Entry<String, PolicyFlag> entry : STRING_FLAG.entrySet())
		{
			if (pFlags.contains(entry.getValue()))
			{
				e.addAttribute(new String[] { entry.getKey(), "true" });
			}
		}

		return e;
	}
}
