/*
 * Holds one Wi-Fi access point from a scan, with its cached encoded position keys, accuracy and
 * quality; toString writes an @-separated log record.
 */
package offline.location.cache;

public class WifiEntry {
    public boolean valid, corrected;
    public long mac;
    public long wifiKey, timeStamp;
    public int lonKey, latKey;
    public int rssi, quality;
    public float accuracy;

    @Override
    public String toString() {
        return "{" + mac + "@" + wifiKey + "@" + rssi + "@" + accuracy + "@" + valid
                + "@" + latKey + "@" + lonKey + "@" + quality + "@" + corrected + "@" + timeStamp + "}";
    }
}
