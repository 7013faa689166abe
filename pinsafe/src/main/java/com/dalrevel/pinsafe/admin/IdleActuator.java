/*
 * Produces the idle-users report. processAttributes parses the required since attribute into a
 * date, and action asks the current mode for users idle since that timestamp in repositoryId. Each
 * user becomes a User element with one attribute per recorded activity, named through a fixed
 * activity-to-attribute map. A missing or unparseable since value stops parsing with a
 * SAXException, so action depends on processAttributes having set date first.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Activity;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;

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
	public static final String										ADMIN_ERROR_INVALID_START_DATE		= "ADMIN_ERROR_INVALID_START_DATE";
	public static final String										ADMIN_ERROR_MISSING_START_DATE		= "ADMIN_ERROR_MISSING_START_DATE";
	private static final PINsafeLogger								LOGGER							= PINsafeLogger.getLogger(IdleActuator.class);
	private static final Collection<String>							SUPPORTED_ATTRIBUTES			= Arrays.asList(new String[] { "repository", "since" });
	private static final Map<Activity, String>						ACTIVITY_STRING					= new HashMap<Activity, String>(4);
	static
	{
		ACTIVITY_STRING.put(Activity.ACCOUNT_CREATED, "created");
		ACTIVITY_STRING.put(Activity.USER_LOGIN, "lastLogin");
		ACTIVITY_STRING.put(Activity.CHANGE_PIN, "changePIN");
		ACTIVITY_STRING.put(Activity.SELF_RESET, "selfReset");
	}

	private Date													date;
	/**
	 * The default date instance uses the default style and the JVM's default locale, so the
	 * accepted since text depends on that locale. Each actuator holds its own DateFormat, which is
	 * not thread-safe.
	 */
	private DateFormat												format							= DateFormat.getDateInstance();
	private String													since;

	public IdleActuator()
	{
		super("Idle", true, SUPPORTED_ATTRIBUTES);
	}

	@Override
	Element action(int userId)
	{
		LOGGER.info("LOG_REPORT_IDLE_USERS");

		Element element = super.action(userId);

		{
			for (Database.UserIdleActivity idleActivity : ModeManager.getMode().getIdleUsers(repositoryId, new Timestamp(date.getTime())))
			{
				Element user = new Element("User", new String[][]{{"name", idleActivity.username}});

				// Each activity becomes an attribute such as changePIN, whose value
				// Timestamp.toString renders in yyyy-mm-dd hh:mm:ss.fffffffff form.
				for (Map.Entry<Activity, Timestamp> timestamp : idleActivity.timestamps.entrySet()) user.addAttribute(new String[]{ACTIVITY_STRING.get(timestamp.getKey()),
						timestamp.getValue().toString()});

				element.addContent(user);
			}
		}

		return element;
	}

	@Override
	void processAttributes(Attributes attributes) throws SAXException
	{
		super.processAttributes(attributes);

		if ((since = attributes.getValue("since")) == null) throw new SAXException(ADMIN_ERROR_MISSING_START_DATE);

		try
		{
			date = format.parse(since);
		}
		catch (ParseException e)
		{
			throw new SAXException(ADMIN_ERROR_INVALID_START_DATE);
		}
	}
}
