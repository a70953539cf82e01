/*
 * Keeps a record for each scanned item key and uses it to stamp each incoming item's
 * lastUpdateUtcMills. refresh and add feed items through updateEntry, which marks the cache dirty
 * on new keys or signal changes. After start, a task on the handler persists dirty state every
 * 60000 and reschedules itself. The constructor restores records from a per-device file, and
 * persist prunes them by age and count before rewriting it; subclasses supply keys, signals,
 * limits and the stamping rule.
 */
package app.cache;

import app.ServiceLocator;
import app.device.DeviceInfo;
import app.handler.MessageHandler;
import app.logging.Logger;
import com.amap.location.support.util.b_2;
import com.amap.location.support.util.l;
import com.amap.location.support.util.n;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ScanCache<T> {
    private MessageHandler handler;
    private File cacheFile;
    private boolean dirty;
    public String cacheName;
    private boolean started = false;
    /**
     * Keyed by getKey; after construction every change happens inside a synchronized method of
     * this object.
     */
    Map<String, ScanCache<T>.Record> entries = new ConcurrentHashMap();
    /**
     * Runs only once start has set started, then reposts itself after each run so one periodic
     * check keeps going.
     */
    private Runnable cleanupTask = new Runnable() {
        public void run() {
            if (ScanCache.this.started) {
                if (ScanCache.this.dirty) {
                    // Cleared before persisting, so a change marked after persist has read the
                    // entries stays dirty for the next cleanup.
                    ScanCache.this.dirty = false;
                    ScanCache.this.persist();
                }

                if (ScanCache.this.handler != null) {
                    ScanCache.this.handler.postDelayed(ScanCache.this.cleanupTask, 60000L);
                }

            }
        }
    };

    public ScanCache(String cacheName, MessageHandler handler) {
        this.handler = handler;
        // Falls back to "unknow" when n.a(cacheName) is true; the name also prefixes the cache
        // file name and tags the logs.
        this.cacheName = n.a(cacheName) ? "unknow" : cacheName;

        try {
            // Joins the cache name with the device tag; if building the file throws, the error is
            // logged and cacheFile stays null.
            this.cacheFile = new File(b_2.b(), this.cacheName + "_" + DeviceInfo.getDeviceTag());
        } catch (Throwable throwable) {
            Logger.logError(throwable);
        }

        this.restore();
    }

    private void restore() {
        StringBuilder sb = new StringBuilder();
        sb.append("restore from：\n");
        // Each line is decoded with l.d and read as key,signal,firstSeen with an optional
        // lastSeen; lines with fewer than three fields are skipped, and a line that fails to parse
        // is logged without stopping the rest.
        String[] lines = b_2.b(this.cacheFile);
        int length = lines.length;

        for(int i = 0; i < length; ++i) {
            String line = lines[i];

            try {
                String decoded = l.d(line);
                if (decoded != null) {
                    sb.append(decoded);
                    sb.append("\n");
                    String[] parts = decoded.split(",");
                    if (parts.length >= 3) {
                        // Without a fourth field, lastSeen is getStartTime(), the same value
                        // refresh uses, so age pruning counts from there.
                        long lastSeen = parts.length >= 4 ? Long.parseLong(parts[3]) : ServiceLocator.getHostEnvironment().getStartTime();
                        this.entries.put(parts[0], new Record(Integer.parseInt(parts[1]), Long.parseLong(parts[2]), lastSeen));
                    }
                }
            } catch (Exception e) {
                Logger.logException(this.cacheName, e);
            }
        }

        Logger.info(this.cacheName, sb.toString());
    }

    // Drops stale entries, trims to the most recently seen ones and writes the rest to the cache file.
    private synchronized void persist() {
        try {
            int size;
            // A maxSize of zero or less skips all pruning and writes every record.
            if (this.getMaxSize() > 0) {
                size = this.entries.size();
                if (this.getMaxAge() > 0L) {
                    long currentTime = ServiceLocator.getHostEnvironment().getStartTime();
                    Iterator iterator = this.entries.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        // Drops records not seen within maxAge of getStartTime(): with maxAge
                        // 60000 and now 100000, a record last seen at 30000 goes.
                        if (currentTime - this.entries.get(entry.getKey()).lastSeen > this.getMaxAge()) {
                            iterator.remove();
                        }
                    }
                }

                size = this.entries.size();
                if (size > this.getMaxSize()) {
                    try {
                        ArrayList<String> keys = new ArrayList(this.entries.keySet());
                        // Sorts keys newest lastSeen first and drops everything past maxSize, so
                        // 130 records with maxSize 100 lose the 30 seen longest ago.
                        Collections.sort(keys, new Comparator<String>() {
                            public int compare(String k1, String k2) {
                                return Long.compare(ScanCache.this.entries.get(k2).lastSeen, ScanCache.this.entries.get(k1).lastSeen);
                            }
                        });

                        for(int i = this.getMaxSize(); i < keys.size(); ++i) {
                            this.entries.remove(keys.get(i));
                        }

                        Logger.info(this.cacheName, "del estimator surpass num:" + (size - this.entries.size()));
                    } catch (Exception e) {
                        Logger.logException(this.cacheName, e);
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            Iterator iterator = this.entries.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // One encoded line per record, in the key,signal,firstSeen,lastSeen order that
                // restore reads.
                sb.append(l.e((String)entry.getKey() + "," + ((ScanCache<T>.Record)entry.getValue()).signal + "," + ((ScanCache<T>.Record)entry.getValue()).firstSeen + "," + ((ScanCache<T>.Record)entry.getValue()).lastSeen) + "\n");
            }

            String toCache = sb.toString();
            if (!n.a(toCache)) {
                b_2.a(toCache, this.cacheFile, false);
            }
        } catch (Exception e) {
            Logger.logException(this.cacheName, e);
        }

    }

    public void start() {
        // Only the first call posts the task, 60000 after start; without a handler, started is
        // still set but the private task is never posted, so nothing is persisted.
        if (!this.started) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.cleanupTask);
                this.handler.postDelayed(this.cleanupTask, 60000L);
            }

            Logger.info(this.cacheName, "start");
        }

        this.started = true;
    }

    public synchronized void refresh(List<T> fromApi) {
        // One time value serves the whole batch, so every item in a scan gets the same lastSeen.
        long currentTime = ServiceLocator.getHostEnvironment().getStartTime();
        if (fromApi == null) {
            return;
        }

        Iterator iterator = fromApi.iterator();

        while(iterator.hasNext()) {
            T item = (T) iterator.next();
            this.updateEntry(item, currentTime);
        }

        int size = fromApi.size();
        // Marks dirty when the map holds at least as many records as the batch has items, so
        // updated lastSeen values get persisted even when no record is new.
        if (this.entries.size() >= size) {
            this.dirty = true;
        }

        size = this.entries.size();
        // Past twice maxSize, or with no positive maxSize, the map is rebuilt from this batch
        // alone, so with maxSize 100 it takes 201 records to trigger it. updateEntry has already
        // stamped the items, so getTimestamp gives their stamped times.
        if (size > this.getMaxSize() * 2 || this.getMaxSize() <= 0) {
            this.entries.clear();
            Iterator resetIterator = fromApi.iterator();

            while(resetIterator.hasNext()) {
                T item = (T) resetIterator.next();
                this.entries.put(this.getKey(item), new Record(this.getSignal(item), this.getTimestamp(item), currentTime));
            }

            if (this.getMaxSize() > 0) {
                Logger.warn(this.cacheName, "estimator reset:" + size);
            }


        }
    }

    private void updateEntry(T item, long now) {
        // A new key or a changed signal restamps the item with now and stores that stamp as
        // firstSeen; an unchanged signal stamps the item from the stored firstSeen. With both
        // fresh switches off, a wifi seen at rssi -60 at 1000 and again at 5000 is stamped 1000.
        if (item != null && this.getTimestamp(item) >= 0L) {
            String key = this.getKey(item);
            ScanCache<T>.Record record = this.entries.get(key);
            if (record == null) {
                this.applyTimestamp(item, now, true);
                this.entries.put(key, new Record(this.getSignal(item), this.getTimestamp(item), now));
                this.dirty = true;
            } else {
                // Updating lastSeen alone does not mark the cache dirty.
                record.lastSeen = now;
                if (this.isSignalChanged(item, record.signal)) {
                    this.applyTimestamp(item, now, true);
                    record.signal = this.getSignal(item);
                    // Read after applyTimestamp, so the record keeps the adjusted stamp, not the
                    // item's incoming time.
                    record.firstSeen = this.getTimestamp(item);
                    this.dirty = true;
                } else {
                    this.applyTimestamp(item, record.firstSeen, false);
                }
            }

        }
    }

    /**
     * Same per-item path as refresh, without the batch dirty check or the size reset.
     */
    public synchronized void add(T item) {
        long currentTime = ServiceLocator.getHostEnvironment().getStartTime();
        this.updateEntry(item, currentTime);
    }

    abstract long getTimestamp(T item);

    abstract int getSignal(T item);

    public abstract String getKey(T item);

    abstract long getMaxAge();

    abstract int getMaxSize();


    /**
     * Both implementations set lastUpdateUtcMills, which getTimestamp returns; updateEntry relies
     * on that by reading getTimestamp right after this call.
     */
    abstract void applyTimestamp(T item, long timestamp, boolean isNew);

    /**
     * Called with a non-null item and the recorded signal; true replaces firstSeen with a new
     * stamp.
     */
    abstract boolean isSignalChanged(T item, int currentSignal);

    /**
     * The signal last taken as current, the stamp from when that signal was first seen, and the
     * time of the latest sighting.
     */
    class Record {
        int signal;
        long firstSeen;
        long lastSeen;

        public Record(int signalFlag, long firstSeenTime, long lastSeenTime) {
            this.signal = signalFlag;
            this.firstSeen = firstSeenTime;
            this.lastSeen = lastSeenTime;
        }
    }
}
