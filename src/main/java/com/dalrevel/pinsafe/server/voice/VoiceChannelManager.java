/*
 * Manages the connection to the Asterisk manager service and places phone calls for the voice
 * transport. getInstance creates one lazily built instance whose constructor registers default
 * settings. start reads the settings, logs off any previous connection, logs in again and
 * registers the event classes. The send methods build an OriginateAction aimed at a dialplan
 * extension and send it; start must have run first, because the connection and settings fields are
 * only set there. Code and confirmation events that come back are routed to their postOTC or
 * postConfirm methods, and a configuration reload simply calls start again.
 */
package com.dalrevel.pinsafe.server.voice;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.IOException;
import java.util.List;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.action.StatusAction;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.StatusCompleteEvent;

/**
 * Connects to the Asterisk manager service, originates calls and handles the
 * events that come back from the calls.
 * 
 */
public class VoiceChannelManager implements ManagerEventListener, ConfigurationListener {
	
    /**
     * Written into the encrypted password setting by the constructor only when none is stored, and
     * used directly in unit-testing mode.
     */
    private static final String DEFAULT_ASTERISK_PASSWORD = "ASTERISK_PASSWORD_PLACEHOLDER"; 

    private static final String DEFAULT_ASTERISK_USERNAME = "voice_admin";
    
    private static final String DEFAULT_ASTERISK_HOSTNAME = "localhost";
    
    /**
     * Prefix to which the phone number is appended to form the dial channel; with number 12345 the
     * channel is "SIP/TRUNK/12345".
     */
    private static final String DEFAULT_ASTERISK_CHANNEL = "SIP/TRUNK/";
    
    private static final String DEFAULT_ASTERISK_CONTEXT = "swivel";
    
    /**
     * An empty caller id makes getDefaultOrignateAction present the call as "hidden".
     */
    private static final String DEFAULT_CALLERID = "";

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(VoiceChannelManager.class);

    /**
     * Setting keys inside the "voicechannel" group of the "server" section.
     */
    private static final String ASTERISK_PASSWORD   = "password";
    
    private static final String ASTERISK_CHANNEL    = "channel";

    private static final String ASTERISK_CONTEXT    = "context";

    private static final String ASTERISK_HOSTNAME   = "hostname";

    private static final String ASTERISK_USERNAME   = "username";
    
    private static final String CALLERID            = "callerid";

	/**
	 * Configured mode choice value, read in start and returned by getMode; nothing in this class
	 * behaves differently by mode.
	 */
	private String mode;

    private String channel;

    private String context;

    private String hostname;

    private String username;

    private String password;

    private String callerID;
    
    /**
     * Digit the user is asked to press. It is passed to the dialplan as CONFIRMATION_NUMBER and
     * matches the "'1' to confirm" option label.
     */
    private final String confirmationNumber = "1";

    public static final String MODE_STANDARD = "Standard";
    public static final String MODE_CONFIRMATION_KEY = "Confirmation";

	/**
	 * Key for the extension in the Asterisk environment that is used to deliver 
	 * the credentials, including the PIN.
	 */
	private static final String PINSAFE_CREDENTIALS_CALL_EXTEN = "801";
	
	
	/**
	 * Key for the extension in the Asterisk environment that can be used to get 
	 * the OTC.
	 */
	private static final String PINSAFE_OTC_CALL_EXTEN = "802";
	
	/**
	 * Key for the extension in the Asterisk environment that can be used to get the required confirmation from the user before a login
	 * is accepted.
	 * 
	 */
	private static final String PINSAFE_CONFIRMATION_LOGIN_CALL_EXTEN = "803";
	
	/**
	 * Key for the extension in the Asterisk environment that will invoke the text to speech engine.
	 */
	private static final String PINSAFE_TEXT_TO_SPEECH_EXTEN = "804";
	
	/**
	 * 300 000 ms, or five minutes. It serves both as the originate ring timeout and as the wait
	 * for the manager's response in sendAction.
	 */
	private static final long TIMEOUT = 300 * 1000;//milliseconds
    
    /**
     * When true, events not handled by onManagerEvent are printed to standard output.
     */
    public boolean allEvents = false;
    
	private static VoiceChannelManager instance;

	private ManagerConnection managerConnection;

