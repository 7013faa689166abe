package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;

/**
 * Publisher for Sync topic
 */
public class SyncTopicPublisher {

	/** Logger */		
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncTopicPublisher.class);
	/** Name of the topic */	
	private String nameTopic;
	/** Topic  */	
	private Topic topic;
	/** Session to publish*/
	private TopicSession pubSession;
	/** Publisher to send messages*/
	private TopicPublisher publisher;
	/** to send message*/
	private ObjectMessage msg;

	/**
	 * Constructor
	 * @param nameTopic name of the topic
	 */
	public SyncTopicPublisher(String nameTopic) {
		this.nameTopic = nameTopic;
	}

	/**
	 * Init the connection
	 * @param topicConnection connection to activemq
	 * @throws JMSException exception
	 */
	public void init(ActiveMQConnection topicConnection) throws JMSException{
		//publisher
		pubSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// The session is non-transacted with auto-acknowledge. The topic name is used as is,
		// without the subscriber's prefetch option.
		topic = pubSession.createTopic(nameTopic);
		publisher = pubSession.createPublisher(topic);
		// One ObjectMessage is created per init and reused for every send; each send overwrites
		// its body.
		msg = pubSession.createObjectMessage();   
	}


	/**
	 * Send sync message
	 * @param syncMessage message to send
	 * @throws JMSException exception
	 */
	public void sendTopicMessage(SyncMessage syncMessage) throws JMSException{
		// Once the publisher is closed, this sends nothing and raises nothing.
		if (publisher != null){
			msg.setObject(syncMessage);
			publisher.publish(msg);
		}
	}

	/**
	 * Close the publisher and its session
	 */
	public void close(){
		try {
			// The publisher is nulled before the session closes, so a second close does nothing
			// even if closing the session failed.
			if (publisher != null){
				publisher.close();
				publisher = null;
				pubSession.close();
			}
		} catch (JMSException e) {
			LOGGER.error("LOG_ACTIVEMQ_ERROR_CLOSING_PUBLISHER",nameTopic, e);
		}
	}
}
