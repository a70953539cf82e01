/*
 * Answers offline location requests from cached cell and Wi-Fi data and keeps that cache up to
 * date. locate builds a CellFix and a WifiScan through CacheStore lookups and asks OfflineResolver
 * for a position unless offlineOnly is set. It then logs the attempt, saves the records and
 * filters the result. correct runs the same lookups and hands them to LocationCorrector with an
 * accurate external fix. In scene 8, start creates a worker thread whose handler is set
 * asynchronously, so saves run inline until that handler exists.
 */
package offline.location.cache;

import location.engine.core.app.ServiceLocator;
import location.engine.core.app.device.DeviceInfo;
import app.handler.MessageHandler;
import app.handler.ThreadCallback;
import app.handler.ThreadHost;
import app.handler.ThreadLooper;
import app.logging.Logger;
import location.engine.core.app.stats.StatsReporter;

import location.engine.core.locate.ConfigManager;
import location.engine.core.locate.LocationContext;
import location.engine.core.locate.LocationSettings;
import location.engine.core.locate.offline.cell.CellCache;
import location.engine.core.locate.offline.store.CacheStore;
import location.engine.core.locate.record.LocationRecorder;
import location.engine.core.locate.util.FingerprintUtil;
import location.engine.core.locate.util.LocationFormatter;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OfflineLocator {
    private LocationContext context;
    private LocationSettings settings;
    private OfflineLocator.RssiComparator wifiSorter = new OfflineLocator.RssiComparator();
    /**
     * Counts saves since the last flush; it is reset to 0 after each flush.
     */
    private int updateCount = 0;
    private CellCache cellCache;
    private ThreadHost locTask;
    /**
     * Set on the worker thread once its looper is ready, and cleared by stop; while it is null,
     * saves happen on the calling thread.
     */
    private MessageHandler handler;

    // Strongest signal first
    private static class RssiComparator implements Comparator<AmapWifi> {
        @Override
        public int compare(AmapWifi obj1, AmapWifi obj2) {
            // The arguments are reversed so a higher rssi sorts first, e.g. -40 before -70.
            return Integer.compare(obj2.rssi, obj1.rssi);
        }
    }

    public OfflineLocator(LocationContext context, LocationSettings settings) {
        this.context = context;
        this.settings = settings;
        this.cellCache = new CellCache(context, settings);
    }

    public void start() {
        this.cellCache.start();
        // In scene 8 cache updates run on a dedicated worker thread
        if (DeviceInfo.getScene() == 8) {
            this.locTask = ServiceLocator.threads().createThread("offlineTrainLocatioin", 10, new ThreadCallback() {
                @Override
                public void onThreadReady(ThreadLooper looper) {
                    OfflineLocator.this.handler = ServiceLocator.threads().createHandler(looper, null);
                }
            });
            this.locTask.start();
        }

    }

    public void stop() {
        this.cellCache.stop();
        if (DeviceInfo.getScene() == 8) {
            MessageHandler workHandler = this.handler;
            if (workHandler != null) {
                workHandler.setToken(null);
                // Nulling the field before quitting the thread makes later locate calls fall back
                // to saving inline.
                this.handler = null;
            }
            ThreadHost task = this.locTask;
            if (task != null) {
                task.quit();
            }
        }
    }

    public void pause() {
        this.cellCache.pause();
    }

    public void resume() {
        this.cellCache.resume();
    }

    public AmapLocationNetwork locate(final AmapFps fps, int motionType, boolean offlineOnly) {
        try {
            final CellFix cell = buildCellFix(fps);
            final WifiScan wifi = buildWifiScan(fps);
            AmapLocationNetwork result = null;
            if (!offlineOnly) {
                // With offlineOnly, resolution is skipped, yet the lookups, logging and record
                // saving below still run.
                result = OfflineResolver.resolve(cell, wifi, motionType);
            }

            final String logStr = "locoff:" + buildLogString(fps, result, wifi, cell, motionType, offlineOnly);
            Logger.info("offcore", logStr);
            if (this.settings.isLogUploadEnabled()) {
                StatsReporter.report(100524, logStr.getBytes());
            }

            MessageHandler workHandler;
            // The handler is read once into a local, so the field cannot change between the null
            // check and post.
            if (DeviceInfo.getScene() == 8 && (workHandler = this.handler) != null) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OfflineLocator.this.saveRecords(cell, wifi);
                    }
                });
            } else {
                this.saveRecords(cell, wifi);
            }

            // A motionType above 0 is passed as the static flag.
            return filterResult(motionType > 0, result);
        } catch (Throwable e) {
            Logger.logException("offcore", e);
            return null;
        }
    }

    private AmapLocationNetwork filterResult(boolean isStatic, AmapLocationNetwork location) {
        if (location == null) {
            return null;
        } else if (isStatic && "file".equals(location.getType())) {
            StatsReporter.count(100507);
            return null;
        } else {
            if (isStatic) {
                StatsReporter.count(100035);
            } else {
                StatsReporter.count(100036);
            }

            return location;
        }
    }

    private CellFix buildCellFix(AmapFps fps) {
        String cellKey = FingerprintUtil.buildCellKey(fps);
        long cellHash = FingerprintUtil.hashCellKey(cellKey);
        return CacheStore.getInstance().lookupCell(cellKey, cellHash);
    }

    private WifiScan buildWifiScan(AmapFps fps) {
        WifiScan scan = new WifiScan();
        // buildWifiKeys must run first: it fills scan with entries keyed by wifi key and returns
        // the comma-joined keys that the store lookup receives.
        String wifiKeys = buildWifiKeys(fps, scan);
        CacheStore.getInstance().lookupWifis(wifiKeys, scan);
        return scan;
    }

    private String buildWifiKeys(AmapFps fps, WifiScan scan) {
        StringBuilder keysBuilder = new StringBuilder();
        if (fps.wifis.size() > 0) {
            List<AmapWifi> validWifis = new ArrayList();
            Iterator wifiIterator = fps.wifis.iterator();

            long wifiKey;
            while(wifiIterator.hasNext()) {
                AmapWifi wifi = (AmapWifi)wifiIterator.next();
                if (wifi != null) {
                    // The age is measured in whole seconds since the scan; a wifi at or beyond the
                    // configured maximum is dropped, e.g. a 40 s old one when the limit is 30.
                    int ageSeconds = (int)((ServiceLocator.clock().currentUtcMillis() - wifi.lastUpdateUtcMills) / 1000L);
                    if (ageSeconds < ConfigManager.getInstance().getWifiMaxAgeSeconds()) {
                        validWifis.add(wifi);
                    }
                }
            }

            Collections.sort(validWifis, this.wifiSorter);
            // At most the 30 strongest fresh wifis are keyed, and wifiCount counts them even when
            // a MAC yields no key.
            scan.wifiCount = Math.min(validWifis.size(), 30);
            boolean firstKey = true;

            for(int i = 0; i < scan.wifiCount; ++i) {
                AmapWifi wifi = validWifis.get(i);
                if (wifi != null) {
                    // A MAC that toWifiKey maps to -1 is left out of both the key string and the
                    // map.
                    if ((wifiKey = FingerprintUtil.toWifiKey(wifi.mac)) != -1L) {
                        if (firstKey) {
                            firstKey = false;
                        } else {
                            keysBuilder.append(',');
                        }

                        keysBuilder.append(wifiKey);
                        WifiEntry entry = new WifiEntry();
                        entry.wifiKey = wifiKey;
                        entry.mac = wifi.mac;
                        entry.rssi = wifi.rssi;
                        // A duplicate key overwrites the earlier map entry but appears twice in
                        // the key string.
                        scan.wifis.put(wifiKey, entry);
                    }
                }
            }
        }

        return keysBuilder.toString();
    }

    private void saveRecords(CellFix cell, WifiScan wifi) {
        LocationCorrector.correctCell(cell);
        LocationCorrector.correctWifi(wifi);
        LocationRecorder.getInstance().record(cell);
        // Flush the cache store every 20 updates
        ++this.updateCount;
        // The counter must exceed 20, so the flush happens on the 21st save after each reset.
        if (this.updateCount > 20) {
            CacheStore.getInstance().flush();
            this.updateCount = 0;
        }

    }

    public void correct(AmapFps fps, AmapLocationNetwork location, String logStr) {
        if (location != null && this.settings != null) {
            // A fix whose accuracy radius exceeds the configured limit is ignored, as is a null
            // location or null settings.
            if (location.getAccuracy() > this.settings.getCorrectAccuracyLimit()) {
                return;
            }
            CellFix cell = buildCellFix(fps);
            WifiScan wifi = buildWifiScan(fps);
            LocationCorrector.correctAll(this.context, cell, wifi, location, logStr);
        }
    }

    private String buildLogString(AmapFps fps,
                                  AmapLocationNetwork result,
                                  WifiScan wifi,
                                  CellFix cell,
                                  int motionType,
                                  boolean offlineOnly) {
        try {
            // Fields are separated by semicolons: time, motion type, offlineOnly flag, main cells
            // in braces, result, the wifi map and the cell fix.
            StringBuilder sb = (new StringBuilder())
                    .append(ServiceLocator.clock().currentUtcMillis())
                    .append(";")
                    .append(motionType)
                    .append(";")
                    .append(offlineOnly)
                    .append(";");
            sb.append("{");
            // Only cells from the newer API that are also flagged main are logged; the do-while
            // skips the others.
            Iterator cellIterator = fps.cells.iterator();
            while(true) {
                AmapCell cellLog;
                do {
                    if (!cellIterator.hasNext()) {
                        sb.append("};");
                        sb.append(LocationFormatter.format(result))
                                .append(";");
                        sb.append(wifi.wifis.toString())
                                .append(";");
                        sb.append(cell.toString());
                        return sb.toString();
                    }
                    cellLog = (AmapCell)cellIterator.next();
                } while(!cellLog.newApi);
                if (cellLog.main) {
                    sb.append(cellLog.toString());
                }
            }
        } catch (Exception e) {
            // On failure the log string is empty, so locate logs only the "locoff:" prefix.
            Logger.logError(e);
            return "";
        }
    }
}
