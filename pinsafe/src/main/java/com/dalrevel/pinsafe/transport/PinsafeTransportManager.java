/*
 * Keeps one loaded set of message transports built from the transport configuration list, and
 * routes queued messages to them. loadTransports runs when the manager is built, and again through
 * reloadConfiguration whenever the transport or repository group configuration changes. It creates
 * each listed transport class by reflection, gives it a PinsafeTransportQueue running on its own
 * thread, and records it in three static maps keyed by transport ID, repository group and alert
 * group. The static getters and queueMessage read those maps under a read lock, while a reload
 * holds the write lock. execute wakes every queue and logs any queue that has just become stuck.
 */
package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.Message;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * This class is responsible for managing message groups and dispatching
 * messages from them. It is a singleton implementation, since we only need one
 * thread to handle the dispatching roles.
 *
 */

public class PinsafeTransportManager implements Job, ConfigurationListener
{

    /**
     * Maps an alert repository group name to the ID of the transport configured for it; only
     * nonempty group names are ever stored.
     */
    private static ConcurrentHashMap<String, String> alertIDs = null;
    /**
     * The transport section's general group; the constructor registers the timeout, retry and
     * transport list settings on it and listens to it for changes.
     */
    private static ConfigurationGroup configGroup;
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(PinsafeTransportManager.class);
    /**
     * Created lazily by getInstance; the maps themselves are static and shared by every caller.
     */
    private static PinsafeTransportManager manager = null;
    /**
     * Guards the three maps as one set: readers take the read lock, so they never see the maps
     * half cleared while loadTransports rebuilds them under the write lock.
     */
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    /**
     * Maps a repository group name to the ID of the transport configured for it; only nonempty
     * names are stored.
     */
    private static ConcurrentHashMap<String, String> transportIDs = null;
    private static ConfigurationList transportList;

    /**
     * Loaded transports keyed by their configured ID.
     */
    private static ConcurrentHashMap<String, SwivelTransportData> transports = null;

