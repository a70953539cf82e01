/*
 * Lazily creates one process-wide manager whose init builds a shared handler on the default
 * looper, creates a cell cache and a wifi cache on that handler, starts their periodic persisting
 * and subscribes to "age" config updates. Each public update method is synchronized and does
 * nothing until init has run, so scan results passed earlier are dropped. Config updates only
 * rewrite the CacheConfig statics.
 */
package app.cache;

import app.ServiceLocator;
import app.config.ConfigListener;
import app.config.ConfigManager;
import app.handler.MessageCallback;
import app.handler.MessageHandler;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

import org.json.JSONObject;

public class CacheManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CacheManager instance;
    private MessageHandler handler;
    private boolean initialized = false;
    private CellScanCache cellCache;
    private WifiScanCache wifiCache;

    private CacheManager() {

    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }


    public synchronized void init() {
        if (!initialized) {
            this.handler = ServiceLocator.getInstance().createHandler(ServiceLocator.getDefaultLooper(), (MessageCallback) null);
            cellCache = new CellScanCache("cellage", handler);

            this.wifiCache = new WifiScanCache("wifiage", this.handler);
            // start schedules each cache's periodic persist on the shared handler.
            this.cellCache.start();
            this.wifiCache.start();
            ConfigManager.getInstance().registerListener(new ConfigListener("age") {
                @Override
                public void onConfigUpdated() {
                    // A missing "age" config falls back to an empty object, which leaves every
                    // CacheConfig value as it was.
                    CacheManager.this.applyConfig(ConfigManager.getInstance().getConfig("age", new JSONObject()));
                }

                @Override
                public void onConfigRemoved() {

                }
            }, ServiceLocator.getDefaultLooper());

            // Marks init done so later init calls create no second handler, caches or listener.
            initialized = true;
        }

    }

    public synchronized void updateWifi(List<AmapWifi> wifis) {
        if (!initialized) return;
        this.wifiCache.refresh(wifis);
    }

    public synchronized void setWifiFresh(boolean fresh) {
        if (!initialized) return;
        wifiCache.setFresh(fresh);
    }

    private void applyConfig(JSONObject config) {
        CacheConfig.load(config);
    }

    public synchronized void addWifi(AmapWifi wifi) {
        if (!initialized) return;
        wifiCache.add(wifi);
    }

    public synchronized void addCells(List<AmapCell> cells) {
        if (!initialized) return;
        cellCache.refresh(cells);
    }
}
