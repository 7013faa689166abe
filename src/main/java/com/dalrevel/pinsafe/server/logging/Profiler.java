/*
 * Records timed events to a data file for each instance. A caller gets a ProfileData from
 * startEvent, which stamps the start time, and passes it back to logEvent, which fixes the
 * duration and queues it. A background ProfileSerialiser thread, started by the constructor,
 * drains the shared queue and appends one line per event. The queue is guarded by its own monitor.
 * The volatile closing and empty flags coordinate callers with that thread: after close, new
 * events are refused, and the thread exits once the queue is empty.
 */
package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;

public class Profiler {
    public static class ProfileData {
        private final long timestamp;
        private final String data;
        private long duration;
        
        public ProfileData(String data) {
            this.timestamp = new Date().getTime();
            this.data = data;
        }
        
        public void complete() {
            // Milliseconds from construction to this call; stays 0 until it is called.
            this.duration = new Date().getTime() - timestamp;
        }
        
        public String getData() {
            return data;
        }

        public long getDuration() {
            return duration;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
    
    // Background thread writing queued events to the profiler file.
    private class ProfileSerialiser extends Thread {
        @Override
        public void run() {
            while (true) {
                if (!empty) {
                    ProfileData item;
                    // empty is set to true only under the queue lock, right after the poll that
                    // drained the queue, so an add made in between cannot be skipped.
                    synchronized (items) {
                        item = items.poll();
                        if (items.size() == 0) {
                            empty = true;
                        }
                    }
                    
                    if (item != null) {
                        try {
                            writeItem(item);
                        } catch (IOException ignored) {}
                    }
                    
                    this.yield();
                }
                
                // The thread exits only when close was called and the queue is drained, so events
                // queued earlier are still written; otherwise it checks again every 100 ms.
                if (empty) {
                    if (closing && empty) {
                        return;
                    }
                    
                    try {
                        this.sleep(100);
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        
        private void writeItem(ProfileData item) throws IOException {
            Writer writer = new FileWriter(filename, true);
            
            try {
                // Timestamp padded to 12 digits and duration to 8, so a 250 ms event writes
                // "…:00000250:description".
                writer.write(String.format("%012d:%08d:%s\n", item.getTimestamp(), item.getDuration(), item.getData()));
            } finally {
                writer.close();
            }
        }
    }
    
    private static class Serial {
        private static int lastValue = 0;
        
        public static synchronized int nextValue() {
            return ++lastValue;
        }
    }
    
    public static Profiler newInstance() {
        Calendar cal = new GregorianCalendar();
        // Four-digit year, two-digit month (Calendar months start at 0, hence +1), two-digit day,
        // then the JVM-wide serial padded to six digits, e.g. serial 7 ends in 000007.
        String suffix = String.format("%04d%02d%02d%06d", cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), Serial.nextValue());
        return new Profiler(suffix);
    }
    
    private final String filename;
    private volatile boolean closing = false;
    private volatile boolean empty = true;
    private Queue<ProfileData> items;
    ProfileSerialiser serializer;
    
    private Profiler(String suffix) {
        String path = PathStore.getPath(PathStore.Paths.ProfilerLogPath);
        filename = path + suffix + ".data";
        
        items = new LinkedList<ProfileData>();
        serializer = new ProfileSerialiser();
        serializer.start();
    }
    
    public void close() {
        closing = true;
    }
    
    public void logEvent(ProfileData event) {
        // Events arriving after close are dropped, as are null ones such as those startEvent
        // returns once closing.
        if (closing || (event == null)) {
            return;
        }
        
        event.complete();
        
        synchronized (items) {
            items.add(event);
            empty = false;
        }
    }
    
    public ProfileData startEvent(String description) {
        if (!closing) {
            return new ProfileData(description);
        }
        
        return null;
    }
}
