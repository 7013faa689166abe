package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.ui.ConfigurationEditor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Enum which contains the different list of topic sync
 */
public enum SyncTopic {

	/*list of topic for the synchronization*/

	CONFIG_TOPIC(SyncTopicConstants.CONFIG_SUBJECT, LanguageStore.getPhrase("Configuration Sync"), new ConfigurationEditor(), true, false){

		// Both topics follow the same configSync switch. Turning it off stops the config data and
		// its checksum comparison together.
		@Override
		public boolean isSyncActive(){
			return SyncDataConfiguration.getInstance().isConfigSync();
		}

		@Override
		boolean hasToReload(){
			return SyncDataConfiguration.getInstance().isConfigSyncChanged();
		}

		// This topic sends no checksum message. The null return makes the compare loop skip
		// sending.
		public SynchronizableData generateMessageToCompareData() {
			//Does nothing
			return null;
		}

	},

	/**
	 * With noLocal true, this process ignores checksum messages from its own connection. The state
	 * flag routes createConnections to the broker/subscriber split.
	 */
	CONFIG_SYNC_STATE_TOPIC(SyncTopicConstants.CONFIG_SYNC_STATE_SUBJECT, null, new ConfigurationEditor(), true, true){

		@Override
		public boolean isSyncActive(){
			return SyncDataConfiguration.getInstance().isConfigSync();
		}

		@Override
		boolean hasToReload(){
			return SyncDataConfiguration.getInstance().isConfigSyncChanged();
		}

		// Builds a map from "section_group" keys to group checksums, for groups whose type_sync is
		// Automatic or Manual.
		public SynchronizableData generateMessageToCompareData() {
			//extract the checksum of the data to synchronize
			Map<String,Long> checksums = new HashMap<String,Long>();
			Collection<ConfigurationSection> sectionsList = ConfigurationStore.getAllSections();
			for(ConfigurationSection configSection: sectionsList){
				Collection<ConfigurationGroup> groups = configSection.getGroups();
				for (ConfigurationGroup group : groups) {
					//has a sync type
					boolean isToSynchronise = group.containsChoice("type_sync");
					// Groups named "groups" and "attributes" are left out even when they carry a
					// sync type.
					if (isToSynchronise && !group.getName().equals("groups") && !group.getName().equals("attributes")){
						//is type "automatic" or "by command"
						synchronized (group) {
							ConfigurationChoice configChoice = group.getChoice("type_sync");
							// The sync types are localised phrases, so a stored value matches only
							// if it uses the same phrase text. A null value skips the group.
							if (configChoice.getValue() != null && (configChoice.getValue().equals(SyncTypes.Automatic.getValue()) || configChoice.getValue().equals(SyncTypes.Manual.getValue()))) {
								// For example, group "pin" in section "policy" is keyed
								// "policy_pin".
								checksums.put(group.getSectionName()+"_"+group.getName(), group.calculateAndGetChecksum());
							}
						}
					}
				}
			}

			// When no group qualifies, the map is empty and a message is still returned.
			return new SyncChecksums(checksums);
		}

	};

	/** Name of the topic */
	private String name;

	/** The text to display on the page to represent the selection of the topic  */
	private String displayText;

	/** Indicate if it is necessary to process the message send by the same process */	
	private boolean noLocalMsg;

	/** Publisher for the topic */	
	private SyncTopicPublisher publisher;

	/** Subscriber for the topic */	
	private SyncTopicSubscriber subscriber;

	/** Connection for the topic */	
	private ActiveMQConnection connection;

	/** SynchronizationManager for the subscriber */	
	private SynchronizationManager syncManager;
	
	/** Indicates if the topic is for the sync status */	
	private boolean isStateTopic;

