/*
 * Keeps, in one shared instance, the first wall-clock time recorded for each tag, until close
 * clears the map and stops all further recording for good.
 */
package app.logging;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeRecorder {
    private static final TimeRecorder instance = new TimeRecorder();

    private Map<String, Long> timestamps = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public static TimeRecorder getInstance() {
        return instance;
    }

    public void close() {
        try {
            timestamps.clear();
        } catch (Exception exception) {
            Logger.logError(exception);
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * A tag already present keeps its first time, so later calls for it change nothing; calls
     * after close are ignored.
     */
    public void record(String tag) {
        if (!closed) {
            try {
                Long timestamp = timestamps.get(tag);
                if (timestamp == null) {
                    timestamps.put(tag, System.currentTimeMillis());
                    return;
                }
            } catch (Exception exception) {
                Logger.logError(exception);
                return;
            }
        }
    }
}
