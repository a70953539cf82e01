/*
 * Fans out NMEA sentences from GnssProxy to registered listeners, subscribing to GnssProxy only
 * while it has listeners. Each sentence is posted with its timestamp, and NmeaHandler rebuilds
 * that timestamp before calling each listener.
 */
package app.location.core.impl.gnss.nmea;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.base.provider.gnss.NmeaListener;
import app.location.core.impl.proxy.GnssProxy;

import com.amap.location.support.util.LongCodec;
import com.amap.location.support.util.StringUtil;

public class NmeaProvider extends ListenerRegistry implements NmeaListener {
    @Override
    public void onChanged() {
        // Uses the same transition logic as the other GNSS providers: register on the first
        // listener, unregister when none remain, and keep register's result as active.
        if (size() > 0 && !this.active) {
            this.active = GnssProxy.getInstance().register(this, ServiceLocator.getThreadLooper());
        } else if (size() == 0 && this.active) {
            this.active = false;
            GnssProxy.getInstance().unregister(this);
        }
    }

    public ListenerEntry<NmeaListener> createHandler(NmeaListener target, ThreadLooper looper) {
        return new NmeaHandler(target, looper);
    }

    @Override
    public ListenerEntry createHandler(Object target, ThreadLooper looper) {
        return createHandler((NmeaListener) target, looper);
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        if (!StringUtil.isEmpty(nmea)) {
            nmea.contains("GGA");
        }
        // Message arguments are ints, so the long timestamp travels as two halves that NmeaHandler
        // joins back with LongCodec.join.
        int[] timeInfo = LongCodec.split(timestamp);
        dispatchExtended(1, timeInfo[0], timeInfo[1], nmea);
    }
}
