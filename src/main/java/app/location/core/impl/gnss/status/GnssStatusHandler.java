/*
 * Turns GnssStatusProvider's typed messages back into GnssStatusListener calls on the listener's
 * looper.
 */
package app.location.core.impl.gnss.status;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.location.core.base.provider.gnss.GnssStatusListener;

import java.util.List;

public class GnssStatusHandler extends ListenerEntry<GnssStatusListener> {
    public GnssStatusHandler(GnssStatusListener target, ThreadLooper looper) {
        super(target, looper);
    }

    @Override
    public void onEvent(int msgType, int arg1, int arg2, Object data) {
        // Types 1 and 2 carry no payload, and type 3 carries the time to first fix in arg1.
        if (msgType == 1) {
            getTarget().onStarted();
        } else if (msgType == 2) {
            getTarget().onStopped();
        } else if (msgType == 3) {
            getTarget().onFirstFix(arg1);
        } else if (msgType == 4 && data != null) {
            // Accuracy travels as hundredths in arg2, so 345 becomes 3.45f. A satellite message
            // with null data is dropped.
            getTarget().onSatelliteChanged(arg1, arg2 / 100.0f, (List) data);
        }
    }
}
