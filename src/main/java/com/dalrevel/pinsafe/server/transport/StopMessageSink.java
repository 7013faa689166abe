package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.message.PINsafeMessage;

/**
 * Interface for handling incoming STOP messages. Implementing classes should
 * expect to queue the address that said STOP along with information on the
 * incoming message. Helpful to other parts of the application for checking that
 * an MSISDN has said STOP to any given transport or to no transports at all.
 */
public interface StopMessageSink
{

   /**
    * STOP messages in the 2-way messaging system are just a case of enforcing
    * the message originator to send only messages about the security system, not
    * anything from an outside source. The detail of what system they are
    * blocking is held in the message, the recipient is in the message. The
    * configuration from which the message was generated is also in the message
    * but this is not used, as the mechanism within transports for allowing
    * multiple gateways is already handled in the message encoding system.
    * 
    * @param transportName The transport that received the message.
    * @param message
    */
   public void queueStopMessage(String transportName, PINsafeMessage message);

}
