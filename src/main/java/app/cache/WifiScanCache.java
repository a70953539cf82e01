/*
 * Adapts ScanCache to wifi: limits come from the wifi fields of CacheConfig, the key from the
 * access point and the signal from rssi. A fresh flag, set through CacheManager, changes how
 * records are stamped.
 */
package app.cache;

import app.ServiceLocator;
import app.handler.MessageHandler;
import com.amap.location.support.bean.wifi.AmapWifi;

public final class WifiScanCache extends ScanCache<AmapWifi> {
    private boolean fresh = false;

    public WifiScanCache(String cacheName, MessageHandler handler) {
        super(cacheName, handler);
    }

    int getMaxSize() {
        return CacheConfig.wifiMaxSize;
    }

    long getMaxAge() {
        return CacheConfig.wifiMaxAge;
    }

    public boolean isFresh() {
        return fresh;
    }

    long getTimestamp(AmapWifi cell) {
        return cell == null ? 0L : cell.lastUpdateUtcMills;
    }

    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    int getSignal(AmapWifi wifi) {
        return wifi == null ? -113 : wifi.rssi;
    }


    public String getKey(AmapWifi wifi) {
        return wifi == null ? "" : wifi.getKey();
    }

    void applyTimestamp(AmapWifi wifi, long firstSeen,
                        boolean isNew ) {
        if (wifi == null) {
            return;
        }
        // Connected wifi keeps firstSeen, while others are pulled back by their age on the host
        // clock. The fresh flag applies this only to new or changed records, but
        // CacheConfig.freshEnabled applies it always.
        if (CacheConfig.freshEnabled || (isFresh() && isNew ) ) {
            wifi.lastUpdateUtcMills = wifi.connected ? firstSeen : firstSeen
                    - (ServiceLocator.getHostEnvironment().getTimestamp() - wifi.timestamp);
        } else {
            wifi.lastUpdateUtcMills = firstSeen;
        }
    }

    boolean isSignalChanged(AmapWifi wifi, int currentSignal) {
        if (CacheConfig.freshEnabled) {
            // With freshEnabled, a disconnected wifi counts as changed on every sighting unless
            // fresh is set. Otherwise rssi is compared, so -70 recorded against -65 scanned is a
            // change.
            if (!wifi.connected && !isFresh()) {
                return true;
            }
        }
        return currentSignal != getSignal(wifi);
    }
}
