/*
 * Turns registry event 1 back into onWifiResult on the wrapped listener, reading a positive arg1
 * as true and ignoring events with a null list or any other code.
 */
package app.location.wifi;

import app.location.core.common.api.wifi.WifiListener;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;

import java.util.List;

public class WifiCallback extends ListenerEntry<WifiListener> {
    public WifiCallback(WifiListener wifiListener, ThreadLooper threadLooper) {
        super(wifiListener, threadLooper);
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, Object obj) {
        if (what == 1) {
            boolean z = true;
            if (arg1 <= 0) {
                z = false;
            }
            if (obj != null) {
                getTarget().onWifiResult((List) obj, z);
            }
        }
    }
}
