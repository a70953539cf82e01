/*
 * Adapts ScanCache to cells: limits come from the cell fields of CacheConfig, the record key is
 * the cell's own key and the signal is signalStrength.
 */
package app.cache;

import app.ServiceLocator;
import app.handler.MessageHandler;
import com.amap.location.support.bean.cell.AmapCell;

public final class CellScanCache extends ScanCache<AmapCell> {
    public CellScanCache(String cacheName, MessageHandler handler) {
        super(cacheName, handler);
    }

    int getMaxSize() {
        return CacheConfig.cellMaxSize;
    }

    long getMaxAge() {
        return CacheConfig.cellMaxAge;
    }

    long getTimestamp(AmapCell cell) {
        return cell == null ? 0L : cell.lastUpdateUtcMills;
    }

    int getSignal(AmapCell cell) {
        return cell == null ? 99 : cell.signalStrength;
    }

    public String getKey(AmapCell cell) {
        return cell == null ? "" : cell.getKey();
    }

    void applyTimestamp(AmapCell cell, long firstSeen, boolean isNew) {
        if (cell != null) {
            if (CacheConfig.freshEnabled) {
                // With fresh on and a newApi cell, the stamp is pulled back by the cell's age on
                // the host clock: firstSeen 1000, host timestamp 5000 and cell timeStamp 4800 give
                // 800.
                cell.lastUpdateUtcMills = cell.newApi ? firstSeen - (ServiceLocator.getHostEnvironment().getTimestamp() - cell.timeStamp) : firstSeen;
            } else {
                cell.lastUpdateUtcMills = firstSeen;
            }
        }
    }

    boolean isSignalChanged(AmapCell cell, int currentSignal) {
        // Returning true makes updateEntry restamp the cell and replace firstSeen on every
        // sighting of a newApi cell while fresh is on.
        if (CacheConfig.freshEnabled && cell.newApi) {
            return true;
        } else {
            return currentSignal != this.getSignal(cell);
        }
    }
}
