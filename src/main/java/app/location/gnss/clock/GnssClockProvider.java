/*
 * Fans out GNSS measurement and clock updates to registered listeners while subscribed to
 * GnssProxy. Updates that arrive sooner than a minimum interval after the last one passed on are
 * dropped. The last update passed on is cached so getClockData can answer queries while it is
 * under 5000 ms old.
 */
package app.location.gnss.clock;

import app.location.core.base.ServiceLocator;
import app.location.core.base.config.ConfigManager;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.base.provider.gnss.GnssClockListener;
import app.location.core.impl.proxy.GnssProxy;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;

import java.util.List;

public class GnssClockProvider extends ListenerRegistry implements GnssClockListener {
    private Object[] clockCache = new Object[2];
    private long lastUpdateTime;
    /**
     * Replaced from ConfigManager, with 500 as the default, each time the provider subscribes; a
     * value of zero or less turns throttling off.
     */
    private long minIntervalMs = 500; // 最小分发间隔 (ms)

    @Override
    public void onChanged() {
        if (size() > 0 && !active) {
            // 频率控制
            ConfigManager cfg = ConfigManager.getInstance();
            minIntervalMs = cfg.getInt("maxrgminter", 500);

            active = GnssProxy.getInstance().register(this, ServiceLocator.getThreadLooper());
        } else if (size() == 0 && active) {
            active = false;
            GnssProxy.getInstance().unregister(this);
        }
    }

    public ListenerEntry<GnssClockListener> createHandler(GnssClockListener target, ThreadLooper looper) {
        return new GnssClockHandler(target, looper);
    }

    @Override
    public ListenerEntry createHandler(Object target, ThreadLooper looper) {
        return createHandler((GnssClockListener) target, looper);
    }

    @Override
    public void onClockChanged(List<AmapGnssMeasurement> ms, AmapGnssClock clock) {
        long now = ServiceLocator.getClock().getTime();
        // 频控
        if (minIntervalMs > 0 && lastUpdateTime > 0 && (now - lastUpdateTime) < minIntervalMs) return;

        clockCache[0] = ms;
        clockCache[1] = clock;
        lastUpdateTime = now;
        // A new array is sent instead of clockCache, so a later update to the cache does not
        // change what a queued message carries.
        dispatch(1, new Object[]{ms, clock});
    }

    @Override
    public void onClockStatus(int status) {
        dispatchExtended(2, status, 0, null);
    }

    public Object[] getClockData() {
        long now = ServiceLocator.getClock().getTime();
        // Returns the cache array itself rather than a copy, and null when the last update passed
        // on is over 5000 ms old.
        if ((now - lastUpdateTime) > 5000) return null;
        return clockCache;
    }
}
