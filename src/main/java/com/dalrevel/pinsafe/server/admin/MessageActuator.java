package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * AbstractActuator for all security messages
 */
public class MessageActuator extends AbstractUserFunctionActuator
{
	/**
	 * Message accepts a User child, which in turn accepts an Alert or String child.
	 */
	private static final TreeMap<String, Class<? extends AbstractActuator>> STRING_FUNCTION = new TreeMap<String, Class<? extends AbstractActuator>>();
	static
	{
		STRING_FUNCTION.put("User", MessageUserActuator.class);
	}

	/**
	 * Error message to return if destination attribute is not specified
	 */
	public static final String ADMIN_ERROR_MISSING_DESTINATION = "ADMIN_ERROR_MISSING_DESTINATION";
	/**
	 * Error message to return if alert or string element is not specified
	 */
	public static final String ADMIN_ERROR_MISSING_TEXT = "ADMIN_ERROR_MISSING_";
	/**
	 * The types of supported attributes this element component supports
	 */
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "repository", "dest", "text" });
	/**
	 * The destination of the message
	 */
	protected String destination;
	/**
	 * The name of the user to receive the message
	 */
	protected String userName;
	/**
	 * Indicates if alert or string attributes are used by this message request
	 */
	protected boolean useAlert = true;
	/**
	 * Delivered content
	 */
	protected String text;

	/**
	 * Default Constructor, sets the element as required and the tag name to
	 * Message
	 */
	public MessageActuator()
	{
		this("Message");
		required = true;
	}

	public MessageActuator(String elementName)
	{
		super(elementName, SUPPORTED_ATTRIBUTES);
		required = true;
	}

	/**
	 * Depends on the nested User and Alert or String elements having already set userName, text
	 * and useAlert on this instance.
	 */
	@Override
	protected Element action(int id)
	{
		Element alertTag;
		// The reply tag echoes the delivery channel: String when the destination was "string",
		// otherwise Alert.
		if (useAlert)
		{
			alertTag = new Element("Alert");
		}
		else
		{
			alertTag = new Element("String");
		}

		Element result = new Element("User");
		result.addAttribute("name", userName);
		PINsafeUser userData;

		// An unknown user and a failed send both put a false result inside the tag. A successful
		// send leaves the tag empty.
		if ((userData = ModeManager.getMode().getUser(userName)) != null)
		{
			// report failure if the message could not be delivered
			if (!MessageDispatcher.sendGenericMessage(userData, text, useAlert))
			{
				alertTag.addContent(tag(false));
			}
		}
		else
		{
			alertTag.addContent(tag(false));
		}

		result.addContent(alertTag);

		return result;
	}

	/**
	 * Only a User child is accepted, with case ignored. It gets this instance so it can record the
	 * user name here. Any other child returns null.
	 */
	@Override
	AbstractActuator getActuator(String child)
	{
		if (child.equalsIgnoreCase("User"))
		{
			return new MessageUserActuator(this);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets the destination of the message to go to
	 *
	 * @return String destination of the message
	 */
	public String getDestination()
	{
		return destination;
	}

	/**
	 * Gets the text that the message is being sent
	 *
	 * @return String text that the message is being sent to.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Gets the name of the target user destination for the message to be sent
	 *
	 * @return String representing the user name of the target user destination
	 */
	public String getUserName()
	{
		return userName;
	}

	@Override
	final void processAttributes(Attributes a) throws SAXException
	{
		super.processAttributes(a);
	}

	/**
	 * Returns <code>false</code>, null implementation
	 *
	 * @return Element result
	 */
	@Override
	public Element read(PINsafeUser u)
	{
		return new Element("Result", Boolean.FALSE.toString());
	}

	/**
	 * Sets the destination of the message to go to
	 *
	 * @param destination
	 */
	public void setDestination(String destination)
	{
		this.destination = destination;
		// The match ignores case. Any value other than "string", including "Alert", sends an
		// alert. destination must not be null.
		if (destination.equalsIgnoreCase("string"))
		{
			useAlert = false;
		}
		else
		{
			useAlert = true;
		}
	}

	/**
	 * Sets the text that the message is being sent
	 *
	 * @param text
	 *            String text
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Sets the name of the target user destination for the message to be sent
	 *
	 * @param userName
	 *            String representing the user name of the target user
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

}
