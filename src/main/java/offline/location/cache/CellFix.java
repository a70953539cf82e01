/*
 * Holds one cell-tower lookup result: the encoded position keys, accuracy and quality, plus the
 * network fix the resolver attaches later. toString packs all of this into one @-separated log
 * record.
 */
package offline.location.cache;

import com.amap.location.support.bean.location.AmapLocationNetwork;

public class CellFix {
    public boolean valid, corrected = false;
    public AmapLocationNetwork network;
    public int lac, cid, accuracy, quality;
    public String cellKey;
    public long timeStamp, createTime;

    public CellFix(boolean valid,
            String cellKey,
            long createTime,
            int lac,
            int cid,
            int accuracy,
            int quality) {
        this.valid = valid;
        this.cellKey = cellKey;
        this.createTime = createTime;
        this.lac = lac;
        this.cid = cid;
        this.accuracy = accuracy;
        this.quality = quality;
    }

    @Override
    public String toString() {
        // Latitude and longitude print as 0.0 until a network fix has been attached.
        return "{"
                + valid + "@" + cellKey + "@"
                + lac + "@" + cid + "@" + quality + "@"
                + corrected + "@" + timeStamp + "@"
                + (network != null ? network.getLatitude() : 0d) + "@"
                + (network != null ? network.getLongitude() : 0d) + "}";
    }
}
