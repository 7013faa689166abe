/*
 * Buffers messages for one transport and sends them on a dedicated thread. queueMessage adds to
 * unsentMessages and raises unsentCount. run waits on the unsentMessages monitor while the count
 * is zero, sends each message through the transport, and requeues failures after each pass until
 * their retry count reaches retrycount. isLocked compares the start time of the current send with
 * sendtimeout, so another thread can spot a hung send. saveMessages stops the thread and
 * serializes the remaining messages to a per-ID file, which the constructor reads back and
 * deletes.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.PathStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

public class PinsafeTransportQueue implements Runnable
{

    /**
     * Shared with the manager, which registers sendtimeout and retrycount in this group.
     */
    private static ConfigurationGroup configGroup = ConfigurationStore.getSection("transport").getGroup("general");
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinsafeTransportQueue.class);
    /**
     * Messages that failed during one pass; they are held back and requeued only after that pass
     * ends.
     */
    private LinkedList<Message> failedMessages;
    private PinsafeTransport _swivelTransport = null;
    private String _swivelTransportID = "";
    private boolean running;
    private boolean savingMessages = false;
    /**
     * Set by the queue thread around each send and read by other threads in isLocked, hence
     * volatile.
     */
    private volatile boolean sendingMessage = false;
    private volatile long sendingStart = System.currentTimeMillis();
    /**
     * Tracks the queue size apart from unsentMessages and is the condition run waits on, so every
     * add and poll must change it together with the queue.
     */
    private AtomicLong unsentCount;
    private ConcurrentLinkedQueue<Message> unsentMessages;
    /**
     * The result of the most recent isLocked call.
     */
    private boolean wasLocked = false;

    /**
     * Constructor method. It sets up the messages queue objects, either
     * creating a new set or loading them if they were stored in a file.
     * 
     * @param transportID
     *            The ID of the parent transport object
     * @param transport
     *            The parent transport object.
     */

    @SuppressWarnings("unchecked")
    public PinsafeTransportQueue(final String transportID, final PinsafeTransport transport)
    {
        super();

        logger.debugEntering(transportID, transport);

        _swivelTransport = transport;
        _swivelTransportID = transportID;

        // The file name is the MessageQueueFile path followed by the transport ID and .obj, the
        // same name saveMessages writes.
        File messageFile = new File(PathStore.getPath("MessageQueueFile") + _swivelTransportID + ".obj");
        if (messageFile.isFile())
        {
            FileInputStream ois = null;
            try
            {
                ois = new FileInputStream(messageFile);
                ObjectInputStream ous = new ObjectInputStream(ois);
                unsentMessages = (ConcurrentLinkedQueue<Message>) ous.readObject();
                ous.close();
                ois.close();
            }
            catch (Exception e)
            {
                // On a read failure unsentMessages stays null and an empty queue is created below;
                // the file is deleted either way.
                logger.error("LOG_MESSAGEQUEUE_LOAD_FAILED", messageFile.getPath(), e);
            }
            finally
            {
                IOUtils.closeQuietly(ois);
            }

            // Delete the file just loaded
            messageFile.delete();
        }

        if (unsentMessages == null)
        {
            unsentMessages = new ConcurrentLinkedQueue<Message>();
        }

        // Seeds the counter with any reloaded messages, so run starts sending them without waiting
        // for a new queueMessage.
        unsentCount = new AtomicLong(unsentMessages.size());

        failedMessages = new LinkedList<Message>();

        logger.debugLeaving();
        return;
    }

    /**
     * This method determines if the sending of messages has been blocked by a
     * 'hanging' send operation. It is public so that the main thread can
     * determine if the queue has stalled.
     * 
     * @return If the queue thread is currently locked.
     */

    public boolean isLocked()
    {
        logger.debugEntering();
        boolean retVal;

        // sendtimeout is in seconds. For example, with 10, a send that started at 50,000 ms counts
        // as locked once the clock passes 60,000 ms; when no send is in progress the result is
        // false.
        retVal = sendingMessage && (this.sendingStart + (1000 * configGroup.getLong("sendtimeout"))) < System.currentTimeMillis();
        wasLocked = retVal;

        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * This method puts another message onto the queue for dispatch.
     * 
     * @param theMessage
     *            The message to queue.
     */

    public void queueMessage(final Message theMessage)
    {
        logger.debugEntering(theMessage);
        // No notify is made here; a waiting thread sends this message when sendMessages next wakes
        // it.
        unsentMessages.add(theMessage);
        unsentCount.incrementAndGet();
        logger.info("LOG_MESSAGE_ADDED_TO_QUEUE", theMessage.getUsername(), theMessage.getDestination());
        logger.debugLeaving();
        return;
    }

    public void run()
    {
        logger.debugEntering();

        running = true;
        // Thread.interrupted() clears the flag as it reads it, so one interrupt ends this loop
        // once.
        while (running && !savingMessages && !Thread.interrupted())
        {
            synchronized (unsentMessages)
            {
                // The thread waits only while the count is zero. A nonzero count, such as retries
                // requeued at the end of the previous pass, makes it send again at once.
                while (unsentCount.get() == 0)
                {
                    try {
                        unsentMessages.wait();
                    }catch (InterruptedException e) {
                        // Restoring the interrupt flag lets the outer loop condition see it and
                        // stop after this pass.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (savingMessages)
                    {
                        break;
                    }
                }
            }
            Message alertMessage;
            boolean messageSent;
            // Read once per pass, so a configuration change applies from the next pass.
            long maxRetryCount = configGroup.getLong("retrycount");
            while ((alertMessage = unsentMessages.poll()) != null)
            {
                unsentCount.decrementAndGet();
                sendingStart = System.currentTimeMillis();
                sendingMessage = true;
                try
                {
                    // An exception from the transport counts as a failed send.
                    messageSent = _swivelTransport.sendMessage(alertMessage);
                }
                catch (Exception e)
                {
                    messageSent = false;
                }
                sendingMessage = false;
                synchronized (unsentMessages)
                {
                    if (!messageSent)
                    {
                        // With retrycount 5, a message whose count has reached 5 is dropped on
                        // this failure; below that, the count goes up by one and the message is
                        // kept for another try.
                        if (alertMessage.getRetryCount() == maxRetryCount)
                        {
                            logger.error("LOG_MESSAGE_REMOVED", alertMessage.getUsername(), alertMessage.getDestination());
                        }
                        else
                        {
                            alertMessage.incrementRetryCount();
                            failedMessages.add(alertMessage);
                            logger.warn("LOG_MESSAGE_RETRY", alertMessage.getUsername(), alertMessage.getDestination());
                        }
                    }
                    else
                    {
                        logger.info("LOG_MESSAGE_SENT", alertMessage.getUsername(), alertMessage.getDestination());
                    }
                }
            }
            synchronized (unsentMessages)
            {
                // Requeuing only after the drain keeps a failing message from being polled again
                // within the same pass.
                while ((alertMessage = failedMessages.poll()) != null)
                {
                    queueMessage(alertMessage);
                }
            }
        }
        // Clearing running and notifying lets a saveMessages call waiting on the monitor see that
        // the thread has stopped.
        running = false;
        synchronized (unsentMessages)
        {
            unsentMessages.notify();
        }
        logger.debugLeaving();
        return;
    }

    /**
     * With this method, the PinsafeTransport object is requesting the
     * PinsafeTransportQueue to save all current messages to a file. This is
     * normally done as PINsafe is shutting down.
     */

    public void saveMessages()
    {
        logger.debugEntering();

        synchronized (unsentMessages)
        {
            // Set under the monitor, so the run loop, woken below, stops after its current pass.
            savingMessages = true;

            // Wakes the thread and waits until it stops running. It gives up waiting if a send has
            // hung.
            do
            {
                if (isLocked())
                {
                    break;
                }
                if (!running)
                {
                    break;
                }
                unsentMessages.notify();
                try
                {
                    unsentMessages.wait(1000 * configGroup.getLong("sendtimeout"));
                }
                catch (InterruptedException e)
                {
                }
            } while (true);

            Message message;

            // Messages waiting for a retry are put back so that they are saved too.
            while ((message = failedMessages.poll()) != null)
            {
                unsentMessages.add(message);
                unsentCount.incrementAndGet();
            }

            // We don't want to create empty files!
            if (unsentCount.get() > 0)
            {
                // Because the constructor deletes the file it loads, skipping the write for an
                // empty queue leaves no file, and the next constructor starts with an empty queue.
                File messageOutFile = new File(PathStore.getPath("MessageQueueFile") + _swivelTransportID + ".obj");
                FileOutputStream oos = null;
                try
                {
                    oos = new FileOutputStream(messageOutFile);
                    ObjectOutputStream ous = new ObjectOutputStream(oos);
                    // Writes the whole ConcurrentLinkedQueue object, which the constructor casts
                    // back to that type.
                    ous.writeObject(unsentMessages);
                    ous.flush();
                    ous.close();
                    oos.close();
                }
                catch (Exception e)
                {
                    logger.error("LOG_MESSAGEQUEUE_SAVE_FAILED", messageOutFile.getPath(), e);
                }
                finally
                {
                    IOUtils.closeQuietly(oos);
                }
            }

        }
        logger.debugLeaving();
        return;
    }
    /**
     * Calling this method makes the thread wake up from its sleep, in order to
     * check if any message need sending.
     */

    public void sendMessages() {
        // The manager's execute calls this on each run; it is the regular wake-up for an idle
        // queue thread.
        logger.debugEntering();

        synchronized (unsentMessages)
        {
            unsentMessages.notify();
        }

        logger.debugLeaving();

        return;
    }

    /**
     * Returns the result of the last isLocked call without checking the clock again, so execute
     * can compare the old state with a fresh check.
     */
    public boolean wasLocked() {
        logger.debugEntering();
        logger.debugLeaving(this.wasLocked);
        return wasLocked;
    }
}
