/*
 * Base for individual location sources, adding a request interval (1000 by default) and hooks for
 * reset, timeout, stationary and background state, and fixes reported by other sources.
 */
package location.original;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.location.b_2;

public abstract class LocationProvider extends b_2 {

    private long interval = 1000;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return this.interval;
    }

    public abstract void onReset();

    public abstract void onTimeout();

    public abstract void setStationary(boolean stationary);

    public abstract void setBackground(boolean background);

    public abstract void onSubLocation(AmapLocation location);
}
