/*
 * Handles a User element of an admin request. It reads the required name attribute, then hands
 * itself to the operation actuator it was built with, which calls back into create, delete, read,
 * update, reset, message, strings or syncUser. Each of these looks the user up through the current
 * mode manager, acts on it, closes the PINsafeUser in a finally block and returns a result element
 * built with tag. Nested function elements get a back-reference to this actuator, and create and
 * update answer through the base class action for the saved repository id.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An actuator for creating user objects that can then be configured with the given fields.
 */
public abstract class AbstractUserActuator extends AbstractActuator
{

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractUserActuator.class);
	
	/**
	 * Only the name attribute is accepted, and processAttributes makes it mandatory.
	 */
	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[]{"name"});
	
	// children
	private final Map<String,Class<? extends AbstractActuator>> childMap;
	
	/**
	 * When false, getActuator returns null for every child element, so the parser rejects a User
	 * element that has nested content.
	 */
	private final boolean allowChildren;
	
	// own
	private String name;
	/**
	 * Decides which public operation runs, because action passes this actuator to its execute
	 * method.
	 */
	private final AbstractUserOperationActuator operation;
	/**
	 * Each operation sets this to the user it loads and closes it in that operation's finally
	 * block before returning. getUser exposes it to child actuators.
	 */
	private PINsafeUser user;
	
	private static ConfigurationGroup policyGroup = null;

	/**
	 * The child map lists the element names allowed under User and the class built for each, and
	 * read instantiates every class in it.
	 */
	public AbstractUserActuator(final Map<String,Class<? extends AbstractActuator>> childMap, final AbstractUserOperationActuator o, final boolean childrenOk)
	{
		super("User", true, SUPPORTED_ATTRIBUTES);
		allowChildren = childrenOk;
		this.childMap = childMap;
		operation = o;
	}
	
    @Override
	final Element action(final int id)
	{
		// The -1 sentinel means no id has been recorded yet, so only the first id received is kept
		// and later calls reuse it.
		if(repositoryId == -1)
		{
			repositoryId = id;
		}
		// Double dispatch: the operation picks which public method of this class runs, so a Delete
		// operation, for example, calls delete.
		return operation.execute(this);
	}
    
    /**
     * Runs the base class action with the stored repository id, and create and update return its
     * result as their response.
     */
    private Element configure(){
    	return super.action(repositoryId);
    }
    

    /**
	 * Creates a new user object.
	 */
    public final Element create(String repos)
    {
    	// Creation goes ahead only while the existing user count is strictly below the licensed
    	// core user count. With 100 licensed and 100 existing, 100 < 100 is false, so a warning is
    	// logged and the result is a failure tag.
    	if (ModeManager.getMode().getTotalUserCount() < LicenseStore.getInstance().getNumberOfCoreUsers())
    	{
    			// The repository name must be a known agent repository; otherwise the error is
    			// logged and no user is added.
    			if (!AgentManager.getInstance().isRepository(repos)) {
    				LOGGER.error("CREATE_USER_NOT_REPOS",repos);
    				return tag(false);
    			}
				// The name is passed twice to addUser, and a null result means the user data could
				// not be created.
				if ((user = ModeManager.getMode().addUser(name,name,repositoryId,repos)) != null)
				{
					final StringTuple transport = UserTransportFacade.getInstance().getAlertTransportTuple(user.getUsername(), user.getServerName());
					// A missing alert transport is audited with an empty destination; otherwise
					// the tuple's second value is used.
					final String transDest = transport == null ? "" : transport.b();
					AuditLogger.create(user, transDest);
		
					try
					{
						return configure();
					}
					finally
					{
						// The user is closed only after configure returns, so the configuration
						// step runs while the new user is still open.
						user.close();
					}
				}
				else
				{
					LOGGER.warn("LOG_CREATE_USER_PINSAFE_DATA_FAIL", name);
				}
    	}
		else
		{
			LOGGER.warn("LOG_LICENSE_USER_VIOLATION");
		}
	
		return tag(false);
    }

    /**
     * Deletes a user.
     */
    public final Element delete()
    {
    	// Looks the user up by name alone, while removeUser below also passes the repository id.
    	final PINsafeUser userData = ModeManager.getMode().getUser(name);
    	if(userData != null)
    	{
	    	final String transDest;
	    	// The alert destination is captured and the user closed before removeUser runs. The
	    	// audit entry written after a successful removal uses the captured value.
	    	try
		    {
	    		final StringTuple transport = UserTransportFacade.getInstance().getAlertTransportTuple(userData.getUsername(), userData.getServerName());
				transDest = transport == null ? "" : transport.b();
		    }
			finally
			{
				userData.close();
			}

			if (ModeManager.getMode().removeUser(name,repositoryId))
	    	{
				AuditLogger.delete(name,transDest);
	    		return tag(true);
	    	}
	    	else
	    	{
	    		LOGGER.warn("LOG_DELETE_USER_FAIL_API", name);
	    	}
		}
    	else
    	{
    		LOGGER.warn("LOG_DELETE_NONEXISTENT_USER_API", name);
    	}
		return tag(false);
    }
    
    @Override
    final AbstractActuator getActuator(final String child)
    {
    	AbstractUserFunctionActuator f = null;
    	
    	// Children are built only when allowed. Because of the cast, every class in the child map
    	// must produce an AbstractUserFunctionActuator, and each one gets a link back to this user
    	// actuator.
    	if(allowChildren && (f = (AbstractUserFunctionActuator) super.getActuator(child)) != null)
    	{
    		f.setUser(this);
    	}
    	
    	// A null return makes the parser reject the child element as malformed.
    	return f;
    }
    
    @Override
    final Map<String,Class<? extends AbstractActuator>> getChildActuatorMap()
    {
        return childMap;
	}
    
    public final PINsafeUser getUser()
    {
    	return user;
    }

    /**
     * Sends user security strings.
     */
    public final Element message()
    {
    	if ((user = ModeManager.getMode().getUser(name, repositoryId)) != null)
    	{
            LOGGER.info("LOG_CREATE_SECURITY_STRINGS", name);
            try
			{
				return tag(MessageDispatcher.sendSecurityStrings(user, true));
			}
			finally
			{
				user.close();
			}
    	}
    	else
    	{
    		LOGGER.warn("LOG_CREATE_SECURITY_STRINGS_ATTEMPT_API", name);
    	}
    	
    	return tag(false);
    }

    @Override
    final void processAttributes(final Attributes attributes) throws SAXException
    {
    	// get the user name
        if((name = attributes.getValue("name")) == null)
        {
        	throw new SAXException("ADMIN_ERROR_MISSING_NAME");
        }
        
        setResponseAttributes(new String[][]{
        	{"name", name}
        	});
    }

    /**
     * Reads user core data.
     */
    public final Element read()
    {
    	if ((user = ModeManager.getMode().getUser(name, repositoryId)) != null)
    	{
            LOGGER.info("LOG_READ_USER_PINSAFE_DATA", name);
    		try
			{
    			// The response is built here rather than through tag and holds one child result
    			// per entry in the child map.
    			final Element e = new Element("User",new String[][]{{"name",name}});
    			// Iteration follows the map's own order. For AdminUserActuator's TreeMap that is
    			// sorted by element name, so Alert comes first and String last.
    			for(Class<? extends AbstractActuator> f : childMap.values())
    			{
    				try
                    {
    					// Each child class is instantiated fresh through its no-argument
    					// constructor and asked to read the loaded user. setUser is not called on
    					// these instances, and a class that cannot be instantiated adds nothing.
    					e.addContent(((AbstractUserFunctionActuator)f.newInstance()).read(user));
                    }
                    catch(InstantiationException x)
                    {
                    }
                    catch(IllegalAccessException x)
                    {
                    }
    			}
    			return e;
			}
			finally
			{
				user.close();
			}
    	}
    	else
    	{
    		LOGGER.warn("LOG_READ_USER_ATTEMPT_API",name);
    	}

    	return tag(false);
    }

    private void sendCredentialsAndProvisionCode(){

    	// Both flags come from the general group of the policy section and are read on every call.
    	final boolean sendProvision = ConfigurationStore.getSection("policy").getGroup("general").getBoolean("sendprovisioncode");
    	final boolean sendCredentials = ConfigurationStore.getSection("policy").getGroup("general").getBoolean("createcredentials");

		// Nothing is sent unless a user is loaded and credential creation is enabled.
		if(user != null && sendCredentials)
		{
			boolean created = MessageDispatcher.setAndSendCredentials(user);
			// The provision code is sent only when all four hold: credentials were created,
			// sending the code is enabled, the user holds the SWIVLET right, and a LocalAuth
			// exists for the name.
			if(created && sendProvision && user.getRights().contains(UserRight.SWIVLET))
			{
				LocalAuth auth = LocalAuth.authForUser(name);
				if(auth != null)
				{
					// The user is reprovisioned before the quick provision sends the code.
					user.reprovision();
					auth.quickProvision("sendprovisioncode", null, true);
				}
			}
		}
    }

    /**
     * Resets user credentials and sends them.
     */
    public final Element reset()
    {
        if((user = ModeManager.getMode().getUser(name, repositoryId)) != null)
        {
            LOGGER.info("LOG_RESET_USER_CREDENTIALS", name);
			try
			{
				// The result of setting and sending the credentials becomes the response tag.
				return tag(MessageDispatcher.setAndSendCredentials(user));
			}
			finally
			{
				user.close();
			}
        }
        else
        {
        	LOGGER.warn("LOG_RESET_USER_CREDENTIALS_ATTEMPT_API", name);
        }
        
        return tag(false);
    }

    /**
     * Sends user security strings.
     */
    public final Element strings()
    {
        if ((user = ModeManager.getMode().getUser(name, repositoryId)) != null)
        {
            LOGGER.info("LOG_CREATE_SECURITY_STRINGS", name);
			try
			{
				return tag(MessageDispatcher.sendSecurityStrings(user, true));
			}
			finally
			{
				user.close();
			}
    	}
    	else
    	{
    		LOGGER.warn("LOG_CREATE_SECURITY_STRINGS_ATTEMPT_API", name);
    	}
    	
    	return tag(false);
    }

    /**
	 * Create/update user objects.
	 */
    public final Element syncUser(String repository)
    {
    	Element e;
        // An existing user in this repository is updated; otherwise one is created.
        user = ModeManager.getMode().getUser(name, repositoryId);
        try
        {
			if (user != null)
			{
				e = update(user);
			}
			else
			{
				e = create(repository);

				// When we create a new user, the syncuser command will send new credentials and provisioning code if required
				// So we need new user object which was just created
				user = ModeManager.getMode().getUser(name, repositoryId);
				// Runs whatever create returned. If creation failed and the lookup above yields
				// null, its own null check makes it do nothing.
				sendCredentialsAndProvisionCode();
			}
			return e;
        }
        finally
        {
        	// Closes whichever user object is current: the updated one, or the one fetched again
        	// after creation.
        	if (user != null)
        	{
        		user.close();
            }
        }
    }

    /**
	 * Update user object.
	 */
    public final Element update()
	{
		if ((user = ModeManager.getMode().getUser(name, repositoryId)) != null)
		{
            LOGGER.info("LOG_UPDATE_USER_PINSAFE_DATA", name);
			try
			{
				return update(user);
			}
			finally
			{
				user.close();
			}
		}
		else
		{
			LOGGER.warn("LOG_UPDATE_USER_PINSAFE_DATA_ATTEMPT_API", name);
		}
		return tag(false);
	}

    
    /**
     * Runs the child configuration through configure and is shared by update() and syncUser.
     */
    public final Element update(final PINsafeUser user)
    {
        return configure();
    }
}
