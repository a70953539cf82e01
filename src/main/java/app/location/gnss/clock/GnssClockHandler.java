/*
 * Unpacks GnssClockProvider's messages into GnssClockListener calls on the listener's looper. Type
 * 1 carries measurements and clock in a two-slot array, and type 2 carries a status in arg1.
 */
package app.location.gnss.clock;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.logging.Logger;
import app.location.core.base.provider.gnss.GnssClockListener;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;

import java.util.List;

public class GnssClockHandler extends ListenerEntry<GnssClockListener> {
    public GnssClockHandler(GnssClockListener target, ThreadLooper looper) {
        super(target, looper);
    }

    @Override
    public void onEvent(int msgType, int arg1, int arg2, Object data) {
        if (msgType == 1) {
            if (data != null) {
                // Any exception while unpacking, or thrown by the listener's onClockChanged, is
                // logged and swallowed here rather than reaching the looper. A null slot is passed
                // on as null, and a type 1 message with null data is dropped.
                try {
                    Object[] objs = (Object[]) data;
                    List<AmapGnssMeasurement> ms = null;
                    if (objs[0] != null) ms = (List<AmapGnssMeasurement>) objs[0];
                    AmapGnssClock clock = null;
                    if (objs[1] != null) clock = (AmapGnssClock) objs[1];
                    getTarget().onClockChanged(ms, clock);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        } else if (msgType == 2) {
            getTarget().onClockStatus(arg1);
        }
    }
}
