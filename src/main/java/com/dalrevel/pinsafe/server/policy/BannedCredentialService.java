/*
 * Holds the banned-PIN patterns in one shared instance and checks PINs against them.
 * registerConfiguration must run first: it binds the policy list, adds this object as a listener
 * and loads the patterns. Each reload rebuilds the pattern list from the stored entries.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Service to manage banned PINs
 */
public class BannedCredentialService implements ConfigurationListener
{
	private static class Holder
	{
		private static BannedCredentialService instance =
			new BannedCredentialService();
	}
	
	public static BannedCredentialService getInstance()
	{
		return Holder.instance;
	}

	/**
	 * An entry is valid only if the whole trimmed text is 4 to 10 characters, each a digit or the
	 * ? wildcard, e.g. "8??4".
	 */
	private Pattern pinPattern = Pattern.compile("[\\d\\x3F]{4,10}");
	private ConfigurationGroup bannedGroup;
	/**
	 * Each load swaps in a new list and never edits the old one in place, so bannedPin reads a
	 * complete old or new list without locking. The list is empty until the first load, so every
	 * PIN passes until then.
	 */
	private volatile List<Pattern> pinPatterns = new ArrayList<Pattern>();
	private ConfigurationList bannedList;

	private BannedCredentialService()
	{
	}

	/**
	 * Returns true if aPin fully matches any pattern. For example, "8??4" compiles to 8\d\d4,
	 * which bans 8504 but not 85041.
	 */
	public boolean bannedPin(String aPin)
	{
		for (Pattern pattern : pinPatterns)
		{
			if (pattern.matcher(aPin).matches())
				return true;
		}
		
		return false;
	}

	private void loadBannedPatterns()
	{
		List<Pattern> patterns = new ArrayList<Pattern>();
		synchronized (bannedList)
		{
			// Walks backward so that deleting index ii leaves the positions of the lower,
			// unvisited entries unchanged.
			for (int ii = bannedList.length() - 1; ii >= 0; ii--)
			{
				String badpin = bannedList.getString(ii, "badpin").trim();
				// Invalid entries such as "12a4" are deleted from the stored list, not just
				// skipped.
				if (validPattern(badpin))
					patterns.add(Pattern.compile(badpin.replaceAll("\\x3F",
									"\\\\d")));
				else
					bannedList.deleteElement(ii);
			}
		}
		pinPatterns = patterns;
	}

	public void registerConfiguration()
	{
		bannedGroup = ConfigurationStore.getSection("policy").
									registerGroup("bannedpin");
		bannedList = bannedGroup.getList("bannedpins");
		bannedList.setNameItem("badpin");
		bannedList.registerString("badpin", "");
		bannedGroup.addListener(this);
		loadBannedPatterns();
	}

	public void reloadConfiguration(ConfigurationGroup aGroup,
		List<String> errors, List<String> infoMessages)
	{
		loadBannedPatterns();
	}

	private boolean validPattern(String aExpression)
	{
		return pinPattern.matcher(aExpression).matches();
	}
}