	/** Logger */		
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncTopic.class);

	private final static String USER = "pinsafe";

	private final static String PASSWORD = "<BROKER_PASSWORD>";

	/** Packages whose classes may be read from object messages */
	private final static List<String> MESSAGE_PACKAGES = Arrays.asList("java.lang", "java.util", "com.dalrevel.pinsafe.server");

	/*constructor*/
	private SyncTopic(String nameTopic, String displayText, SynchronizationManager syncManager, boolean noLocal, boolean stateTopic){
		this.name = nameTopic;
		this.displayText = displayText;
		this.syncManager = syncManager;
		this.noLocalMsg = noLocal;
		this.isStateTopic = stateTopic;
	}

	private SynchronizationManager getSyncManager() {
		return syncManager;
	}

	/**
	 * The manager is only read when a subscriber is created. An existing subscriber keeps the old
	 * one until stopConnections drops it.
	 */
	public SynchronizationManager setSyncManager(
			SynchronizationManager syncManager) {
		this.syncManager = syncManager;
		return syncManager;
	}

	/** 
	 * get the name of the topic
	 * @return the name of hte topic
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * Get the text to display on the page to represent the selection of the topic
	 * @return the text to display on the page to represent the selection of the topic
	 */
	public String getDisplayText() {
		return displayText;
	}
	
	
	public boolean isStateTopic() {
		return isStateTopic;
	}

	/** 
	 * set the property local message of the topic
	 * @param noLocalMsg indicate if it is necessary to process the message send by the same process 
	 */
	public void setNoLocalMsg(boolean noLocalMsg) {
		// noLocal is read when the subscriber is initialised, so a change applies from the next
		// createConnections.
		this.noLocalMsg = noLocalMsg;
	}

	/**
	 * Indicates if the topic is active to sync data
	 * @return true if is active, otherwise return false
	 */
	public abstract boolean isSyncActive();


	/**
	 * Indicates if it is necessary rereload the topic 
	 * @return true if is necessary reload, otherwise return false
	 */
	abstract boolean hasToReload();
	
	/**
	 * Generate the object SynchronizabledData of the topic with the checksums of the data to synchronise
	 * @return SynchronizableData object to send the checksums
	 */
	public abstract SynchronizableData generateMessageToCompareData();

	/**
	 * Generate url broker from the parameters
	 * @param host host name of the broker
	 * @param port port number of the broker
	 * @return string url of the broker to connect
	 */
	private String getUrlBrokerXmlConfig(String host, String port){
		// Host and port are appended as given; a null host becomes the text "null".
		return new StringBuffer("tcp://").append(host).append(":").append(port).toString();
	}

	/** 
	 * Initialise the message queue topic
	 * @param errors to return errors errors to the client
	 * @param infoMessages to return info messages to the client
	 */
	public synchronized void createConnections(List<String> errors, List<String> infoMessages) {
		// Does nothing when sync is off or the topic is already connected, so repeated calls do
		// not open a second connection.
		if (isSyncActive() && !isConnected()){
			if (isStateTopic){
				// For the state topic, errors are only logged and are not returned to the caller.
				createConnectionsStateTopic(null);
			} else {
				createConnectionsNormalTopic(errors, infoMessages);
			}
			
		}
	}

	/** 
	 * Init the connection for message queue for the normal topics
	 * @param errors to return errors errors to the client
	 * @param infoMessages to return info messages to the client 
	 */
	private void createConnectionsNormalTopic(List<String> errors, List<String> infoMessages) {

			try {
				// createConnection returns null after recording its error, and null skips the rest
				// of the setup.
				connection = createConnection(errors);
				if (connection != null){
					this.createPublisher();
					this.createSubscriber(errors);
					// The publisher and subscriber are set up before start, and no messages are
					// delivered before start.
					connection.start();
					LOGGER.info("LOG_ACTIVEMQ_CONNECTION_STARTED", name);
					SyncUtils.insertMessage(infoMessages, LanguageStore.getPhrase("LOG_ACTIVEMQ_MESSAGE_CONNECTION_STARTED"));
				}
			} catch (JMSException e) {
				LOGGER.error("LOG_ACTIVEMQ_ERROR_ESTABLISHING_CONNECTION");
				SyncUtils.insertMessage(errors,LanguageStore.getPhrase("LOG_ACTIVEMQ_ERROR_ESTABLISHING_CONNECTION"));
			}
	}

	/** 
	 * Init the connection for message queue for the status topics
	 * @param errors to return errors errors to the client 
	 */
	private void createConnectionsStateTopic(List<String> errors) {

		try {
			connection = createConnection(errors);
			if (connection != null){
				// The broker node publishes checksums and runs the compare thread. Other nodes
				// only subscribe to receive them.
				if (SyncDataConfiguration.getInstance().isSyncBroker()){
					this.createPublisher();	
					// A new compare thread starts on each connect. An earlier thread leaves its
					// loop once the connection it checks is closed.
					SyncThreadCompareData syncThreadCompareData = new SyncThreadCompareData(this);
					syncThreadCompareData.start();
				} else {
					this.createSubscriber(errors);
				}
				connection.start();
				LOGGER.info("LOG_ACTIVEMQ_CONNECTION_STARTED", name);
			}
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_ESTABLISHING_CONNECTION");
		}
	}

	/** 
	 * Create the connection for message queue
	 * @param errors to return errors errors to the client 
	 * @return ActiveMQConnection connection for the topic
	 */
	private ActiveMQConnection createConnection(List<String> errors){
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(USER, PASSWORD, getUrlBrokerXmlConfig(SyncDataConfiguration.getInstance().getSyncHost(), SyncDataConfiguration.getInstance().getSyncPort()));
		// On a transport failure, SyncTransportListener stops this topic and starts a
		// SyncConnectionStatusThread.
		connectionFactory.setTransportListener(new SyncTransportListener(this));
		connectionFactory.setTrustAllPackages(false);
		// Object message bodies are read only for classes in MESSAGE_PACKAGES. A SyncMessage
		// holding a type from another package cannot be read.
		connectionFactory.setTrustedPackages(MESSAGE_PACKAGES);
		ActiveMQConnection topicConnection = null;
		try {
			// If this fails, the error is logged as a timeout with host and port, and null is
			// returned.
			topicConnection = (ActiveMQConnection)connectionFactory.createTopicConnection();
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_ESTABLISHING_CONNECTION_TIMEOUT", SyncDataConfiguration.getInstance().getSyncHost(), SyncDataConfiguration.getInstance().getSyncPort());
			SyncUtils.insertMessage(errors,LanguageStore.getPhrase("LOG_ACTIVEMQ_ERROR_ESTABLISHING_CONNECTION_TIMEOUT", SyncDataConfiguration.getInstance().getSyncHost(), SyncDataConfiguration.getInstance().getSyncPort()));
		}
		return topicConnection;
	}

	/**  
	 * Init the publisher for a message queue topic</br>
	 */
	private void createPublisher() {
		try {
			// The publisher object is reused if present; init opens a new session on the current
			// connection.
			if (publisher == null){
				publisher = new SyncTopicPublisher(name);
			}
			publisher.init(connection);
			LOGGER.info("LOG_ACTIVEMQ_PUBLISHER_CREATED", name);
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_CREATING_PUBLISHER_TOPIC", name, e);
		}
	}

	/** 
	 * Init the subscriber for a message queue topic
	 * @param errors to return errors errors to the client 
	 */
	@SuppressWarnings("deprecation")
	private void createSubscriber(List<String> errors) {
		try {
			if (subscriber == null){
				subscriber = new SyncTopicSubscriber(name, getSyncManager());
			}
			subscriber.init(connection, noLocalMsg);
			LOGGER.info("LOG_ACTIVEMQ_SUBSCRIBER_CREATED", name);
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_CREATING_SUBSCRIBER_TOPIC", name);
			SyncUtils.insertMessage(errors,LanguageStore.getPhrase("LOG_ACTIVEMQ_ERROR_CREATING_SUBSCRIBER_TOPIC", name));
		}
	}

	/**
	 * Send the message related to this topic.
	 * @param syncMessage message to send
	 * @param errors to return errors messages to the client
	 * @param infoMessages to return info messages to the client 
	 */
	public void sendMessage(SyncMessage syncMessage, List<String> errors, List<String> infoMessages) {
		try {
			// With no publisher, for example on a subscriber-only node or when not connected, the
			// send is reported as an error instead of thrown.
			SyncTopicPublisher currentPublisher = publisher;
			if (currentPublisher != null){
				currentPublisher.sendTopicMessage(syncMessage);
				// The "sent" note is added at most once per list.
				if (infoMessages != null && !infoMessages.contains(LanguageStore.getPhrase("LOG_SYNC_MESSAGE_SECTION_SENT"))){
					infoMessages.add(LanguageStore.getPhrase("LOG_SYNC_MESSAGE_SECTION_SENT"));
				}
			} else {
				SyncUtils.insertMessage(errors,LanguageStore.getPhrase("LOG_ACTIVEMQ_MSGERROR_SENDING_MESSAGE"));
			}
		} catch (JMSException e) {
			SyncUtils.insertMessage(errors,LanguageStore.getPhrase("LOG_ACTIVEMQ_MSGERROR_SENDING_MESSAGE"));
			LOGGER.error("LOG_ACTIVEMQ_ERROR_SENDING_MESSAGE", name, e);
		}
	}

	/** 
	 * Close the publisher, the subscriber and the connection of the topic
	 */
	public synchronized void stopConnections(){
		// Sessions are closed before the connection. The fields are nulled so createConnections
		// builds fresh ones.
		if (publisher != null){
			publisher.close();
			publisher = null;
		}
		if (subscriber != null){
			subscriber.close();
			subscriber = null;
		}
		if (connection != null){
			try {
				connection.close();
				connection = null;
			} catch (JMSException e) {
				LOGGER.error("LOG_ACTIVEMQ_ERROR_CLOSING_CONNECTION", name, e);
			}
		}
	}

	/**
	 * Indicates if the connection for the topic is established.
	 * @return true if connection is established, otherwise false.
	 */
	public boolean isConnected() {
		// A closing connection counts as not connected.
		if (connection != null && !connection.isClosed() && !connection.isClosing()){
			return true;
		}
		return false;
	}

	/** 
	 * Reload the topic if is necessary.
	 * @param isBrokerChanged indicate if the data of the broker have been changed
	 * @param dataBrokerChanged indicate if the topic has to be reloaded
	 * @param errors to return errors errors to the client
	 * @param infoMessages to return info messages to the client
	 */
	public void reload(boolean isBrokerChanged, boolean dataBrokerChanged, List<String> errors, List<String> infoMessages) {
		/* check if it has been changed something related to the broker and the topic */
		if (isBrokerChanged){
			// A broker change reconnects only while sync is on. When sync is off, existing
			// connections are left as they are.
			if (this.isSyncActive()){
				this.stopConnections();
				this.createConnections(errors, infoMessages);
			}
		} else if (dataBrokerChanged || this.hasToReload()) {
			if (!this.isSyncActive()){
				this.stopConnections();
			} else {
				// createConnections skips a connected topic, so an existing connection is stopped
				// first to pick up the new settings.
				if (this.isConnected()){
					this.stopConnections();
				}
				this.createConnections(errors, infoMessages);
			}
		}
	}
}
