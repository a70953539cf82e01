/*
 * Delivers NMEA sentences to one NmeaListener on its looper, rebuilding the long timestamp that
 * NmeaProvider split into arg1 and arg2.
 */
package app.location.core.impl.gnss.nmea;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.location.core.base.provider.gnss.NmeaListener;

import com.amap.location.support.util.LongCodec;

public class NmeaHandler extends ListenerEntry<NmeaListener> {
    public NmeaHandler(NmeaListener target, ThreadLooper looper) {
        super(target, looper);
    }

    @Override
    public void onEvent(int msgType, int arg1, int arg2, Object data) {
        if (msgType != 1) {
            return;
        }
        long time = LongCodec.join(arg1, arg2);
        // A message with null text is dropped rather than passed on.
        if (data != null) {
            getTarget().onNmeaReceived(time, (String) data);
        }
    }
}