	private ConfigurationGroup generalGroup;
	private ConfigurationChoice modeChoice;
	/**
	 * Once getTestInstance sets this flag it stays true for the JVM. It only changes construction
	 * if set before the first instance exists, and it makes start use the DEFAULT_ constants
	 * instead of configuration.
	 */
	static boolean unitTesting = false;

    /**
     * If the constructor throws IOException, the failure is logged at debug level and null is
     * returned; the next call tries to construct again.
     */
    public static VoiceChannelManager getInstance() {
		if (instance == null)
        {
            try {
                instance= new VoiceChannelManager();
            } catch (IOException e) {
                // Debug log message
                LOGGER.debug("Error creating instance of " + "VoiceChannelManager" 
                                + e.getMessage());
            }

        }
		return instance;
	}

    /**
     * If an instance already exists, it is returned unchanged, with its configuration already
     * registered.
     */
    public static VoiceChannelManager getTestInstance() {
        unitTesting = true;
        return getInstance();
    }
    
    private VoiceChannelManager() throws IOException
    {
        if (!unitTesting)
        {
            // Registers the group and all defaults at construction so the settings exist before
            // start runs. This instance listens for changes to them.
            generalGroup = ConfigurationStore.getSection("server").registerGroup("voicechannel");
            generalGroup.addListener(this);
            generalGroup.registerBoolean("enabled", false);
            modeChoice = generalGroup.getChoice("mode");
            modeChoice.addOption(MODE_STANDARD, MODE_STANDARD + " - OTC");
            modeChoice.addOption(MODE_CONFIRMATION_KEY, MODE_CONFIRMATION_KEY + " - '1' to confirm");
            generalGroup.registerString(ASTERISK_CONTEXT, DEFAULT_ASTERISK_CONTEXT);
            generalGroup.registerString(ASTERISK_CHANNEL, DEFAULT_ASTERISK_CHANNEL);
            generalGroup.registerString(ASTERISK_HOSTNAME, DEFAULT_ASTERISK_HOSTNAME);
            generalGroup.registerString(ASTERISK_USERNAME, DEFAULT_ASTERISK_USERNAME);
            generalGroup.registerEncrypted(ASTERISK_PASSWORD);
            // The default password is stored only when none is configured or the stored value is
            // empty, so an administrator's value is never overwritten.
            String configuredPassword = generalGroup.getEncrypted(ASTERISK_PASSWORD);
            if (configuredPassword == null || configuredPassword.length() == 0)
                generalGroup.setEncrypted(ASTERISK_PASSWORD, DEFAULT_ASTERISK_PASSWORD);
            generalGroup.registerString(CALLERID, DEFAULT_CALLERID);
        }
    }

    

    /**
     * Calls extension 801 with the PIN in the PIN channel variable. The priority of 1 repeats the
     * default.
     */
    private OriginateAction createSendCredentialsAction(String phoneExtension, String pin)
    {
        OriginateAction originateAction = getDefaultOrignateAction(phoneExtension);
        originateAction.setExten(PINSAFE_CREDENTIALS_CALL_EXTEN);
        originateAction.setVariable("PIN", pin);
        originateAction.setPriority(new Integer(1));
        return originateAction;
    }
    
    /**
     * Calls extension 802. The digits the user keys in return as a GetOTCCall event.
     */
    private OriginateAction createGetOTCAction(String phoneExtension)
    {
        OriginateAction originateAction = getDefaultOrignateAction(phoneExtension);
        originateAction.setExten(PINSAFE_OTC_CALL_EXTEN);
        return originateAction;
    }


    /**
     * Calls extension 803 and passes the digit to press. The answer returns as a ConfirmLoginCall
     * event.
     */
    private OriginateAction createGetConfirmationAction(String phoneExtension)
    {
        OriginateAction originateAction = getDefaultOrignateAction(phoneExtension);
        originateAction.setExten(PINSAFE_CONFIRMATION_LOGIN_CALL_EXTEN);
        originateAction.setVariable("CONFIRMATION_NUMBER", confirmationNumber);
        return originateAction;
    }
    
    /**
     * Calls extension 804 with the text in TEXT_STRING for the dialplan's speech step.
     */
    private OriginateAction createSendTextAction(String phoneExtension, String text)
    {
        OriginateAction originateAction = getDefaultOrignateAction(phoneExtension);
        originateAction.setExten(PINSAFE_TEXT_TO_SPEECH_EXTEN);
        originateAction.setVariable("TEXT_STRING", text);
        return originateAction;
    }
    
