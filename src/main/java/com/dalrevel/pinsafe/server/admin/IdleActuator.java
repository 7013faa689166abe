/*
 * Reports users who have been idle since a given date. processAttributes must run before action:
 * it reads the required "since" attribute and parses it into date, turning a missing or unparsable
 * value into a SAXException carrying an error code. action then asks the current mode for idle
 * users in the inherited repositoryId, with that date as the cutoff. It emits one User element per
 * result, with one attribute per recorded activity timestamp.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class IdleActuator extends AbstractActuator
{
	public static final String ADMIN_ERROR_INVALID_START_DATE = "ADMIN_ERROR_INVALID_START_DATE";

	public static final String ADMIN_ERROR_MISSING_START_DATE = "ADMIN_ERROR_MISSING_START_DATE";

	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(IdleActuator.class);

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "repository", "since" });

	/**
	 * Gives each of the four reported activity kinds the attribute name used on the User element.
	 */
	private static final Map<Activity, String> ACTIVITY_STRING;
	static
	{
		ACTIVITY_STRING = new HashMap<Activity, String>(4);
		ACTIVITY_STRING.put(Activity.ACCOUNT_CREATED, "created");
		ACTIVITY_STRING.put(Activity.USER_LOGIN, "lastLogin");
		ACTIVITY_STRING.put(Activity.CHANGE_PIN, "changePin");
		ACTIVITY_STRING.put(Activity.SELF_RESET, "selfReset");
	}

	private Date date;

	/**
	 * Default-locale date style, so "since" must be written in the server locale's date pattern;
	 * the parse yields midnight of that day in the default time zone.
	 */
	private DateFormat format = DateFormat.getDateInstance();

	private String since;

	public IdleActuator()
	{
		super("Idle", true, SUPPORTED_ATTRIBUTES);
	}

	@Override
	final Element action(int id)
	{
		LOGGER.info("LOG_REPORT_IDLE_USERS");
		Element e = super.action(id);

		// The parsed date becomes a Timestamp cutoff for the idle-user query.
		for (Database.UserIdleActivity u : ModeManager.getMode()
				.getIdleUsers(repositoryId, new Timestamp(date.getTime())))
		{
			Element idle = new Element("User", new String[][] { { "name",
					u.username } });

			for (Map.Entry<Activity, Timestamp> entry : u.timestamps.entrySet())
			{
				// The value is Timestamp.toString output, in the form yyyy-mm-dd
				// hh:mm:ss.fffffffff.
				idle.addAttribute(new String[] {
						ACTIVITY_STRING.get(entry.getKey()),
						entry.getValue().toString() });
			}

			e.addContent(idle);
		}

		return e;
	}

	@Override
	void processAttributes(Attributes a) throws SAXException
	{
		// The superclass processes the shared attributes before "since" is checked.
		super.processAttributes(a);

		since = a.getValue("since");

		if (since == null)
		{
			throw new SAXException(ADMIN_ERROR_MISSING_START_DATE);
		}

		try
		{
			// DateFormat.parse reads from the start of the string and can ignore trailing text
			// after a valid date.
			date = format.parse(since);
		}
		catch (ParseException e)
		{
			throw new SAXException(ADMIN_ERROR_INVALID_START_DATE);
		}
	}
}
