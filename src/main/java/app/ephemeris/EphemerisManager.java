/*
 * Keeps a local hourly ephemeris file current and hands its path and version to registered
 * listeners. While any listener is registered, refreshTask runs on the main-looper handler every
 * 30 minutes and asks primaryUrl for a "name;version" line. A file already on disk that verifies
 * is reused; otherwise the directory is deleted and recreated, and the file is fetched from
 * fallbackUrl plus a name. Results go out through dispatch as event 100 with an array of path,
 * version and a fresh flag, which EphemerisEventHandler unpacks. Removing the last listener stops
 * both tasks and forgets the cached file.
 */
package app.ephemeris;

import app.ServiceLocator;
import app.config.ConfigListener;
import app.config.ConfigManager;
import app.device.DeviceInfo;
import app.download.HttpDownloader;
import app.download.HttpRequest;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.logging.Logger;

import com.amap.location.support.util.FileUtil;
import com.amap.location.support.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class EphemerisManager extends ListenerRegistry<EphemerisListener>
{
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile EphemerisManager instance;
    private static Object lock = new Object();

    /**
     * Empty when nothing is cached, which startRefresh checks before replaying; after a successful
     * fetch ephemerisVersion holds the file name, not the version string used for verification.
     */
    private volatile String ephemerisPath;
    private volatile String ephemerisVersion;
    private final String ephemerisDir;
    private MessageHandler handler;
    /**
     * Set only by startRefresh and cleared by stopRefresh; both tasks check it so a run after
     * stopping does nothing.
     */
    private boolean started;

    /**
     * Reset to 0 by each refresh and raised by each retry, so with maxRetry 10 at most 10 retries
     * follow one refresh.
     */
    private int retryCount;
    private String primaryUrl = "https://ephemeris.example/ephemeris-hourly/latest.txt";
    /**
     * Used as a prefix with the file name appended directly, so it must end in a slash.
     */
    private String fallbackUrl = "https://ephemeris.example/ephemeris-hourly/";
    private int maxRetry = 10;
    /**
     * 300000 ms, five minutes between retries; not changed by applyConfig.
     */
    private int retryDelayMs = 5 * 60 * 1000;
    private final HttpDownloader downloader;

    /**
     * Resets the retry budget, fetches, then reposts itself after 1800000 ms (30 minutes).
     */
    private final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (started)
            {
                retryCount = 0;
                fetchLatest();
                handler.postDelayed(this, 1800_000);
            }
        }
    };

    /**
     * Counts the attempt before fetching, so scheduleRetry's bound includes this one.
     */
    private final Runnable retryTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (started)
            {
                retryCount++;
                fetchLatest();
            }
        }
    };

    private EphemerisManager()
    {
        // Every task and the config listener below run on the main looper.
        this.handler = ServiceLocator.getHandlerFactory().createHandler(ServiceLocator.getMainLooper(), null);
        this.ephemerisDir = FileUtil.getDataDir() + "/gnss/ephemeris";
        this.downloader = new HttpDownloader();
        // On each config update the "ephemeris" object is reapplied; a missing object becomes
        // empty, so every field keeps its current value.
        ConfigManager.getInstance().addListener(new ConfigListener("ephemeris")
        {
            @Override
            public void onUpdate()
            {
                applyConfig(ConfigManager.getInstance().getJson("ephemeris", new JSONObject()));
            }

            @Override
            public void onRemoved()
            {
            }
        }, ServiceLocator.getMainLooper());
    }

    private void ensureDir()
    {
        File dir = new File(ephemerisDir);
        // Removes the whole directory with any earlier files before recreating it, so only the
        // next download lives there.
        FileUtil.delete(dir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * A failed request schedules a retry. An empty or malformed body ends this cycle without one,
     * leaving the next 30-minute refresh to try again.
     */
    private void fetchLatest()
    {
        HttpRequest req = new HttpRequest();
        req.url = primaryUrl;
        downloader.fetchString(req, new HttpDownloader.StringCallback()
        {
            @Override
            public void onStringResult(int resultCode, int statusCode, String body, Throwable err)
            {
                if (resultCode == 1)
                {
                    if (StringUtil.isEmpty(body))
                    {
                        return;
                    }
                    // Line breaks are removed so a body such as "file;v1\r\n" splits into exactly
                    // two parts, "file" and "v1".
                    body = body.replaceAll("[\\r\\n]", "").trim();
                    String[] parts = body.split(";");
                    // Canonical-path check rejects names such as "../x" that would resolve outside
                    // the ephemeris directory.
                    if (parts.length == 2 && isInEphemerisDir(parts[0]))
                    {
                        String name = parts[0];
                        String version = parts[1];
                        // A file already present that verifies against the version is announced as
                        // fresh without downloading.
                        if (verifyEphemerisFile(ephemerisDir + "/" + name, version))
                        {
                            ephemerisVersion = name;
                            ephemerisPath = ephemerisDir + "/" + name;
                            dispatch(100, new Object[]{ephemerisPath, name, true});
                        }
                        else
                        {
                            ensureDir();
                            // The delivered file went with the directory, so it is no longer
                            // replayed.
                            ephemerisPath = "";
                            ephemerisVersion = "";
                            // On device type 8 the name is derived from the clock instead of the
                            // server's name, while the server's version is still used to verify
                            // it.
                            if (DeviceInfo.getType() == 8)
                            {
                                downloadEphemeris(formatEphemerisName(ServiceLocator.getClock().now()), version);
                            }
                            else
                            {
                                downloadEphemeris(name, version);
                            }
                        }
                    }
                }
                else
                {
                    scheduleRetry();
                }
            }
        });
    }

    public static EphemerisManager getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                {
                    instance = new EphemerisManager();
                }
            }
        }
        return instance;
    }

    private void scheduleRetry()
    {
        // Removing any queued retry first keeps at most one pending; once retryCount reaches
        // maxRetry no more are queued until the next refresh.
        if (retryCount < maxRetry)
        {
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, retryDelayMs);
        }
    }

    /**
     * Called on every registry change while listeners exist; only the first call starts
     * refreshTask, but every call replays the cached file with fresh false so new entries receive
     * it.
     */
    private void startRefresh()
    {
        if (!started)
        {
            started = true;
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
        if (!StringUtil.isEmpty(ephemerisPath))
        {
            dispatch(100, new Object[]{ephemerisPath, ephemerisVersion, false});
        }
    }

    private void stopRefresh()
    {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(retryTask);
        // Clearing the cache stops a later start from replaying until a fetch verifies a file
        // again; files stay on disk and may be reused then.
        ephemerisPath = "";
        ephemerisVersion = "";
        started = false;
    }

    @Override
    public void onChanged()
    {
        // size() counts registered entries, so the first registration starts refreshing and
        // removing the last one stops it.
        if (size() > 0)
        {
            startRefresh();
        }
        else
        {
            stopRefresh();
        }
    }

    // converts a timestamp to GPS time and builds the hourly file name (year, day of year, hour)
    private static String formatEphemerisName(long timestamp)
    {
        // Whole seconds of the input plus 18 s.
        long gpsTime = timestamp / 1000L + 18L;
        // Milliseconds counted from 315964800 s.
        long gpsMillis = (gpsTime - 315964800L) * 1000L;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Parsed in UTC, like the Calendar below, so the fields read GPS time on a UTC clock
            // whatever the default zone and its daylight saving.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date epoch = sdf.parse("1980-01-06 00:00:00");
            // Adding the parsed epoch, 315964800000 ms in UTC, back gives the input truncated to
            // whole seconds plus 18 s.
            long localMillis = epoch.getTime() + gpsMillis;
            long utcMillis = ((long) (localMillis / 1000.0)) * 1000L;
            // The name is taken one hour back from that instant.
            long targetMillis = (utcMillis - 3600000L);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date(targetMillis));
            int year = cal.get(Calendar.YEAR);
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Within the first 21 minutes of the hour it steps back one more hour. Example: input
            // 10:15:00 gives 09:15:18 and then hour 08; input 10:30:00 gives 09:30:18 and hour 09.
            if (minute <= 21)
            {
                cal.setTime(new Date(targetMillis - 3600000L));
                year = cal.get(Calendar.YEAR);
                dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                hour = cal.get(Calendar.HOUR_OF_DAY);
            }
            // Year, three-digit day of year and two-digit hour; day 45 at hour 9 ends in
            // "04509.rnx.gz".
            return String.format("%d%03d%02d.rnx.gz", year, dayOfYear, hour);
        }
        catch (Exception e)
        {
            Logger.logException("EphemerisManager", e);
            // The literal "null" is then used by the caller as the file name to download.
            return "null";
        }
    }

    /**
     * Downloads to the ephemeris directory and verifies before caching. A failure schedules
     * retryTask, which starts again from fetchLatest rather than repeating this download.
     */
    private void downloadEphemeris(final String fileName, final String version)
    {
        HttpRequest req = new HttpRequest();
        req.url = fallbackUrl + fileName;
        final String localPath = ephemerisDir + "/" + fileName;
        downloader.downloadFile(req, localPath, new HttpDownloader.ErrorCallback()
        {
            @Override
            public void onError(int resultCode, int statusCode, Throwable err)
            {
                // resultCode 1 means a finished download, which still has to pass verification.
                if (resultCode == 1)
                {
                    if (verifyEphemerisFile(localPath, version))
                    {
                        Logger.info("EphemerisManager", "updateEphemeris is suc");
                        // The cache records the full path and the file name; listeners then get
                        // fresh true.
                        ephemerisPath = localPath;
                        ephemerisVersion = fileName;
                        dispatch(100, new Object[]
                        {
                            ephemerisPath, ephemerisVersion, true
                        });
                    }
                    else
                    {
                        scheduleRetry();
                    }
                }
                else
                {
                    scheduleRetry();
                    Logger.warn("EphemerisManager", "download failed:" + resultCode + "," + statusCode + "," + (err != null ? err.getMessage() : ""));
                }
            }
        });
    }

    @Override
    public ListenerEntry<EphemerisListener> createEntry(EphemerisListener obj, ThreadLooper looper)
    {
        // Each listener gets its own handler, so each tracks its own first delivery.
        return new EphemerisEventHandler(obj, looper);
    }

    private void applyConfig(JSONObject config)
    {
        if (config == null)
        {
            config = new JSONObject();
        }
        // Keys "lurl", "surl" and "retry"; an absent key keeps the current value.
        primaryUrl = config.optString("lurl", primaryUrl);
        fallbackUrl = config.optString("surl", fallbackUrl);
        maxRetry = config.optInt("retry", maxRetry);
    }

    private boolean isInEphemerisDir(String name)
    {
        if (StringUtil.isEmpty(name))
        {
            return false;
        }
        try
        {
            // Canonical paths resolve ".." and symbolic links before comparing.
            File base = new File(ephemerisDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Requiring the trailing separator rejects sibling directories that share the prefix,
            // and "." since it resolves to the directory itself.
            return target.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be canonicalised is rejected.
            return false;
        }
    }

    private boolean verifyEphemerisFile(String path, String version)
    {
        // An empty version or path never verifies.
        if (StringUtil.isEmpty(version) || StringUtil.isEmpty(path))
        {
            return false;
        }
        File file = new File(path);
        if (!file.exists())
        {
            return false;
        }
        // The file must exist; the content check against the version is left to FileUtil.verify.
        return FileUtil.verify(file, version);
    }
}