    /**
     * This method returns a OriginateAction object, including the following default settings:
     * <ul>
     * <li> Channel : Channel + phoneNumber</li>
     * <li> Context: Context</li>
     * <li> Timeout: TIMEOUT</li>
     * <li> Priority: 1</li>
     * <li> Variable "UserNumber": phoneNumber</li>
     * <li> CallerId: If CallerID is not defined, Set CallerID to "hidden"</li>
     * </ul>
     */
    private OriginateAction getDefaultOrignateAction(String phoneNumber)
    {
        OriginateAction originateAction = new OriginateAction();       
        // Relies on channel, context and callerID having been set by start.
        originateAction.setChannel(channel + phoneNumber);
        originateAction.setContext(context); 
        originateAction.setTimeout(TIMEOUT);                                                                      
        originateAction.setPriority(new Integer(1));                                                              
        // Echoed back in the UserNumber of GetOTCCall and ConfirmLoginCall events, where it is
        // used to find the user.
        originateAction.setVariable("UserNumber", phoneNumber);
        if ( callerID.length() == 0 )
            originateAction.setCallerId("hidden");
        else
            originateAction.setCallerId(callerID);
        return originateAction;
    }
      
	/**
	 * Returns true when the voice channel is disabled, since stop is called and no connection is
	 * attempted, and also after a successful login. It returns false only when login fails. In
	 * unit-testing mode the enabled check is skipped.
	 */
	public boolean start() 
    {
        if (!unitTesting)
        {
            // The group is registered and the listener added again on each call, including each
            // reload.
            generalGroup = ConfigurationStore.getSection("server").registerGroup("voicechannel");
            generalGroup.addListener(this);
        }
	    if (!unitTesting && !generalGroup.getBoolean("enabled"))
        {
            stop();
        }
        else
        {
            if (!unitTesting)
            {
                modeChoice = generalGroup.getChoice("mode");
                modeChoice.addOption(MODE_STANDARD, MODE_STANDARD + " - OTC");
                modeChoice.addOption(MODE_CONFIRMATION_KEY, MODE_CONFIRMATION_KEY + " - '1' to confirm");
                generalGroup.registerString(ASTERISK_CONTEXT, DEFAULT_ASTERISK_CONTEXT);
                generalGroup.registerString(ASTERISK_CHANNEL, DEFAULT_ASTERISK_CHANNEL);
                generalGroup.registerString(ASTERISK_HOSTNAME, DEFAULT_ASTERISK_HOSTNAME);
                generalGroup.registerString(ASTERISK_USERNAME, DEFAULT_ASTERISK_USERNAME);
                generalGroup.registerEncrypted(ASTERISK_PASSWORD);
                generalGroup.registerString(CALLERID, DEFAULT_CALLERID);

                // Settings are read into fields on every start, so changes only take effect once
                // start runs, for example through reloadConfiguration.
                mode = modeChoice.getValue();
                channel = generalGroup.getString(ASTERISK_CHANNEL);
                context = generalGroup.getString(ASTERISK_CONTEXT);
                hostname = generalGroup.getString(ASTERISK_HOSTNAME);
                username = generalGroup.getString(ASTERISK_USERNAME);
                password = generalGroup.getEncrypted(ASTERISK_PASSWORD);
                callerID = generalGroup.getString(CALLERID);
            }
            else
            {
                //Some Defaults
                mode = MODE_STANDARD;
                channel = DEFAULT_ASTERISK_CHANNEL;
                context = DEFAULT_ASTERISK_CONTEXT;
                hostname = DEFAULT_ASTERISK_HOSTNAME;
                username = DEFAULT_ASTERISK_USERNAME;
                password = DEFAULT_ASTERISK_PASSWORD;
                callerID = DEFAULT_CALLERID;
            }
            // A new connection is created on each start; any previous connection is logged off first.
            stop();
            ManagerConnectionFactory factory = new ManagerConnectionFactory( hostname, username, password );
            managerConnection = factory.createManagerConnection();
            managerConnection.addEventListener( this );
            // Registering these classes lets asterisk-java deliver the matching user events as
            // these types. A failure is only logged, and login still proceeds.
            try {
                managerConnection.registerUserEventClass(CallStatus.class);
                managerConnection.registerUserEventClass(GetOTCCall.class);
                managerConnection.registerUserEventClass(ConfirmLoginCall.class);
            }
            catch (IllegalArgumentException e)
            {
                LOGGER.error("Error while registering UserEventClass: " + e.getMessage());
            }
        
            //Connect to asterisk manager service
            try {
                // If login fails, the new connection object is kept but is not connected, so
                // isConnected reports false and callers such as VoiceTransport refuse to send.
                managerConnection.login();
                LOGGER.info("LOG_VOICECHANNEL_MANAGER_CONNECTED_TO_SERVER");
            } catch (Exception e) {            
                LOGGER.error("LOG_VOICECHANNEL_MANAGER_START_FAILED", e);
                return false;
            }

            LOGGER.info("VOICECHANNEL_MANAGER_STARTED");
        }
    
	    return true;
	
	}	
	

	
	/**
	 * Logs off only a connection in the CONNECTED state. The connection object is kept, so
	 * isConnected reports false afterwards.
	 */
	public void stop() 
    {
        if ( managerConnection != null 
                && managerConnection.getState() == ManagerConnectionState.CONNECTED )
        {
             //Shuts it down gracefully
             managerConnection.logoff(); 
             LOGGER.info("VOICECHANNEL_MANAGER_STOPPED");  
        }    
       
	}
	