    /**
     * Returns the map's key view, which stays backed by alertIDs, so it reflects later reloads
     * rather than a copy taken under the lock.
     */
    public static Set<String> getAlertGroups()
    {
        Set<String> retVal = null;

        logger.debugEntering();

        rwl.readLock().lock();
        try
        {
            retVal = alertIDs.keySet();
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * Returns the transport ID for an alert group, or an empty string when no transport claims
     * that group.
     */
    public static String getAlertID(final String group)
    {
        String retVal = "";
        logger.debugEntering(group);
        rwl.readLock().lock();
        try
        {
            if (alertIDs.containsKey(group))
            {
                retVal = alertIDs.get(group);
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }
    
    /**
     * Looks up the attribute configured for the transport with this ID, giving an empty string for
     * an unknown ID.
     */
    public static String getAttributeName(final String groupID)
    {
        String retVal = "";
        logger.debugEntering(groupID);
        rwl.readLock().lock();
        try
        {
            if (transports.containsKey(groupID))
            {
                retVal = transports.get(groupID).attribute;
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * The first call creates the manager, which also builds the maps and loads the transports;
     * later calls return the same object.
     */
    public static PinsafeTransportManager getInstance()
    {
        logger.debugEntering();
        if (manager == null)
        {
            manager = new PinsafeTransportManager();
        }
        logger.debugLeaving(manager);
        return manager;
    }

    /**
     * Returns the configured stringcount for a transport, or 1 for an unknown ID, matching the
     * setting's default and lower bound.
     */
    public static int getStringCount(final String groupID)
    {
        int retVal = 1;
        logger.debugEntering(groupID);
        rwl.readLock().lock();
        try
        {
            if (transports.containsKey(groupID))
            {
                retVal = transports.get(groupID).stringCount;
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * Like getAlertGroups, returns a key view backed by transportIDs rather than a copy.
     */
    public static Set<String> getTransportGroups()
    {
        Set<String> retVal = null;

        logger.debugEntering();

        rwl.readLock().lock();
        try
        {
            retVal = transportIDs.keySet();
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }

    public static String getTransportID(final String group)
    {
        String retVal = "";
        logger.debugEntering(group);
        rwl.readLock().lock();
        try
        {
            if (transportIDs.containsKey(group))
            {
                retVal = transportIDs.get(group);
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * Hands the message to the named transport's queue; when no transport with that ID is loaded,
     * nothing is queued. The queue thread only picks the message up when it is next woken, for
     * example by execute.
     */
    public static void queueMessage(final String transport, final Message msg)
    {
        logger.debugEntering(transport, msg);
        rwl.readLock().lock();
        try
        {
            if (transports.containsKey(transport))
            {
                transports.get(transport).queue.queueMessage(msg);
            }
        }
        finally
        {
            rwl.readLock().unlock();
        }
        logger.debugLeaving();
    }

    private PinsafeTransportManager()
    {
        super();

        logger.debugEntering();

        // The maps must exist before loadTransports runs, and the settings below must be
        // registered first so that the list columns and choices it reads are defined.
        transports = new ConcurrentHashMap<String, SwivelTransportData>();
        transportIDs = new ConcurrentHashMap<String, String>();
        alertIDs = new ConcurrentHashMap<String, String>();

        // Set up the configuration
        configGroup = ConfigurationStore.getSection("transport").getGroup("general");
        // Listening on both groups means that a change to the transport settings or to the
        // repository groups calls reloadConfiguration and rebuilds every transport.
        configGroup.addListener(this);
        ConfigurationStore.getSection("repository").getGroup("groups").addListener(this);
        // The queues read sendtimeout as seconds and multiply it by 1000; retrycount sets how many
        // failed attempts a message may have before it is dropped.
        configGroup.registerLong("sendtimeout", 10, 1, Long.MAX_VALUE);
        configGroup.registerLong("retrycount", 5, 0, Long.MAX_VALUE);
        transportList = configGroup.getList("classes");
        transportList.registerString("id", "");
        transportList.registerString("class", "");
        transportList.registerLong("stringcount", 1, 1, 99);
        transportList.registerString("attribute", "");
        // Both choices start with no options; setRepositoryGroups fills them with the repository
        // groups during each load.
        transportList.registerChoice("group", new String[0]);
        transportList.registerChoice("alertgroup", new String[0]);

        // Load transport classes dynamically
        loadTransports();

        logger.debugLeaving();
        return;
    }

    /**
     * This is the main method for this class. It iterates through all of the
     * configured transports and sends all their queued messages.
     */

    public void execute(final JobExecutionContext jec)
    {
        logger.debugEntering();

        Collection<SwivelTransportData> messageGroups = transports.values();
        Iterator<SwivelTransportData> messageIterator = messageGroups.iterator();
        while (messageIterator.hasNext())
        {
            SwivelTransportData messageData = messageIterator.next();
            PinsafeTransportQueue messageQueue = messageData.queue;
            // This only wakes the queue's own thread, which does the sending, so the loop never
            // waits for a delivery.
            messageQueue.sendMessages();
            // wasLocked must be read before isLocked, because isLocked overwrites that flag with
            // its new result. The error is therefore logged once, when a queue turns stuck, and
            // not on every run while it stays stuck.
            boolean wasLocked = messageQueue.wasLocked();
            if (messageQueue.isLocked() && !wasLocked)
            {
                logger.error("LOG_TRANSPORT_LOCKED", messageData.id);
            }

        }
        logger.debugLeaving();
        return;
    }

    /**
     * This method loads the transport modules dynamically from the data in the
     * configuration group.
     * 
     * @return Any error messages that may resulted from parsing errors.
     */

    private String loadTransports()
    {
        // Only the last error met is returned; earlier ones are only logged.
        String retVal = "";
        logger.debugEntering();

        rwl.writeLock().lock();
        try
        {

            // A copy of the IDs loaded before this reload, taken before unloadTransports clears
            // the map.
            HashMap<String, SwivelTransportData> oldTransports = new HashMap<String, SwivelTransportData>(transports);

            // Set up all the required transports again
            unloadTransports();
            // unloadTransports, just before, stops each queue thread and saves its pending
            // messages to a file. The new PinsafeTransportQueue built below for the same ID reads
            // that file back, so queued messages survive a reload.
            setRepositoryGroups();

            for (int index = 0; index < transportList.length(); index++)
            {
                String id = transportList.getString(index, "id");
                oldTransports.remove(id);
                String className = transportList.getString(index, "class");
                String attribute = transportList.getString(index, "attribute");
                ConfigurationChoice currentGroup = transportList.getChoice(index, "group");
                String group = currentGroup.getValue();
                ConfigurationChoice currentAlertGroup = transportList.getChoice(index, "alertgroup");
                String alert = currentAlertGroup.getValue();

                // A missing choice or "-" means no group; both become empty, which the checks
                // below treat as unset.
                if (group == null || group.equals("-"))
                {
                    group = "";
                }

                if (alert == null || alert.equals("-"))
                {
                    alert = "";
                }

                // Rows are handled in list order, so a later row that reuses an earlier ID is
                // skipped and the first row keeps it.
                if (transports.containsKey(id))
                {
                    logger.error("LOG_DUPLICATE_TRANSPORT_ID", id);
                    retVal = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_ID", id);
                    continue;
                }

                // Empty group names never clash, because only nonempty names are put into
                // transportIDs. A later row naming a group that is already claimed has its choice
                // reset to the default and is skipped entirely, even if its alert group is free.
                if (transportIDs.containsKey(group))
                {
                    logger.error("LOG_DUPLICATE_TRANSPORT_GROUP", group);
                    retVal = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_GROUP", group);
                    currentGroup.setValueDefault();
                    continue;
                }

                if (alertIDs.containsKey(alert))
                {
                    logger.error("LOG_DUPLICATE_TRANSPORT_GROUP", alert);
                    retVal = LanguageStore.getPhrase("LOG_DUPLICATE_TRANSPORT_GROUP", alert);
                    currentAlertGroup.setValueDefault();
                    continue;
                }

                // A row needs an ID, a class, an attribute and at least one of group or alert
                // group; other rows are ignored without an error. For example, a row with only an
                // alert group is loaded and found by getAlertID, but not by getTransportID.
                if (id.length() > 0 && className.length() > 0 && attribute.length() > 0 && (group.length() > 0 || alert.length() > 0))
                {
                    SwivelTransportData messageData = new SwivelTransportData();

                    try
                    {
                        // The class must have a public constructor taking the ID string and must
                        // be a PinsafeTransport. If either fails, or the constructor throws,
                        // control lands in the catch and the row is skipped.
                        Class<?> transportClass = Class.forName(className);
                        Constructor<?> transportConstructor = transportClass.getConstructor(new Class<?>[]
                        { String.class });
                        messageData.transport = (PinsafeTransport) transportConstructor.newInstance(new Object[]
                        { id });
                        messageData.queue = new PinsafeTransportQueue(id, messageData.transport);
                        // Each transport gets its own thread, named PINsafe. followed by the ID,
                        // which runs the queue's wait-and-send loop.
                        messageData.queueThread = new Thread(messageData.queue, "PINsafe." + id);
                        messageData.queueThread.start();
                    }
                    catch (Exception e)
                    {
                        logger.error("LOG_TRANSPORT_LOAD_FAILED", className, e);
                        retVal = LanguageStore.getPhrase("LOG_TRANSPORT_LOAD_FAILED", className, e);
                        continue;
                    }

                    // stringcount is registered with a range of 1 to 99, so the conversion to int
                    // keeps its value.
                    messageData.stringCount = transportList.getLong(index, "stringcount").intValue();
                    messageData.attribute = attribute;
                    messageData.id = id;

                    // Entries are put only after the thread has started, so a row whose class
                    // failed to load leaves nothing in any map.
                    transports.put(id, messageData);
                    if (group.length() > 0)
                    {
                        transportIDs.put(group, id);
                    }
                    if (alert.length() > 0)
                    {
                        alertIDs.put(alert, id);
                    }

                }

            }

            // Each listed ID was taken out of oldTransports above, so only IDs loaded before and no
            // longer listed remain here. For example, old {a,b} and listed {b,c} leave {a}, and the
            // transport section group named a is removed.
            Iterator<String> keyIterator = oldTransports.keySet().iterator();
            while (keyIterator.hasNext())
            {
                ConfigurationStore.getSection("transport").removeGroup(keyIterator.next());
            }
        }
        finally
        {
            rwl.writeLock().unlock();
        }

        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * The position of this method is strange since it would seem to fit better
     * in the part of the configuration code sprinkled across the various
     * transport classes. However, in this instance, it is used as a callback
     * function to inform the PinsafeTransportManager that the dynamic transport
     * classes list has altered its configuration and the transports and the
     * various group ID variables needs to be re-created.
     * 
     * @param group
     *            The configuration group that has been altered.
     * @return Any error messages generated along the way.
     */
    public String reloadConfiguration(final ConfigurationGroup group)
    {
        String retVal = "";
        logger.debugEntering(group);

        // Every transport is rebuilt whichever group changed, so the argument is only logged.
        retVal = loadTransports();

        logger.debugLeaving(retVal);
        return retVal;
    }

    /**
     * Offers the repository groups from RepositoryManager as the options of both group choices, on
     * the base choice and on each existing row.
     */
    public void setRepositoryGroups()
    {

        Map<String, String> groups = RepositoryManager.getRepositoryGroupsForDisplay(false);
        transportList.getBaseChoice("group").registerOptions(groups);
        transportList.getBaseChoice("alertgroup").registerOptions(groups);
        for (int i=0; i<transportList.length(); i++)
        {
            transportList.getChoice(i, "group").registerOptions(groups);
            transportList.getChoice(i, "alertgroup").registerOptions(groups);
        }
    }
    
    /**
     * Interrupting first makes the queue thread leave its loop. saveMessages then waits for the
     * thread to stop, unless a send has hung, before writing the remaining messages to file.
     */
    public void unloadTransports()
    {
        logger.debugEntering();

        Collection<SwivelTransportData> messageGroups = transports.values();
        Iterator<SwivelTransportData> messageIterator = messageGroups.iterator();
        while (messageIterator.hasNext())
        {
            SwivelTransportData messageData = messageIterator.next();
            messageData.queueThread.interrupt();
            messageData.queueThread = null;
            messageData.queue.saveMessages();
        }
        // When called from loadTransports, the maps are emptied under the write lock, so readers
        // wait until the rebuild finishes.
        transports.clear();
        transportIDs.clear();
        alertIDs.clear();
        logger.debugLeaving();
        return;
    }

    /**
     * Per-transport record: the loaded transport object, its queue and the queue's thread, plus
     * the configured ID, attribute and string count that the getters return.
     */
    private static class SwivelTransportData
    {
        public String attribute;
        public String id;
        public PinsafeTransportQueue queue;
        public Thread queueThread;
        public int stringCount;
        public PinsafeTransport transport;
    }
}
