/*
 * Handles the Alert or String child inside a message User element. start copies the child's "text"
 * attribute onto the owning MessageActuator, which later sends it. processAttributes does nothing
 * here. action just reports success, and read always returns a false Result.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MessageAlertActuator extends AbstractUserFunctionActuator
{
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "name", });
	/**
	 * The owning message request; start needs it, and only the MessageActuator constructor sets
	 * it.
	 */
	private MessageActuator ma;

	public MessageAlertActuator()
	{
		this("Alert");
	}

	/**
	 * Builds through the default constructor first, then sets the inherited user field.
	 */
	public MessageAlertActuator(AbstractUserActuator user)
	{
		this();
		this.user = user;
	}

	public MessageAlertActuator(MessageActuator m)
	{
		super("Alert", SUPPORTED_ATTRIBUTES);
		ma = m;
	}

	public MessageAlertActuator(String elementName)
	{
		super(elementName, SUPPORTED_ATTRIBUTES);
	}

	@Override
	protected Element action(int id)
	{
		// Reports success unconditionally; delivery happens in MessageActuator.action.
		return tag(true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractUserFunctionActuator
	 * #processAttributes(org.xml.sax.Attributes)
	 */
	@Override
	void processAttributes(Attributes a) throws SAXException
	{
		/*
		 * no op: attributes are not processed by this element.
		 */
	}

	@Override
	public Element read(PINsafeUser u)
	{
		return new Element("Result", Boolean.FALSE.toString());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dalrevel.pinsafe.server.admin.AbstractUserFunctionActuator
	 * #start(org.xml.sax.Attributes)
	 */
	@Override
	void start(Attributes a) throws SAXException
	{
		// The text is stored before attribute processing, which makes the child element's text the
		// message body.
		ma.setText(a.getValue("text"));
		processAttributes(a);
	}
}
