/*
 * Fetches a named file from a remote base URL into a cache folder and hands it to the subclass
 * through onFileLoaded. loadAsync posts the work to the poster thread, where loadFile either
 * reuses a local copy that is young enough or starts a conditional download through
 * HttpDownloader. The ETag for each file lives in SettingsStore under keyPrefix plus subDir plus
 * fileName. The loading flag is set in loadFile and cleared on the reuse path or in the download
 * callback, so requests that arrive during a load return without doing anything.
 */
package app.download;

import app.ServiceLocator;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.storage.SettingsStore;

import com.amap.location.support.util.b_2;
import com.amap.location.support.util.n;

import java.io.File;

public abstract class FileLoader {
    public String cacheDir;
    public String keyPrefix;
    public MessageHandler poster;
    /**
     * volatile because it is cleared from the download callback, which is not posted to the
     * poster.
     */
    private volatile boolean loading;
    private HttpDownloader downloader;
    private File file;
    /**
     * Zero, the value left by the shorter constructor, turns off the age check, so every load goes
     * to the network.
     */
    private int maxAgeHours = 0;

    public abstract String getBaseUrl();

    public abstract void onFileLoaded(File file, boolean requiresExtraction);

    public FileLoader(String keyPrefix, String cacheDir, ThreadLooper looper) {
        this.keyPrefix = keyPrefix;
        this.cacheDir = cacheDir;
        // When n.a(cacheDir) holds, no folder is touched; otherwise a missing folder is created
        // and an existing one is passed to b_2.a before any load.
        if (!n.a(cacheDir)) {
            File dirFile = new File(cacheDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            } else {
                b_2.a(dirFile, 2592000000L);
            }
        }
        // loadAsync only posts when poster is non-null, so a null handler here means loads never
        // run.
        this.poster = ServiceLocator.getInstance().createHandler(looper, null);
        this.downloader = new HttpDownloader();
    }

    private void saveValue(String key, String value) {
        SettingsStore.put(keyPrefix + key, value);
    }

    /**
     * Runs on the poster thread. The download callback uses this load's own file, taken from the
     * shared field before the download starts, since it clears loading before it uses the file.
     */
    private void loadFile(final String subDir, final String fileName) {
        // A request that arrives while an earlier load is still in flight is dropped, not queued,
        // and produces no onFileLoaded call.
        if (loading) {
            return;
        }
        loading = true;
        File directory = new File(cacheDir + "/" + subDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The shared file field is replaced on each load, so hasFile below checks this load's
        // target path.
        file = new File(directory, fileName);
        if (maxAgeHours > 0 && hasFile()) {
            try {
                long lastModified = file.lastModified();
                // lastModified is in milliseconds, so the age is divided by 3600000 and truncated
                // to hours: with maxAgeHours 24 and an age of 18,000,000 ms (5 h), validityHours
                // is 19; an age of 86,400,000 ms gives 0 and forces a download.
                long validityHours = maxAgeHours - (ServiceLocator.getClock().now() - lastModified) / 3600000;
                // Reuse also needs the stored ETag for subDir + fileName to pass the n.a check,
                // not just a young file.
                if (validityHours > 0 && !n.a(getStoredValue(subDir + fileName))) {
                    Logger.info("FileLoader", keyPrefix + " is valid:" + validityHours);
                    // Cleared here because no download callback will run on this path to clear it.
                    loading = false;
                    onFileLoaded(file, false);
                    return;
                }
            } catch (Exception e) {
                // A failure in the age check falls through to a normal download rather than ending
                // the load.
                Logger.logError(e);
            }
        }
        HttpRequest request = new HttpRequest();
        // The URL is base + "/data.bin" when n.a(subDir) holds and base + "/maps/data.bin" for
        // subDir "maps"; the local folder and the ETag key use subDir as given in both cases.
        if (n.a(subDir)) {
            request.url = getBaseUrl() + "/" + fileName;
        } else {
            request.url = getBaseUrl() + "/" + subDir + "/" + fileName;
        }
        request.addHeader("Referer", "www.location.example");
        // The stored ETag is offered only when a local copy exists, and the callback checks again
        // that the file is there before trusting a 304.
        request.addHeader("If-None-Match", hasFile() ? getStoredValue(subDir + fileName) : "");
        final File file = this.file;
        downloader.downloadFile(request, file.getAbsolutePath(),
                new HttpDownloader.DownloadCallback() {
                    @Override
                    public void onDownloadResult(int resultCode, int statusCode, String eTag, Throwable throwable) {
                        // The callback runs inside the runnable handed to o.a, so onFileLoaded may
                        // be called on a different thread than on the reuse path, which calls it
                        // on the poster thread.
                        loading = false;
                        int fileDeleted = 1;
                        // 304 is tested before resultCode because HttpDownloader reports a 304 as
                        // resultCode 1; the existing file goes out with requiresExtraction false,
                        // and if it has vanished the stored ETag is cleared instead.
                        if (statusCode == 304) {
                            if (file.exists()) {
                                onFileLoaded(file, false);
                            } else {
                                saveValue(subDir + fileName, "");
                            }
                            fileDeleted = 0;
                        } else if (resultCode == 1) {
                            saveValue(subDir + fileName, eTag);
                            onFileLoaded(file, true);
                            fileDeleted = 0;
                        } else if (resultCode == 3 && file.exists()) {
                            // drop a file that was just written but came out incomplete
                            try {
                                long currentTime = ServiceLocator.getClock().now();
                                long lastModified = file.lastModified();
                                // Only a file touched within the last 5000 ms is taken as this
                                // download's output and deleted; an older file is left in place.
                                if (currentTime - lastModified < 5000) {
                                    file.delete();
                                } else {
                                    fileDeleted = 0;
                                }
                            } catch (Exception e) {
                                fileDeleted = 0;
                            }
                        } else {
                            if (resultCode == 7) {
                                // A failure midway may leave part of a new file behind, so the
                                // stored ETag no longer matches it.
                                saveValue(subDir + fileName, "");
                            }
                            fileDeleted = 0;
                        }
                        // fileDeleted is logged as 1 only when the branch above deleted the file.
                        Logger.log("FileLoader", "file download : " + resultCode + "," + getBaseUrl() + "," + statusCode + "," + fileDeleted);
                        if (throwable != null) {
                            Logger.logException("FileLoader", throwable);
                        }
                    }

                    @Override
                    public void onError(int errorType, int statusCode, Throwable throwable) {

                    }
                });
    }

    public String getStoredValue(String key) {
        return SettingsStore.get(keyPrefix + key, "");
    }

    public synchronized void loadAsync(final String subDir, final String fileName) {
        if (poster != null) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    loadFile(subDir, fileName);
                }
            });
        }
    }

    public FileLoader(String keyPrefix, String cacheDir, int maxAgeHours, ThreadLooper looper) {
        this(keyPrefix, cacheDir, looper);
        this.maxAgeHours = maxAgeHours;
    }

    private boolean hasFile() {
        return file != null && file.exists();
    }
}
