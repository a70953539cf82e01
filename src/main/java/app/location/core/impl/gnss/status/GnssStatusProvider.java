/*
 * Fans out GNSS status callbacks to registered listeners while subscribed to GnssProxy. Each
 * callback becomes a typed message (1 started, 2 stopped, 3 first fix, 4 satellites) that
 * GnssStatusHandler decodes per listener. The latest satellite list is kept with its arrival time
 * so getSatellites and countSatellitesAboveCn0 can answer without waiting for a callback.
 */
package app.location.core.impl.gnss.status;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.base.provider.gnss.GnssStatusListener;
import app.location.core.impl.proxy.GnssProxy;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

public class GnssStatusProvider extends ListenerRegistry implements GnssStatusListener {

    /**
     * Last list from onSatelliteChanged, stored as given; the same reference is also the data of
     * the type 4 message.
     */
    private List<AmapSatellite> satellites;
    /**
     * Clock time of that list; it stays 0 until the first satellite update.
     */
    private long lastUpdateTime = 0;

    @Override
    public void onChanged() {
        if (size() > 0 && !this.active) {
            this.active = GnssProxy.getInstance().register(this, ServiceLocator.getThreadLooper());
        } else if (size() == 0 && this.active) {
            this.active = false;
            GnssProxy.getInstance().unregister(this);
        }
    }

    public ListenerEntry<GnssStatusListener> createHandler(GnssStatusListener target, ThreadLooper looper) {
        return new GnssStatusHandler(target, looper);
    }

    @Override
    public ListenerEntry createHandler(Object target, ThreadLooper looper) {
        return createHandler((GnssStatusListener) target, looper);
    }


    // GnssStatusListener callbacks
    @Override
    public void onFirstFix(int timeToFirstFix) {
        dispatchExtended(3, timeToFirstFix, 0, null);
    }

    @Override
    public void onSatelliteChanged(int count, float accuracy, List<AmapSatellite> satellites) {
        this.satellites = satellites;
        this.lastUpdateTime = ServiceLocator.getClock().getTime();

        // Accuracy is scaled to hundredths and truncated to fit an int argument, so 3.456f becomes
        // 345.
        dispatchExtended(4, count, (int) (accuracy * 100), satellites);
    }

    @Override
    public void onStarted() {
        dispatch(1, null);
    }

    @Override
    public void onStopped() {
        dispatch(2, null);
    }


    /**
     * 获取当前缓存的卫星状态列表
     * 如果数据过期（超过5秒未更新），会返回 null
     */
    public List<AmapSatellite> getSatellites() {
        long now = ServiceLocator.getClock().getTime();
        // While lastUpdateTime is still 0, before any satellite update, whether null comes back
        // depends on the clock's current value.
        if ((now - lastUpdateTime) > 5000) return null;
        return satellites;
    }

    /**
     * 计算高于指定C/N0阈值的卫星数量
     *
     * @param thresholdCn0 信号强度阈值
     * @param maxAgeMs     数据最大有效时长 (ms)
     * @return 高于阈值的卫星数量
     */
    public int countSatellitesAboveCn0(int thresholdCn0, int maxAgeMs) {
        long now = ServiceLocator.getClock().getTime();
        // The absolute difference treats a clock that moved backwards like one that moved forward
        // by the same amount.
        long diff = Math.abs(now - lastUpdateTime);

        if (diff > maxAgeMs) {
            return 0;
        }

        int count = 0;
        // Reads the field once so the loop works on a single list even if an update replaces the
        // field meanwhile.
        List<AmapSatellite> satellites = this.satellites;
        if (satellites != null) {
            for (AmapSatellite sat : satellites) {
                // The comparison is strictly greater, so a satellite exactly at the threshold is
                // not counted.
                if (sat.getCn0() > thresholdCn0) {
                    count++;
                }
            }
        }
        return count;
    }
}
