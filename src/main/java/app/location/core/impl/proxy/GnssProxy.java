package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.location.core.base.provider.gnss.GnssClockListener;
import app.location.core.base.provider.gnss.GnssNavigationListener;
import app.location.core.base.provider.gnss.GnssProvider;
import app.location.core.base.provider.gnss.GnssStatusListener;
import app.location.core.base.provider.gnss.LocationListener;
import app.location.core.base.provider.gnss.NmeaListener;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

public class GnssProxy extends ServiceProxy<GnssProvider> implements GnssProvider {
    private static final GnssProxy instance = new GnssProxy();

    private GnssProxy() {
    }

    public static GnssProxy getInstance() {
        return instance;
    }

    /**
     * A null provider is not cached, so the lookup is retried on the next call, and each forwarded
     * call made meanwhile throws NullPointerException.
     */
    @Override
    public GnssProvider createTarget() {
        return resolveProvider();
    }

    public GnssProvider resolveProvider() {
        return ServiceLocator.getProviders().getGnssProvider();
    }

    @Override
    public int countSatellitesAboveCn0(int minCn0, int maxAgeMs) {
        // Has the same signature as GnssStatusProvider.countSatellitesAboveCn0; the result is
        // whatever the target returns.
        return getTarget().countSatellitesAboveCn0(minCn0, maxAgeMs);
    }

    @Override
    public Object[] getClockData() {
        return getTarget().getClockData();
    }

    @Override
    public List<AmapSatellite> getSatellites() {
        return getTarget().getSatellites();
    }

    @Override
    public boolean isEnabled() {
        return getTarget().isEnabled();
    }

    @Override
    public boolean isStarted() {
        return getTarget().isStarted();
    }

    @Override
    public void stop() {
        getTarget().stop();
    }

    @Override
    public void clear() {
        getTarget().clear();
    }

    /**
     * Each register and unregister overload forwards the listener and looper unchanged. The
     * boolean returned is the target's answer, which the registries in this package store as their
     * active flag.
     */
    @Override
    public boolean register(GnssClockListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(GnssClockListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean register(GnssNavigationListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(GnssNavigationListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean register(GnssStatusListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(GnssStatusListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean register(NmeaListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(NmeaListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean register(LocationListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(LocationListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean registerPassive(LocationListener listener, ThreadLooper looper) {
        return getTarget().registerPassive(listener, looper);
    }

    @Override
    public boolean unregisterPassive(LocationListener listener) {
        return getTarget().unregisterPassive(listener);
    }
}
