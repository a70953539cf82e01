/*
 * Reports device status snapshots and hardware details to the stats reporter, working on the given
 * looper. The constructor builds a Handler on that looper and right away posts a one-time read of
 * the GNSS hardware model and the CPU "Hardware" line. start() queues message 1, which registers a
 * sensor listener with the config service and sends a first status report. stop() queues message
 * 2, which unregisters the listener and drops pending work tagged with this worker. While
 * registered, listener events with selected reasons each trigger a fresh report built from the
 * shared stats object.
 */
package app.location.scheduler.worker;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.handler.ThreadLooper;
import app.logging.Logger;

import app.base.ContextHolder;
import app.base.LooperThread;
import app.locator.gnss.GnssHelper;
import app.core.ServiceLocator;
import app.core.sensor.SensorListener;
import app.core.stats.StatsReporter;

import com.amap.location.networklocator.utils.d;
import com.amap.location.support.util.b_2;
import com.amap.location.support.util.n;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class LocationWorker {

    /**
     * One stats object is reused; reportState overwrites every field before each report, so no
     * value from an earlier report is carried over.
     */
    private WorkerStats stats = new WorkerStats();
    private Handler handler = null;
    private SensorListener listener = new SensorListener() {
        @Override
        public void onEvent(long reason, JSONObject sensorData) {
            // only these reasons trigger a status report
            if (reason == 1 || reason == 16 || reason == 256 || reason == 8 || reason == 128) {
                logStatus(reason);
            }
        }

        @Override
        public long getPeriod() {
            return 409L;
        }
    };

    public LocationWorker(Looper looper) {
        ContextHolder.init();
        initHandler(looper);
    }

    private void reportState() {
        stats.setGps(ServiceLocator.getInstance().getConfig().isGpsOn() ? 1 : 0);
        stats.setWifi(ServiceLocator.getInstance().getNetwork().isConnected() ? 1 : 0);
        stats.setCellular(d.b() ? 1 : 0);
        stats.setSdkLevel(getStatusCode());
        // Wi-Fi takes priority: Wi-Fi on gives 2 whatever the cell state, cell only gives 1,
        // neither gives 0.
        int mode = ServiceLocator.getInstance().getConfig().isWifiOn() ? 2 : ServiceLocator.getInstance().getConfig().isCellOn() ? 1 : 0;
        stats.setMode(mode);
        stats.setBluetooth(ServiceLocator.getInstance().getSensors().isActive() ? 1 : 0);
        stats.setLocationDim(ServiceLocator.getInstance().getConfig().isLocationDim() ? 1 : 0);
    }

    /**
     * The value stored as the SDK level is the device's retry count.
     */
    private int getStatusCode() {
        return ServiceLocator.getInstance().getDevice().getRetryCount();
    }

    private void readHardwareInfo() {
        // The constructor calls this only after the handler is assigned, so this early return does
        // not fire there.
        if (handler == null) {
            return;
        }
        // Posted with this worker as its token, so a stop can drop it alone.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the GNSS hardware model is limited to API level 28 (P) and above;
                    // older devices skip to the CPU read.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        String hardWare = GnssHelper.getInstance().getGnssHardwareModelName();
                        if (!n.a(hardWare)) {
                            StatsReporter.report(102133, hardWare.getBytes());
                        }
                    }
                    File file = new File("/proc/cpuinfo");

                    List<String> cpuHardware = b_2.b(file);
                    // A null line list ends the task without a CPU report.
                    if (cpuHardware == null) {
                        return;
                    }
                    // The scan runs from the last line backwards, so only the last line containing
                    // "Hardware" is reported, at most once.
                    for (int i = cpuHardware.size() - 1; i >= 0; i--) {
                        String cpu = cpuHardware.get(i);
                        if (cpu.contains("Hardware")) {
                            StatsReporter.report(102134, cpu.getBytes());
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }, this, SystemClock.uptimeMillis());
    }

    public void stop() {
        // Start and stop are handled on the looper in the order they were queued.
        handler.sendEmptyMessage(2);
    }

    public void start() {
        handler.sendEmptyMessage(1);
    }

    private void initHandler(Looper looper) {
        // The listener registration is given this wrapper around the same looper the handler uses.
        ThreadLooper threadLooper = new LooperThread(looper);
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        try {
                            ServiceLocator.getInstance().getConfig().addListener(listener, threadLooper);
                            // Reason -1 marks the report sent on start, as opposed to one driven
                            // by a sensor event.
                            logStatus(-1L);
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                        break;
                    case 2:
                        try {
                            ServiceLocator.getInstance().getConfig().removeListener(listener);
                            // Also drops a hardware read that has not run yet. A start queued
                            // after this stop is kept, so it still runs.
                            removeCallbacksAndMessages(LocationWorker.this);
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                        break;
                }
            }
        };
        // Posting here queues the hardware read ahead of any start message sent after
        // construction, so it runs once per worker.
        readHardwareInfo();
    }

    /**
     * Refreshes stats, then sends "phone status:<stats>,action=<reason>" at once under event
     * 110131; a start report ends with "action=-1". Errors are logged and the report is dropped.
     */
    private void logStatus(long reason) {
        try {
            reportState();
            String info = "phone status:" + stats.toString() + ",action=" + reason;
            StatsReporter.reportImmediate(110131, info.getBytes());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
