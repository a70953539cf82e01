/*
 * Presents Wi-Fi as a provider that fans proxy results out to many listeners. The bridge registers
 * itself with WifiProxy as the single indoor-scan listener, and each result it receives is
 * dispatched through the inherited registry to the WifiCallback entries built by createTask. The
 * inherited active flag tracks whether that proxy scan is running, and ScanConfig.minScanInterval
 * throttles scan requests.
 */
package app.location.wifi;

import app.location.core.common.ServiceLocator;
import app.location.core.common.api.wifi.WifiListener;
import app.location.core.common.api.wifi.WifiProvider;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.system.ScanConfig;
import app.location.core.impl.proxy.WifiProxy;

import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

public class WifiBridge extends ListenerRegistry<WifiListener> implements WifiListener, WifiProvider {

    /**
     * Clock time of the last accepted scan request; rejected requests leave it unchanged.
     */
    private long lastScanRequestTime;

    @Override
    public boolean isWifiEnabled() {
        return WifiProxy.getInstance().isWifiEnabled();
    }

    @Override
    public AmapWifi getConnectedWifi() {
        return WifiProxy.getInstance().getConnectedWifi();
    }

    // Starts the proxy scan for the first listener and stops it after the last one is gone.
    @Override
    public void onChanged() {
        if (size() > 0 && !this.active) {
            // If the proxy does not start the scan, active stays false and the next change tries
            // again.
            this.active = WifiProxy.getInstance().startIndoorScan(this, ServiceLocator.getThreadLooper());
        } else if (size() == 0 && this.active) {
            this.active = false;
            WifiProxy.getInstance().stopIndoorScan(this);
        }
    }

    @Override
    public boolean addListener(WifiListener wifiListener, ThreadLooper threadLooper) {
        return super.addListener(wifiListener, threadLooper);
    }

    @Override
    public ListenerEntry<WifiListener> createTask(WifiListener wifiListener, ThreadLooper threadLooper) {
        // Each listener is wrapped in a WifiCallback bound to its looper, which decodes the events
        // sent by onWifiResult.
        return new WifiCallback(wifiListener, threadLooper);
    }

    @Override
    public boolean isScanning() {
        return WifiProxy.getInstance().isScanning();
    }

    @Override
    public int getScanCount() {
        return WifiProxy.getInstance().getScanCount();
    }

    @Override
    public List<AmapWifi> getWifiList() {
        return WifiProxy.getInstance().getWifiList();
    }

    @Override
    public boolean requestScan() {
        // A zero or negative interval turns throttling off; with 30000, a last request at 100000
        // and now 120000, the gap of 20000 is under the interval, so false is returned.
        if (ScanConfig.minScanInterval > 0L && ServiceLocator.getClock().currentTime() - this.lastScanRequestTime < ScanConfig.minScanInterval) {
            return false;
        }
        // The time is stamped before the proxy call, so a failed request still starts a new
        // interval.
        this.lastScanRequestTime = ServiceLocator.getClock().currentTime();
        return WifiProxy.getInstance().requestScan();
    }

    @Override
    public void onWifiResult(List<AmapWifi> list, boolean z) {
        // The flag travels as arg1, 1 or 0, with the list as the payload of event 1.
        dispatchExtended(1, z ? 1 : 0, 0, list);
    }

    @Override
    public boolean removeListener(WifiListener wifiListener) {
        return super.removeListener(wifiListener);
    }
}
