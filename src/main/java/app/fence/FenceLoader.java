/*
 * Defers fence loading until the first location, then builds a cache file path, under a device-key
 * folder when hasFile is true, and posts the load task. The task passes the cached file to
 * loadFence when it exists and a stored value is present, then asks loadAsync for the file.
 * onFileLoaded hands a changed file to loadFence with the latest location.
 */
package app.fence;

import app.device.DeviceInfo;
import app.download.FileLoader;
import app.handler.ThreadLooper;
import app.logging.Logger;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.n;

import java.io.File;

public abstract class FenceLoader extends FileLoader {
    private File cacheFile;
    private volatile boolean fileReady;
    /**
     * Private and never cleared, so requestFence calls loadAsync at most once per instance.
     */
    private volatile boolean loadScheduled;
    /**
     * Written by onLocation, read by the posted task and onFileLoaded.
     */
    private volatile AmapLocation lastLocation;
    private final Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            Logger.info("FenceLoader", "run task" + FenceLoader.this.keyPrefix);
            try {
                if (FenceLoader.this.lastLocation == null) {
                    Logger.warn("FenceLoader", "no first loc");
                    return;
                }
                if (FenceLoader.this.shouldRefresh()) {
                    FenceLoader.this.loadFence(FenceLoader.this.cacheFile, FenceLoader.this.lastLocation);
                }
                FenceLoader.this.requestFence();
            } catch (Exception e) {
                Logger.logException("", e);
            }
        }
    };

    public FenceLoader(String baseUrl, String pathHeader, int timeout, ThreadLooper looper) {
        super(baseUrl, pathHeader, timeout, looper);
    }

    public FenceLoader(String baseUrl, String keyPrefix, ThreadLooper looper) {
        super(baseUrl, keyPrefix, looper);
    }

    private boolean shouldRefresh() {
        boolean noStoredValue = n.a(getStoredValue(hasFile() ? DeviceInfo.getDeviceKey() + "" : ""));
        File file = this.cacheFile;
        return file != null && file.exists() && !noStoredValue;
    }

    private void requestFence() {
        // With hasFile, an unusable device key (n.a true or "0") returns before loadScheduled is
        // set, so a later run can still request.
        if (hasFile() && (n.a(DeviceInfo.getDeviceKey()) || "0".equals(DeviceInfo.getDeviceKey()))) {
            return;
        }
        if (this.loadScheduled) {
            return;
        }
        this.loadScheduled = true;
        loadAsync(hasFile() ? DeviceInfo.getDeviceKey() : "", "");
    }

    @Override
    public void onFileLoaded(File file, boolean changed) {
        if (file == null) {
            return;
        }
        if (changed) {
            loadFence(file, this.lastLocation);
        }
    }

    public abstract boolean hasFile();

    public abstract void loadFence(File file, AmapLocation amapLocation);

    public synchronized void onLocation(AmapLocation amapLocation) {
        this.lastLocation = amapLocation;
        // Every location is kept, but once fileReady is set later calls only update lastLocation.
        if (this.fileReady || n.a(getBaseUrl())) {
            return;
        }
        if (hasFile()) {
            // An unusable key leaves cacheFile null and returns before fileReady is set, so the
            // next location tries again.
            if (!n.a(DeviceInfo.getDeviceKey()) && !"0".equals(DeviceInfo.getDeviceKey())) {
                this.cacheFile = new File(this.cacheDir + "/" + DeviceInfo.getDeviceKey(), "");
            }
        } else {
            this.cacheFile = new File(this.cacheDir, "");
        }
        if (this.cacheFile == null) {
            return;
        }
        this.fileReady = true;
        postLoadTask();
    }

    public synchronized void postLoadTask() {
        this.poster.removeCallbacks(this.loadTask);
        this.poster.post(this.loadTask);
    }
}