	/**
	 * Status completion events are ignored. Code and confirmation events are forwarded to the
	 * session queue through their post methods. CallStatus and all other events are printed only
	 * when allEvents is set.
	 */
	public void onManagerEvent(ManagerEvent event) 
    {
        if (event instanceof StatusCompleteEvent)
        {
            // Status completion events need no handling
        }
        else if (event instanceof GetOTCCall)
            ((GetOTCCall)event).postOTC();
        else if (event instanceof ConfirmLoginCall)
            ((ConfirmLoginCall)event).postConfirm();
        else if(allEvents)
            System.out.println("    " + event);
    }
	
	/**
	 * Sends a StatusAction that asks about channels in general, not the given extension. The
	 * replies arrive as events through onManagerEvent.
	 */
	public void status(String extensionNumber) 
                    throws IllegalArgumentException, IllegalStateException,
                           IOException, TimeoutException    
	{
	    managerConnection.sendAction(new StatusAction(), TIMEOUT);
	}

	/**
	 * Each of these send methods blocks for up to TIMEOUT waiting for the manager's response and
	 * propagates connection and timeout failures to the caller.
	 */
	public void sendCredentials(String extensionNumber, String pin) 
	                throws IllegalArgumentException, IllegalStateException,
	                       IOException, TimeoutException
	{
	    managerConnection.sendAction(createSendCredentialsAction(extensionNumber, pin), TIMEOUT);
	}
	
	/**
	 * The user's code does not come back through this method's return; it arrives later as a
	 * GetOTCCall event.
	 */
	public void getOTC(String extensionNumber)
	            throws IllegalArgumentException, IllegalStateException,
	                   IOException, TimeoutException
	{
        managerConnection.sendAction(createGetOTCAction(extensionNumber), TIMEOUT);	    
	}
	
	/**
	 * The user's answer arrives later as a ConfirmLoginCall event, not as a return value.
	 */
	public void getConfirmation(String extensionNumber)
    throws IllegalArgumentException, IllegalStateException,
           IOException, TimeoutException
    {
managerConnection.sendAction(createGetConfirmationAction(extensionNumber), TIMEOUT);	    
    }

	/**
	 * Used by VoiceTransport once the text has been reshaped for speech.
	 */
	public void sendTextToSpeech(String extensionNumber, String text)
    	throws IllegalArgumentException, IllegalStateException,
                IOException, TimeoutException
    {
        managerConnection.sendAction(createSendTextAction(extensionNumber, text), TIMEOUT);	    
    }
	
	/** Overridden method @see ConfigurationListener.reloadConfiguration */
    public void reloadConfiguration(final ConfigurationGroup group,
                    final List<String> errors, final List<String> infoMessages)
    {
        // A configuration change restarts the connection, so new host, credentials or channel
        // settings apply at once.
        start();
    }

    /**
     * True only after a successful login and before logoff or a dropped connection.
     */
    public boolean isConnected() {
        if ( managerConnection != null 
                && managerConnection.getState() == ManagerConnectionState.CONNECTED )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Lets other code compare a user's keyed reply with the digit sent to the dialplan.
     */
    public String getConfirmationNumber()
    {
        return confirmationNumber;
    }
    /**
     * Null until start has run.
     */
    public String getMode()
    {
        return mode;
    }

}
