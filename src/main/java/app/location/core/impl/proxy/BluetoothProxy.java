/*
 * Process-wide singleton that stands in for the BluetoothProvider returned by
 * ServiceLocator.getProviders(), forwarding every query and listener registration unchanged. The
 * real provider is looked up on the first forwarded call through ServiceProxy.getTarget, not at
 * class load, so ServiceLocator only needs to be ready by then.
 */
package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.location.core.base.provider.bluetooth.BluetoothListener;
import app.location.core.base.provider.bluetooth.BluetoothProvider;
import app.location.core.base.provider.bluetooth.BluetoothScanListener;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;

import java.util.List;

public class BluetoothProxy extends ServiceProxy<BluetoothProvider> implements BluetoothProvider {
    private static final BluetoothProxy instance = new BluetoothProxy();

    private BluetoothProxy() {
    }

    public static BluetoothProxy getInstance() {
        return instance;
    }

    @Override
    public BluetoothProvider createTarget() {
        // Called by ServiceProxy.getTarget under its lock. If it returns null, the lookup is
        // repeated on the next call, and each forwarded call made while it is null throws
        // NullPointerException.
        return resolveProvider();
    }

    public BluetoothProvider resolveProvider() {
        return ServiceLocator.getProviders().getBluetoothProvider();
    }

    @Override
    public boolean isEnabled() {
        return getTarget().isEnabled();
    }

    @Override
    public boolean isScanning() {
        return getTarget().isScanning();
    }

    @Override
    public boolean isSupported() {
        return getTarget().isSupported();
    }

    @Override
    public List<AmapBluetooth> getDevices(int limit) {
        // limit is passed through untouched; its meaning belongs to the underlying provider.
        return getTarget().getDevices(limit);
    }

    @Override
    public boolean register(BluetoothListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(BluetoothListener listener) {
        return getTarget().unregister(listener);
    }

    @Override
    public boolean registerScan(BluetoothScanListener listener, ThreadLooper looper) {
        return getTarget().registerScan(listener, looper);
    }

    @Override
    public boolean unregisterScan(BluetoothScanListener listener) {
        return getTarget().unregisterScan(listener);
    }
}
