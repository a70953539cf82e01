/*
 * Delivers navigation events to one GnssNavigationListener on its ThreadLooper by turning the
 * message type back into the matching callback; GnssNavigationProvider posts these messages.
 */
package app.location.core.impl.gnss.navigation;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.location.core.base.provider.gnss.GnssNavigationListener;

import com.amap.location.support.bean.gnss.AmapGnssNavigation;

public class GnssNavigationHandler extends ListenerEntry<GnssNavigationListener> {
    public GnssNavigationHandler(GnssNavigationListener target, ThreadLooper looper) {
        super(target, looper);
    }

    @Override
    public void onEvent(int msgType, int arg1, int arg2, Object data) {
        // Type 1 carries the navigation object in data and type 2 carries the status in arg1; any
        // other type is ignored.
        if (msgType == 1) {
            getTarget().onNavigationChanged((AmapGnssNavigation) data);
        } else if (msgType == 2) {
            getTarget().onNavigationStatus(arg1);
        }
    }
}
