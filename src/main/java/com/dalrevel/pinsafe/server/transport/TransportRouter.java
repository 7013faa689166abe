/*
 * Routes messages from one general transport queue to per-transport queues. The constructor
 * attaches a listener to the consumer. That listener reads each message's TRANSPORT_TYPE property
 * and resends the message through the matching producer in the shared map. Any failure along the
 * way sends the message to the dead-letter producer instead.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;

public class TransportRouter
{
   private static final PINsafeLogger LOGGER = PINsafeLogger
         .getLogger(TransportRouter.class);
   
   private MessageProducer dlq;
   
   /**
    * Keys are TRANSPORT_TYPE values. The map is held by reference, so entries the caller adds
    * later are seen by routing.
    */
   private HashMap< String, MessageProducer > transportsAndProducersMap;   
 
   class GetMessageAndRoute implements MessageListener{
	
	   public void onMessage(Message message){
		// Set before the try so the error log has a value even if reading the property fails.
		String transportType = "";
		try{
			transportType = message.getStringProperty("TRANSPORT_TYPE");
			// An unknown type yields null here. The send below then throws NullPointerException,
			// and the catch routes the message to the dead-letter queue.
			MessageProducer tranportQueue = transportsAndProducersMap.get(transportType);
			//Get the time to live of the message 
			long timeToLive = 0;
			// JMSExpiration is an absolute time, and 0 means no expiry. Timestamp 1000 with
			// expiration 61000 gives a 60000 ms time to live; a 0 time to live makes the resent
			// message never expire.
			if(message.getJMSExpiration() !=0 ){
				timeToLive = message.getJMSExpiration() - message.getJMSTimestamp();
			}
			//Switch message to appropriate transport queue   
			tranportQueue.send(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY,timeToLive);
		}catch(Exception e){
			LOGGER.error("LOG_ERROR_WRITING_TO_TRANSPORT_QUEUE", transportType);
			try{
				dlq.send(message);
			}catch(JMSException jmse){
				LOGGER.error("LOG_ERROR_WRITING_TO_DLQ");
			}	
		}
	   }
	}
   
   TransportRouter(MessageConsumer generalTransportQueueConsumer, MessageProducer dlq, HashMap< String, MessageProducer > transportsAndProducersMap) throws JMSException{
      
	  this.transportsAndProducersMap = transportsAndProducersMap;
      this.dlq = dlq;
      // Routing can start as soon as the listener is set, which is why the map and dlq are
      // assigned first.
      generalTransportQueueConsumer.setMessageListener(new GetMessageAndRoute());
	}
}
