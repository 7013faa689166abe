/*
 * Builds a read-only report of a user's recent activity. For each Activity value it asks the user
 * for up to HISTORY_COUNT entries. Each type that has entries becomes an Activity element holding
 * one Event per entry, with its address, detail and formatted time.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.xml.Element;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryListActuator extends AbstractUserFunctionActuator
{
	/**
	 * Per-type cap passed to getHistory, so a report holds at most ten events for each activity
	 * type.
	 */
	private static final int HISTORY_COUNT = 10;

	public HistoryListActuator()
	{
		super("History", new ArrayList<String>());
	}

	@Override
	Element read(PINsafeUser u)
	{
		Element result = new Element("History");

		// Uses the default locale's date-time style, so the time attribute text depends on the
		// server's locale settings.
		DateFormat fmt = DateFormat.getDateTimeInstance();

		for (Activity type : Activity.values())
		{
			List<ActivityDetails> details = u.getHistory(type,
					HISTORY_COUNT);

			// Types with no history are left out, so a user with no recorded activity yields an
			// empty History element.
			if (details.size() > 0)
			{
				Element typeElem = new Element("Activity");
				typeElem.addAttribute(new String[] { "type",
						type.toString() });

				for (ActivityDetails detail : details)
				{
					Element detailElem = new Element("Event");
					detailElem.addAttribute("address", detail.getAddress());
					detailElem.addAttribute("detail", detail.getDetail());
					detailElem.addAttribute("time", fmt.format(detail
							.getTimestamp()));
					typeElem.addContent(detailElem);
				}

				result.addContent(typeElem);
			}
		}

		return result;
	}
}
