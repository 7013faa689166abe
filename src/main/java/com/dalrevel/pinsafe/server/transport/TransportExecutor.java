/*
 * A JMS listener bound to one transport. Each incoming object message is unpacked as a
 * PINsafeMessage, checked with needToSendMessage, and sent through the transport. A message the
 * transport fails to send is forwarded unchanged to the dead-letter producer given at
 * construction.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;

/**
 * Listen to the given Transport JMS queue and send the messages found there
 * using the given transport.
 */
public class TransportExecutor implements MessageListener
{
   private static final PINsafeLogger LOGGER = PINsafeLogger
         .getLogger(TransportExecutor.class);

   private PINsafeTransport transport;
   
   private MessageProducer dlq;

   public TransportExecutor(PINsafeTransport transport, MessageProducer dlq)
   {
      this.transport = transport;
      this.dlq = dlq;
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
    */
   public void onMessage(Message message)
   {
      try
      {
    	 // getObject can throw JMSException, which is caught below and logged as not a PINsafe
    	 // message.
    	 PINsafeMessage pinsafeMessage = (PINsafeMessage) ( (ObjectMessage) message ).getObject();
    	 
    	 // Messages that need no sending are logged and dropped; they never go to the dead-letter
    	 // queue.
    	 if(transport.needToSendMessage(pinsafeMessage)){
    		 if(!transport.sendMessage(pinsafeMessage)){
    			 try{
    				 // The original JMS message is forwarded, not the unpacked object. If this
    				 // send also fails, only an error is logged and this code keeps no copy.
    				 dlq.send(message);
    			 }catch(JMSException jmse){
    				 LOGGER.error("LOG_ERROR_WRITING_TO_DLQ");
    			 }
    		 }else{
    			 LOGGER.info("LOG_MESSAGE_SENT", pinsafeMessage.getUsername(), pinsafeMessage.getDestination());
    		 }
    	 }else{
    		 LOGGER.info("NO_MESSAGE_TO_BE_SENT", pinsafeMessage.getUsername(), pinsafeMessage.getDestination());
    	 }
         
      }
      catch (JMSException e2)
      {
         LOGGER.error("LOG_MESSAGE_ERROR_NOT_PINSAFE_MESSAGE");
      }

   }

}
