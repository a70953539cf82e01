package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.location.core.base.provider.wifi.WifiListener;
import app.location.core.base.provider.wifi.WifiProvider;

import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

public class WifiProxy extends ServiceProxy<WifiProvider> implements WifiProvider {
    private static final WifiProxy instance = new WifiProxy();

    private WifiProxy() {
    }

    public static WifiProxy getInstance() {
        return instance;
    }

    @Override
    public WifiProvider createTarget() {
        // Called under ServiceProxy's lock. A null result is not kept, so every forwarded call
        // throws NullPointerException until a provider is available.
        return resolveProvider();
    }

    public WifiProvider resolveProvider() {
        return ServiceLocator.getProviders().getWifiProvider();
    }

    @Override
    public boolean isConnected() {
        return getTarget().isConnected();
    }

    @Override
    public boolean isEnabled() {
        return getTarget().isEnabled();
    }

    @Override
    public boolean isSupported() {
        return getTarget().isSupported();
    }

    @Override
    public AmapWifi getConnectionInfo() {
        return getTarget().getConnectionInfo();
    }

    @Override
    public List<AmapWifi> getScanResults() {
        return getTarget().getScanResults();
    }

    @Override
    public int getSignalLevel() {
        return getTarget().getSignalLevel();
    }

    @Override
    public boolean register(WifiListener listener, ThreadLooper looper) {
        // Returns the target's result unchanged, so callers can tell whether registration took
        // effect.
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(WifiListener listener) {
        return getTarget().unregister(listener);
    }
}
