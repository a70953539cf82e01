/*
 * Bridges Android Bluetooth to the provider interface. A BLE scan feeds per-address sample lists
 * and periodic listener reports with iBeacon entries, while classic discovery broadcasts fill a
 * separate map of device entries. BLE results arrive on a system thread in the inner callback,
 * which forwards them as messages to its own HandlerThread. That thread appends samples, reports
 * to the listener at most once a second, prunes old samples and restarts a stalled scan.
 * getDevices reads the sample lists from any thread through copies and turns them into entries via
 * toBluetoothWithRssi and fillBluetooth. checkReady must pass before scanning starts, because it
 * also loads the adapter that startIBeaconScan uses.
 */
package app.location.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import app.location.core.common.ServiceLocator;
import app.location.core.common.api.bluetooth.BluetoothListener;
import app.location.core.common.api.bluetooth.BluetoothProvider;
import app.location.core.common.api.bluetooth.IBeaconListener;
import app.location.core.common.config.ConfigManager;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.location.core.common.stats.StatsReporter;
import app.location.core.system.device.util.BeaconParser;
import app.location.core.system.device.util.PermissionChecker;
import app.location.core.system.device.util.SystemServices;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;
import com.amap.location.support.bean.bluetooth.AmapBluetoothBLE;
import com.amap.location.support.bean.bluetooth.AmapBluetoothIBeacon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BluetoothScanner implements BluetoothProvider {

    private boolean scanRestarted;

    /**
     * Tracks whether the receiver is registered with the context, so register and unregister each
     * happen at most once per state change.
     */
    private boolean receiverRegistered;

    /**
     * Loaded lazily by isBluetoothEnabled; stays null when the device has no default adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Obtained once from the adapter in startIBeaconScan and reused by stopIBeaconScan and the
     * restart task.
     */
    private BluetoothLeScanner leScanner;

    /**
     * Set by startIBeaconScan and cleared by stopIBeaconScan; handleResult reads it on the
     * callback thread to decide whether to report.
     */
    private IBeaconListener iBeaconListener;

    /**
     * Read once in the constructor; decides which collect method getDevices uses.
     */
    private String bleStrategy = "mix";

    /**
     * Classic and dual-mode devices from discovery broadcasts, keyed by the long that g.a returns
     * for the address; repeat sightings update the stored entry in place.
     */
    private Map<Long, AmapBluetooth> classicDevices = new ConcurrentHashMap<>();

    /**
     * fillBluetooth marks an entry bonded when its mac equals the mac of an entry in this list.
     */
    private List<AmapBluetooth> bondedDevices = new CopyOnWriteArrayList<>();

    /**
     * Matches device-found, discovery-started and discovery-finished broadcasts, as set up in the
     * constructor.
     */
    private IntentFilter intentFilter = new IntentFilter();

    /**
     * One instance serves as the system scan callback and holds all BLE samples; stopScan has to
     * receive this same object to end the scan started with it.
     */
    private IBeaconScanCallback scanCallback = new IBeaconScanCallback();

    /**
     * Registered without a handler, so it runs on the main thread; it only hands the intent to
     * onBroadcast, which moves the work onto messageHandler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothScanner.this.onBroadcast(intent);
        }
    };

    /**
     * Created on the shared thread looper from ServiceLocator; all broadcast parsing runs there.
     */
    private MessageHandler messageHandler;

    public BluetoothScanner() {
        // A missing indoorconfig object or ble_str key leaves the strategy at mix.
        this.bleStrategy = ConfigManager.getInstance().getJson("indoorconfig", new JSONObject()).optString("ble_str", "mix");
        this.intentFilter.addAction("android.bluetooth.device.action.FOUND");
        this.intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        this.intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        this.messageHandler = ServiceLocator.getHandlerFactory().createHandler(ServiceLocator.getThreadLooper(), null);
    }

    @Override
    public boolean isReady() {
        return checkReady();
    }

    @Override
    public boolean hasScanPermissions() {
        return checkScanPermissions();
    }

    @Override
    public boolean isBluetoothEnabled() {
        // Caches the default adapter on the first call; a null adapter, a disabled adapter or any
        // Throwable from these calls gives false.
        boolean enabled = false;
        try {
            if (this.bluetoothAdapter == null) {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            BluetoothAdapter adapter = this.bluetoothAdapter;
            if (adapter != null && adapter.isEnabled()) {
                enabled = true;
            }
        } catch (Throwable ignored) {
        }
        return enabled;
    }

    private boolean checkScanPermissions() {
        // From Android S only BLUETOOTH_SCAN is checked; earlier releases need both BLUETOOTH and
        // BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!PermissionChecker.hasPermission("android.permission.BLUETOOTH_SCAN")) {
                return false;
            }
        } else {
            if (!PermissionChecker.hasPermission("android.permission.BLUETOOTH")) {
                return false;
            }
            if (!PermissionChecker.hasPermission("android.permission.BLUETOOTH_ADMIN")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before Android S there is no runtime connect permission, so the check passes there.
     */
    private boolean hasConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionChecker.hasPermission("android.permission.BLUETOOTH_CONNECT");
        }
        return true;
    }

    private boolean hasLocationPermission() {
        return PermissionChecker.hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Any exception from the package manager is logged and reported as no BLE support.
     */
    public boolean isBleSupported() {
        try {
            return SystemServices.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
            return false;
        }
    }

    // "mix" prefers the newest sample per device, any other strategy averages over the whole window.
    @Override
    public List<AmapBluetooth> getDevices(int maxAgeMs) {
        // Both paths return only entries whose advertisement parsed as an iBeacon.
        if (this.bleStrategy.equals("mix")) {
            return this.scanCallback.collectRecent(maxAgeMs);
        }
        return this.scanCallback.collectAveraged(maxAgeMs);
    }

    @Override
    public boolean startDiscovery(BluetoothListener bluetoothListener) {
        // Only unregisters the discovery receiver if it is registered; setReceiverRegistered logs
        // its own exceptions, and true is returned after it.
        try {
            setReceiverRegistered(false);
            return true;
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
            return false;
        }
    }

    /**
     * Checks scan permission, then fine location permission, then the adapter; the last step also
     * loads bluetoothAdapter, so a true result means that field is non-null.
     */
    private boolean checkReady() {
        if (!checkScanPermissions()) {
            Logger.info("sysblueprd", "no scan permission");
            return false;
        }
        if (!hasLocationPermission()) {
            Logger.info("sysblueprd", "no loc permission");
            return false;
        }
        if (!isBluetoothEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean stopIBeaconScan(IBeaconListener listener) {
        try {
            Logger.info("sysblueprd", "remove ibeacon");
            // When ready, the system scan is stopped with the same callback object that startScan
            // received, and then the callback's own thread is shut down.
            if (checkReady() && isBleSupported()) {
                BluetoothLeScanner scanner = this.leScanner;
                if (scanner != null) {
                    scanner.stopScan(this.scanCallback);
                }
                this.scanCallback.stop();
                this.iBeaconListener = null;
                return true;
            }
            Logger.info("sysblueprd", "iBeacon not ready");
            // The system scan cannot be stopped without Bluetooth or permission, but the callback
            // thread, its restart task and the listener still end here.
            this.scanCallback.stop();
            this.iBeaconListener = null;
            return false;
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
            return false;
        }
    }

    @Override
    public boolean startIBeaconScan(IBeaconListener listener, ThreadLooper threadLooper) {
        try {
            Logger.info("sysblueprd", "req ibeacon");
            // Returns false without touching any state when permissions, Bluetooth or BLE support
            // are missing.
            if (!checkReady() || !isBleSupported()) {
                Logger.info("sysblueprd", "iBeacon not ready");
                return false;
            }
            this.iBeaconListener = listener;
            // bluetoothAdapter is non-null here because checkReady just passed;
            // getBluetoothLeScanner can still return null, and then false is returned with the
            // listener already set.
            if (this.leScanner == null) {
                this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            }
            if (this.leScanner != null) {
                // The callback is started first so that running is true when results arrive;
                // results that come before its thread creates the handler are dropped in
                // onScanResult. A null filter list scans all devices, here in low-latency mode.
                this.scanCallback.start();
                this.leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this.scanCallback);
                return true;
            }
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
        }
        return false;
    }

    /**
     * The lock covers only the posting; the posted runnable does the parsing on messageHandler's
     * thread, which is the only place classicDevices is written.
     */
    private synchronized void onBroadcast(final Intent intent) {
        MessageHandler handler = this.messageHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only device-found broadcasts change state; discovery-started and
                        // discovery-finished match the filter but fall through here.
                        if (Objects.equals(intent.getAction(), "android.bluetooth.device.action.FOUND")) {
                            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            // getType needs BLUETOOTH_CONNECT from Android S on, so the device is
                            // skipped without it.
                            if (device != null && BluetoothScanner.this.hasConnectPermission()) {
                                int type = device.getType();
                                if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                    // 127 is used when the broadcast carries no RSSI;
                                    // fillBluetooth stores it as is because it skips only zero.
                                    short rssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI",
                                            (short) 127);
                                    if (TextUtils.isEmpty(device.getAddress())) {
                                        return;
                                    }
                                    long mac = com.amap.location.support.util.g.a(device.getAddress());
                                    // An existing entry is reused and refilled, so the map keeps
                                    // one object per device.
                                    AmapBluetooth bluetooth = BluetoothScanner.this.classicDevices.get(mac);
                                    if (bluetooth == null) {
                                        bluetooth = new AmapBluetooth();
                                    }
                                    BluetoothScanner.this.fillBluetooth(device, bluetooth, rssi, null, null);
                                    BluetoothScanner.this.classicDevices.put(mac, bluetooth);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException("sysblueprd", e);
                    }
                }
            });
        }
    }

    /**
     * Calls with the value already in effect do nothing; the flag changes only after the context
     * call returns, so a thrown exception, which is logged here, leaves it unchanged.
     */
    private void setReceiverRegistered(boolean registered) {
        try {
            if (registered) {
                if (!this.receiverRegistered) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ((Context) ServiceLocator.getContext()).registerReceiver(this.receiver, this.intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        ((Context) ServiceLocator.getContext()).registerReceiver(this.receiver, this.intentFilter);
                    }
                    this.receiverRegistered = true;
                }
            } else if (this.receiverRegistered) {
                ((Context) ServiceLocator.getContext()).unregisterReceiver(this.receiver);
                this.receiverRegistered = false;
            }
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
        }
    }

    /**
     * A null result gives RSSI 0, and toBluetoothWithRssi then returns null through its catch.
     */
    private AmapBluetooth toBluetooth(ScanResult scanResult) {
        return toBluetoothWithRssi(scanResult, scanResult == null ? 0 : scanResult.getRssi());
    }

    /**
     * The result of BeaconParser.parseRecord decides the type: a non-null result makes an iBeacon
     * entry filled from those bytes, otherwise a plain BLE entry; callers keep only the iBeacon
     * ones. Any exception is logged and gives null.
     */
    private AmapBluetooth toBluetoothWithRssi(ScanResult scanResult, int rssi) {
        try {
            ScanRecord scanRecord = scanResult.getScanRecord();
            BluetoothDevice device = scanResult.getDevice();
            byte[] beaconData = BeaconParser.parseRecord(scanRecord);
            AmapBluetoothBLE ble;
            if (beaconData == null) {
                ble = new AmapBluetoothBLE();
            } else {
                ble = new AmapBluetoothIBeacon();
            }
            fillBluetooth(device, ble, rssi, scanResult, beaconData);
            return ble;
        } catch (Exception e) {
            Logger.logException("sysblueprd", e);
            return null;
        }
    }

    /**
     * Fills the given entry in place; a null device or entry leaves everything untouched, and an
     * exception is logged with the fields set so far kept.
     */
    private void fillBluetooth(BluetoothDevice bluetoothDevice, AmapBluetooth amapBluetooth, int rssi, ScanResult scanResult, byte[] beaconData) {
        if (bluetoothDevice != null && amapBluetooth != null) {
            try {
                // Scan timestamps are elapsed-realtime nanoseconds, so dividing by 1,000,000 gives
                // milliseconds on the same clock as the fallback; for example, 12,345,678,900 ns
                // becomes 12,345 ms.
                if (scanResult != null && scanResult.getTimestampNanos() != 0L) {
                    amapBluetooth.systemTickTime = scanResult.getTimestampNanos() / 1000000L;
                } else {
                    amapBluetooth.systemTickTime = SystemClock.elapsedRealtime();
                }
                // Zero means no new RSSI, so a reused entry keeps its previous value.
                if (rssi != 0) {
                    amapBluetooth.rssi = rssi;
                }
                amapBluetooth.mac = com.amap.location.support.util.g.a(bluetoothDevice.getAddress());
                // The iBeacon type is tested first because toBluetoothWithRssi stores an iBeacon
                // entry in a BLE variable; every iBeacon entry is therefore also BLE and would
                // otherwise take the BLE branch.
                if (amapBluetooth instanceof AmapBluetoothIBeacon) {
                    amapBluetooth.type = 10;
                    if (scanResult != null && scanResult.getScanRecord() != null
                            && !TextUtils.isEmpty(scanResult.getScanRecord().getDeviceName())) {
                        amapBluetooth.name = scanResult.getScanRecord().getDeviceName();
                    }
                    if (beaconData != null) {
                        ((AmapBluetoothIBeacon) amapBluetooth).uuid = BeaconParser.parseUuid(beaconData);
                        ((AmapBluetoothIBeacon) amapBluetooth).major = BeaconParser.parseMajor(beaconData);
                        ((AmapBluetoothIBeacon) amapBluetooth).minor = BeaconParser.parseMinor(beaconData);
                        ((AmapBluetoothIBeacon) amapBluetooth).txPower = BeaconParser.parseTxPower(beaconData);
                    }
                    // Distance is computed only when both values are in the accepted dBm range;
                    // for example, txPower -59 with rssi -70 passes, while an rssi of 127 would
                    // not.
                    if (isValidDbm(((AmapBluetoothIBeacon) amapBluetooth).txPower) && isValidDbm(amapBluetooth.rssi)) {
                        ((AmapBluetoothIBeacon) amapBluetooth).distance = BeaconParser.calculateDistance(((AmapBluetoothIBeacon) amapBluetooth).txPower,
                                amapBluetooth.rssi);
                    }
                } else if (amapBluetooth instanceof AmapBluetoothBLE) {
                    if (scanResult != null) {
                        // A non-zero RSSI passed in by the caller is kept; only zero falls back to
                        // the sample's own RSSI.
                        if (amapBluetooth.rssi == 0) {
                            amapBluetooth.rssi = scanResult.getRssi();
                        }
                        // getTxPower exists from Android O on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ((AmapBluetoothBLE) amapBluetooth).txPower = scanResult.getTxPower();
                        }
                        if (scanResult.getScanRecord() != null) {
                            ((AmapBluetoothBLE) amapBluetooth).bytes = scanResult.getScanRecord().getBytes();
                        }
                    }
                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || PermissionChecker.hasPermission("android.permission.BLUETOOTH"))
                        && hasConnectPermission()) {
                    // This branch handles plain entries from discovery broadcasts; name, type,
                    // class, connection state and bonded flag are read only when the permission
                    // test above passes.
                    int type = bluetoothDevice.getType();
                    amapBluetooth.name = bluetoothDevice.getName();
                    amapBluetooth.type = type;
                    BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                    if (bluetoothClass != null) {
                        amapBluetooth.mainDeviceType = bluetoothClass.getMajorDeviceClass();
                        amapBluetooth.subDeviceType = bluetoothClass.getDeviceClass();
                    }
                    amapBluetooth.connected = isConnected(bluetoothDevice);
                    // Entries are matched by mac value; the first equal entry sets bonded and ends
                    // the loop.
                    for (AmapBluetooth bonded : this.bondedDevices) {
                        if (amapBluetooth.mac == bonded.mac) {
                            amapBluetooth.bonded = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException("sysblueprd", e);
            }
        }
    }

    /**
     * Calls BluetoothDevice.isConnected by reflection because it is not public API; failures are
     * logged as warnings, and they and a non-Boolean result give false.
     */
    private boolean isConnected(BluetoothDevice bluetoothDevice) {
        try {
            Method declaredMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", new Class[0]);
            if (declaredMethod != null) {
                declaredMethod.setAccessible(true);
                Object invoke = declaredMethod.invoke(bluetoothDevice, new Object[0]);
                if (invoke instanceof Boolean) {
                    return (Boolean) invoke;
                }
            }
        } catch (Exception e) {
            Logger.logWarning("sysblueprd", e);
        }
        return false;
    }

    /**
     * Accepts -127 through 126 inclusive, so 127 and anything above it fail.
     */
    private boolean isValidDbm(int dbm) {
        return dbm >= -127 && dbm <= 126;
    }

    @Override
    public boolean checkAllowed(BluetoothListener bluetoothListener, ThreadLooper threadLooper) {
        return true;
    }

    /**
     * ScanCallback whose results are handled one at a time on its own HandlerThread; start and
     * stop are synchronized on this object and bracket that thread's life, and running gates both
     * incoming results and the restart task.
     */
    private class IBeaconScanCallback extends ScanCallback {

        /**
         * Exists only between onLooperPrepared and stop and is null otherwise; onScanResult drops
         * results while it is null.
         */
        private Handler handler;

        /**
         * Wall-clock time of the last listener report; the restart task also uses it to detect a
         * stalled scan.
         */
        private long lastReportTime = 0L;

        /**
         * Wall-clock time of the last pruning pass in handleResult.
         */
        private long lastCleanupTime = 0L;

        /**
         * Samples per device address, oldest first because handleResult appends; each list is
         * synchronized because getDevices copies it from other threads.
         */
        private Map<String, List<ScanResult>> scanResults = new ConcurrentHashMap<>();

        /**
         * Volatile because onScanResult reads it on the system callback thread.
         */
        private volatile boolean running = false;

        // Restarts the LE scan when nothing was reported for 5 s, then checks again every 10 s.
        private Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Once running is false the task stops rescheduling itself; stop also removes
                    // any pending post.
                    if (IBeaconScanCallback.this.running) {
                        if (System.currentTimeMillis() - IBeaconScanCallback.this.lastReportTime > 5000L && BluetoothScanner.this.leScanner != null && BluetoothScanner.this.checkReady()
                                && BluetoothScanner.this.isBleSupported()) {
                            // The scan is stopped and restarted with the same callback object, so
                            // the stored samples and the handler thread carry over the restart.
                            BluetoothScanner.this.leScanner.stopScan(BluetoothScanner.this.scanCallback);
                            BluetoothScanner.this.leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), BluetoothScanner.this.scanCallback);
                            BluetoothScanner.this.scanRestarted = true;
                        }
                        Handler handler = IBeaconScanCallback.this.handler;
                        if (handler != null) {
                            handler.postDelayed(this, 10000L);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        };

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Runs on a system thread; the result is only forwarded as message 1, so all map
            // changes and reports happen on the handler thread.
            if (this.running) {
                try {
                    Handler handler = this.handler;
                    // After stop quits the looper its thread is no longer alive, so sending is
                    // skipped.
                    if (handler != null && handler.getLooper().getThread().isAlive()) {
                        handler.obtainMessage(1, scanResult).sendToTarget();
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

        /**
         * scanResults is not cleared here, so old samples stay until pruning after a later start;
         * the collect methods filter by age in any case.
         */
        private synchronized void stop() {
            if (!this.running) {
                return;
            }
            this.running = false;
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                // Quitting the looper ends the HandlerThread; a later start creates a new one.
                this.handler.getLooper().quit();
                this.handler = null;
            }
        }

        private synchronized void start() {
            if (this.running) {
                return;
            }
            // running is set before the thread exists, so results that arrive in between find no
            // handler and are dropped.
            this.running = true;
            new HandlerThread("IBeaconScanCallback") {
                @Override
                protected void onLooperPrepared() {
                    // stop may run before the looper is ready; the thread then quits without
                    // creating a handler. Holding stop's lock keeps stop from running between
                    // the check and the handler's creation.
                    synchronized (IBeaconScanCallback.this) {
                        if (!IBeaconScanCallback.this.running) {
                            quit();
                            return;
                        }
                        IBeaconScanCallback.this.handler = new Handler(getLooper()) {
                            @Override
                            public void handleMessage(Message message) {
                                if (message.what == 1) {
                                    Object obj = message.obj;
                                    if (obj != null) {
                                        IBeaconScanCallback.this.handleResult((ScanResult) obj);
                                    }
                                }
                            }
                        };
                        // The first restart check runs 10 s after the thread is ready.
                        IBeaconScanCallback.this.handler.postDelayed(IBeaconScanCallback.this.restartTask, 10000L);
                    }
                }
            }.start();
        }

        /**
         * Runs only on the handler thread, so lastReportTime and lastCleanupTime are changed by
         * that one thread.
         */
        private void handleResult(ScanResult scanResult) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                if (scanResult != null && scanResult.getDevice() != null && !TextUtils.isEmpty(scanResult.getDevice().getAddress())) {
                    List<ScanResult> results = this.scanResults.get(scanResult.getDevice().getAddress());
                    if (results == null) {
                        results = Collections.synchronizedList(new ArrayList<>());
                    }
                    // Samples are appended, so each list stays in arrival order with the newest
                    // last, which collectRecent relies on.
                    results.add(scanResult);
                    this.scanResults.put(scanResult.getDevice().getAddress(), results);
                }
                // Report to the listener at most once a second.
                BluetoothListener listener = BluetoothScanner.this.iBeaconListener;
                // getDevices(1000) limits each report to devices heard within the last second.
                if (listener != null && currentTimeMillis - this.lastReportTime > 1000L) {
                    List<AmapBluetooth> devices = BluetoothScanner.this.getDevices(1000);
                    listener.onDevicesFound(2, devices);
                    StatsReporter.report(32L, Integer.valueOf(10), devices);
                    this.lastReportTime = currentTimeMillis;
                }
                // Drop samples older than 5 s, at most every 6 s.
                if (currentTimeMillis - this.lastCleanupTime > 6000L) {
                    // The keys are copied so that addresses can be removed from the map during the
                    // loop.
                    HashSet<String> addresses = new HashSet<>(this.scanResults.keySet());
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    for (String address : addresses) {
                        List<ScanResult> results = this.scanResults.get(address);
                        if (results != null) {
                            // Iterates a copy so that samples can be removed from the live list
                            // inside the loop.
                            ArrayList<ScanResult> snapshot = new ArrayList<>(results);
                            for (ScanResult old : snapshot) {
                                // Ages use elapsed-realtime nanoseconds, the clock of scan
                                // timestamps; for example, a sample stamped at 10.0 s is dropped
                                // by a pass at 15.5 s, being 5.5 s old.
                                if (elapsedRealtimeNanos - old.getTimestampNanos() > 5000000000L) {
                                    results.remove(old);
                                }
                            }
                            snapshot.clear();
                            // Empty lists are removed so that devices no longer heard leave the
                            // map.
                            if (results.size() == 0) {
                                this.scanResults.remove(address);
                            }
                        }
                    }
                    addresses.clear();
                    this.lastCleanupTime = currentTimeMillis;
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        /**
         * Looks at each address's newest sample. If it is older than maxAgeMs the device is
         * skipped. Between 1 s and maxAgeMs that single sample is used. Within 1 s, the RSSI of
         * all samples from the last second is averaged. With maxAgeMs 1000, as in the listener
         * report, the middle case cannot occur.
         */
        public List<AmapBluetooth> collectRecent(int maxAgeMs) {
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            ArrayList<AmapBluetooth> list = new ArrayList<>();
            try {
                for (String address : this.scanResults.keySet()) {
                    List<ScanResult> results = this.scanResults.get(address);
                    // A copy, so samples added or removed on the scan thread cannot shift the
                    // indexes read below.
                    if (results != null) {
                        results = new ArrayList<>(results);
                    }
                    if (results != null && results.size() > 0) {
                        ScanResult latest = results.get(results.size() - 1);
                        long age = elapsedRealtimeNanos - latest.getTimestampNanos();
                        // maxAgeMs is widened to long before the multiplication, so large windows
                        // do not overflow int.
                        if (age > maxAgeMs * 1000000L) {
                            continue;
                        }
                        if (age > 1000000000L) {
                            AmapBluetooth bluetooth = BluetoothScanner.this.toBluetooth(latest);
                            if (bluetooth instanceof AmapBluetoothIBeacon) {
                                list.add(bluetooth);
                            }
                            continue;
                        }
                        // Average the RSSI of the samples from the last second, newest sample first.
                        int count = 0;
                        ScanResult newest = null;
                        int rssiSum = 0;
                        for (int index = results.size() - 1; index >= 0; index--) {
                            ScanResult candidate = results.get(index);
                            if (elapsedRealtimeNanos - candidate.getTimestampNanos() <= 1000000000L) {
                                if (newest == null) {
                                    newest = candidate;
                                }
                                rssiSum += candidate.getRssi();
                                count++;
                            }
                        }
                        if (count > 0) {
                            // For example, RSSIs -60, -64 and -67 give -191 / 3 = -63.67, rounded
                            // to -64; the entry itself is built from the newest sample.
                            int round = Math.round(rssiSum * 1.0F / count);
                            AmapBluetooth bluetooth = BluetoothScanner.this.toBluetoothWithRssi(newest, round);
                            if (bluetooth instanceof AmapBluetoothIBeacon) {
                                list.add(bluetooth);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // An exception ends the loop early without logging and returns the entries collected
            // so far.
            return list;
        }

        /**
         * Averages the RSSI of every sample younger than maxAgeMs, a strict bound unlike the
         * inclusive one in collectRecent, and pairs that average with one stored sample; for
         * example, samples of -70 and -74 inside the window give an entry with RSSI -72.
         */
        public List<AmapBluetooth> collectAveraged(int maxAgeMs) {
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            ArrayList<AmapBluetooth> list = new ArrayList<>();
            try {
                for (String address : this.scanResults.keySet()) {
                    List<ScanResult> results = this.scanResults.get(address);
                    // A copy, so samples added or removed on the scan thread cannot break the
                    // iteration below.
                    if (results != null) {
                        results = new ArrayList<>(results);
                    }
                    if (results != null && results.size() > 0) {
                        Iterator<ScanResult> iterator = results.iterator();
                        int count = 0;
                        int rssiSum = 0;
                        while (iterator.hasNext()) {
                            ScanResult next = iterator.next();
                            if (elapsedRealtimeNanos - next.getTimestampNanos() < maxAgeMs * 1000000L) {
                                rssiSum += next.getRssi();
                                count++;
                            }
                        }
                        if (count > 0) {
                            int round = Math.round(rssiSum * 1.0F / count);
                            // Name, beacon fields and timestamp come from the oldest sample still
                            // in the list, index 0, while only the RSSI is the average.
                            ScanResult first = results.get(0);
                            AmapBluetooth bluetooth = BluetoothScanner.this.toBluetoothWithRssi(first, round);
                            if (bluetooth instanceof AmapBluetoothIBeacon) {
                                list.add(bluetooth);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged, and the entries collected so far are returned.
                Logger.logException("sysblueprd", e);
            }
            return list;
        }
    }
}
