package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.PINsafeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends one transport's messages on its own thread. Unsent messages are kept in a file named from
 * the MessageQueueFile path plus the id and ".obj", which is restored and then deleted when the
 * queue is created.
 */
public class PinsafeTransportQueue implements Runnable {

    private PINsafeTransport _swivelTransport = null;
    private String _swivelTransportID = "";
    private LinkedList<PINsafeMessage> failedMessages;
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(
            PinsafeTransportQueue.class);
    private boolean running;
    private boolean savingMessages = false;
    private volatile boolean sendingMessage = false;
    private volatile long sendingStart = System.currentTimeMillis();
    private AtomicLong unsentCount;
    private ConcurrentLinkedQueue<PINsafeMessage> unsentMessages;
    private static ConfigurationGroup configGroup;
    private boolean wasLocked = false;
    
    static {
        ConfigurationSection transportSection =
            ConfigurationStore.getSection("transport");
        configGroup = transportSection.registerGroup("general");
    }
    
    public PinsafeTransportQueue(String id, PINsafeTransport swivelTransport) {
        _swivelTransport = swivelTransport;
        _swivelTransportID = id;
        File messages = new File(PathStore.getPath("MessageQueueFile") +
                _swivelTransportID + ".obj");
        if (messages.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(messages);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    unsentMessages =
                        (ConcurrentLinkedQueue<PINsafeMessage>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                logger.error("LOG_MESSAGEQUEUE_LOAD_FAILED", messages.getPath(),
                        e);
            } catch (ClassNotFoundException e) {
                logger.error("LOG_MESSAGEQUEUE_LOAD_FAILED", messages.getPath(),
                        e);
            }
            // Deleted whether or not it was read, so a later save starts from this queue's state.
            messages.delete();
        }
        if (unsentMessages == null) {
            unsentMessages = new ConcurrentLinkedQueue<PINsafeMessage>();
        }
        // The count starts from the restored messages, so the thread sends them on its first
        // wake-up.
        unsentCount = new AtomicLong(unsentMessages.size());
        failedMessages = new LinkedList<PINsafeMessage>();
    }
    
    /**
     * The timeout is in seconds, so a sendtimeout of 10 gives 10000 ms, and a missing value gives
     * the same 10000 ms.
     */
    private static long sendTimeoutMillis() {
        Long sendTimeout = configGroup.getLong("sendtimeout");
        return (sendTimeout == null ? 10000 : sendTimeout.longValue() * 1000);
    }
    
    public boolean isLocked() {
        // The result is stored for wasLocked().
        boolean locked = sendingMessage && sendingStart + sendTimeoutMillis() < System.currentTimeMillis();
        wasLocked = locked;
        return locked;
    }
    
    /**
     * Does not wake the sending thread. The message goes out when sendMessages or saveMessages
     * next notifies.
     */
    public void queueMessage(PINsafeMessage message) {
        unsentMessages.add(message);
        unsentCount.incrementAndGet();
        logger.info("LOG_MESSAGE_ADDED_TO_QUEUE", message.getUsername(),
                message.getDestination());
    }
    
    public void run() {
        running = true;
        boolean newmessages = false;
        // The loop stops once saveMessages sets savingMessages.
        while (running && !savingMessages && !Thread.interrupted()) {
            synchronized (unsentMessages) {
                // newmessages forces one wait after each pass, so requeued failures wait for the
                // next notify instead of retrying at once.
                while (unsentCount.get() == 0 || newmessages) {
                    try {
                        newmessages = false;
                        unsentMessages.wait();
                    } catch (InterruptedException e) {
                        //Stop waiting and process any messages already queued
                        break;
                    }
                    if (savingMessages) {
                        break;
                    }
                }
            }
            //We are not interested in the outer loop being interrupted,
            //just want to clear the messages out as quick as possible.
            //Also don't do a tight retry, it should be on the next
            //config check that things are tried again (even if it
            //is almost immediately).
            long maxRetries = configGroup.getLong("retrycount");
            PINsafeMessage message;
            while ((message = unsentMessages.poll()) != null) {
                unsentCount.decrementAndGet();
                // These two fields bracket the blocking send, so isLocked() can measure how long
                // it has run.
                sendingStart = System.currentTimeMillis();
                sendingMessage = true;
                boolean success = _swivelTransport.sendMessage(message);
                sendingMessage = false;
                synchronized (unsentMessages) {
                    if (!success) {
                        // A message is dropped when its retry count equals retrycount. Otherwise
                        // it is counted up and held until the end of the pass.
                        if (message.getRetryCount() >= maxRetries) {
                            logger.error("LOG_MESSAGE_REMOVED",
                                        message.getUsername(),
                                        message.getDestination());
                        } else {
                            message.incrementRetryCount();
                            failedMessages.add(message);
                            logger.warn("LOG_MESSAGE_RETRY",
                                        message.getUsername(),
                                        message.getDestination());
                        }
                    } else {
                        logger.info("LOG_MESSAGE_SENT", message.getUsername(),
                                message.getDestination());
                    }
                }
            }
            //Add any messages that failed and have been saved for retry
            newmessages = true;
            synchronized (unsentMessages) {
                PINsafeMessage next;
                while ((next = failedMessages.poll()) != null) {
                    queueMessage(next);
                }
            }
        }
        running = false;
        // Wakes saveMessages, which waits until running is false.
        synchronized (unsentMessages) {
            //Need to notify that running has stopped
            unsentMessages.notify();
        }
    }
    
    /**
     * Stops the thread and writes the queue to disk. If the send is not locked, the thread is
     * woken and waited on for up to sendtimeout seconds per round, for example 10 s, until it ends
     * or locks.
     */
    public void saveMessages() {
        synchronized (unsentMessages) {
            savingMessages = true;
            /*
             * Check if the transport is alive, otherwise just save the messages.
             * There is a possibility it may have recovered in between the last check
             * and when we check it here, but that doesn't matter
             */
            if (!isLocked()) {
                while (running) {
                    unsentMessages.notify();
                    //Wait for a maximum of the send timeout time to allow the messages
                    //to send, checking after this period to ensure we are alive
                    try {
                        unsentMessages.wait(sendTimeoutMillis());
                    } catch (InterruptedException e) {
                        
                    }
                    if (isLocked()) {
                        break;
                    }
                }
            }
            PINsafeMessage message;
            while ((message = failedMessages.poll()) != null) {
                unsentMessages.add(message);
                unsentCount.incrementAndGet();
            }
            // Nothing is written when no messages are counted as unsent.
            if (unsentCount.get() > 0) {
                File messages = new File(PathStore.getPath("MessageQueueFile") +
                    _swivelTransportID + ".obj");
                try {
                    FileOutputStream fos = new FileOutputStream(messages);
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(unsentMessages);
                        oos.flush();
                        oos.close();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    logger.error("LOG_MESSAGEQUEUE_SAVE_FAILED", messages.getPath(),
                            e);
                }
            }
        }
    }

    public void sendMessages() {
        synchronized(unsentMessages) {
            //If the thread is in a wait state, wake it up and execute now
            unsentMessages.notify();
        }
    }

    public boolean wasLocked() {
        return wasLocked;
    }
}
