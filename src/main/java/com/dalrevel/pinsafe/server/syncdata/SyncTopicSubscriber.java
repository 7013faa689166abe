package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.syncdata.configuration.SyncConfigGroup;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Subscriber for Sync topic
 */
public class SyncTopicSubscriber implements MessageListener{

	/** Logger */		
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncTopicSubscriber.class);

	/** Synchronization Manager to call the corresponding database manager concerning synchronization processing */	
	private SynchronizationManager synchronizationManager;

	/** name of the topic */	
	private String nameTopic;
	/** Session to process the data of the notification */	
	private TopicSession subSession;
	/** Subscriber that receives the sync messages */
	private TopicSubscriber subscriber;

	/**
	 * Constructor
	 * @param nameTopic name of the topic
	 * @param synchronizationManager dataStore to process data
	 */
	public SyncTopicSubscriber(String nameTopic, SynchronizationManager synchronizationManager) {
		this.synchronizationManager = synchronizationManager;
		this.nameTopic = nameTopic;
	}

	/**
	 * Initialise connection
	 * @param topicConnection connection with activemq
	 * @param noLocal  indicate if the subscription needs all the messages
	 * @throws JMSException exception
	 */
	public void init(TopicConnection topicConnection, boolean noLocal) throws JMSException{
		//subscriber
		subSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// With the ActiveMQ option prefetchSize=1, the broker pushes at most one unacknowledged
		// message at a time to this consumer.
		Topic topic = subSession.createTopic(nameTopic+"?consumer.prefetchSize=1");
		// There is no selector. With noLocal true, messages published over this same connection
		// are not delivered here.
		subscriber = subSession.createSubscriber(topic, null, noLocal);
		// Messages are delivered to onMessage one at a time for this session.
		subscriber.setMessageListener(this);   
	}

	
	/**
	 * Process a message receives by the topic
	 * @param message Message send by activemq
	 */
	public void onMessage(Message message) {
		// Every message on these topics is expected to be an ObjectMessage; any other type fails
		// this cast.
		ObjectMessage objMessage = (ObjectMessage)message;

		// Only JMS errors are caught here. Exceptions from the action propagate out of onMessage.
		try {
			// Reading the body deserialises it. A class outside the trusted packages raises a
			// JMSException, which is caught below.
			SyncMessage syncMessage = (SyncMessage)objMessage.getObject();
			
			LOGGER.debug("LOG_SYNC_MESSAGE_RECEIVED", syncMessage.getAction().getClass().getSimpleName(), syncMessage.getSynchronizationData().getClass().getSimpleName());
			// Only messages whose secret equals this node's configured secret are executed. The
			// local secret must not be null.
			if (SyncDataConfiguration.getInstance().getSecret().equals(syncMessage.getSecret())){
				//Execute the definer action in the message and send the corresponding object
				syncMessage.getAction().execute(synchronizationManager, syncMessage.getSynchronizationData());
				LOGGER.debug("LOG_SYNC_MESSAGE_EXECUTED", syncMessage.getAction().getClass().getSimpleName(), syncMessage.getSynchronizationData().getClass().getSimpleName());
			} else {
				// A secret mismatch is logged only for SyncConfigGroup data, matched by simple
				// class name; other data is dropped silently.
				if (syncMessage.getSynchronizationData().getClass().getSimpleName().equals(SyncConfigGroup.class.getSimpleName())) {
					LOGGER.info("LOG_SYNC_SECRETS_NO_EQUAL", syncMessage.getAction().getClass().getSimpleName(), syncMessage.getSynchronizationData().getClass().getSimpleName());
				}
			}
		} catch (JMSException e) {
			LOGGER.error("LOG_SYNC_MESSAGE_ERROR", e);
		}
	}

	/**
	 * Unsubscribe the subscriber and close the connection
	 */
	public void close(){
		try {
			if (subscriber != null){
				subscriber.close();
			}
			if (subSession != null){	
				subSession.close();
			}
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_CLOSING_SUBSCRIBER",nameTopic, e);
		}
	}

}
