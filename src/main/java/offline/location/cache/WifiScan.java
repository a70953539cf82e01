/*
 * Gathers the Wi-Fi side of one fingerprint: entries keyed by wifi key, the counts and key strings
 * passed to the engine query, and the resolved fix. toString packs all of these into an
 * @-separated log record.
 */
package offline.location.cache;

import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.HashMap;

public class WifiScan {
    public int wifiCount = 0, cellCount = 0;
    public HashMap<Long, WifiEntry> wifis = new HashMap<>();
    public AmapLocationNetwork network;
    public StringBuilder cellKeys = new StringBuilder(), wifiKeys = new StringBuilder();

    @Override
    public String toString() {
        return "{"
                + wifiCount + "@" + wifiKeys + "@"
                + cellCount + "@" + cellKeys + "@"
                + (network != null ? network.getLatitude() : 0d) + "@"
                + (network != null ? network.getLongitude() : 0d) + "@"
                + wifis.toString()
                + '}';
    }
}
