/*
 * Fans out GNSS navigation callbacks to its registered listeners, subscribing itself to GnssProxy
 * only while it has listeners. Each callback is re-posted as a typed message.
 * GnssNavigationHandler, created per listener by createHandler, turns that message back into a
 * listener call on the listener's own looper. The type codes used here must match the branches in
 * GnssNavigationHandler.onEvent.
 */
package app.location.core.impl.gnss.navigation;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.base.provider.gnss.GnssNavigationListener;
import app.location.core.impl.proxy.GnssProxy;

import com.amap.location.support.bean.gnss.AmapGnssNavigation;

public class GnssNavigationProvider extends ListenerRegistry implements GnssNavigationListener {
    @Override
    public void onChanged() {
        // Registers only on the step to a first listener and unregisters only on the step to none.
        // active keeps whatever register returned, so a failed registration is tried again the
        // next time onChanged runs with listeners present.
        if (size() > 0 && !this.active) {
            this.active = GnssProxy.getInstance().register(this, ServiceLocator.getThreadLooper());
        } else if (size() == 0 && this.active) {
            this.active = false;
            GnssProxy.getInstance().unregister(this);
        }
    }

    public ListenerEntry<GnssNavigationListener> createHandler(GnssNavigationListener target, ThreadLooper looper) {
        return new GnssNavigationHandler(target, looper);
    }

    @Override
    public ListenerEntry createHandler(Object target, ThreadLooper looper) {
        return createHandler((GnssNavigationListener) target, looper);
    }

    @Override
    public void onNavigationChanged(AmapGnssNavigation navigation) {
        dispatch(1, navigation);
    }

    @Override
    public void onNavigationStatus(int status) {
        // The handler reads the status from arg1.
        dispatchExtended(2, status, 0, null);
    }
}
