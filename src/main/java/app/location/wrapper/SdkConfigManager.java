/*
 * Lazily created singleton that manages one data-collection session and ties it to the remote "c"
 * config. start() sets the enabled flag from the privacy level, and restarts any existing session.
 * It also schedules a session check 15 seconds later on the given looper and registers for config
 * updates. Each config update sets enabled from "cs", creates the session if allowed and feeds it
 * the config. The inner session wraps a Collector and registers an upload callback that pulls
 * result bytes and reports the server's success flag back.
 */
package app.location.wrapper;

import app.handler.ThreadLooper;
import app.location.network.UploadCallback;
import app.location.network.UploadManager;
import app.logging.Logger;
import app.collect.CollectOptions;
import app.collect.CollectResult;
import app.collect.Collector;
import app.core.ServiceLocator;
import app.core.config.ConfigListener;
import app.core.config.ConfigManager;
import app.core.device.DeviceInfo;
import app.core.stats.StatsReporter;

import org.json.JSONObject;

public class SdkConfigManager {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile SdkConfigManager instance;
    private static Object lock = new Object();
    private boolean enabled = true;
    /**
     * ensureSession creates nothing while this is true; start resets it to false.
     */
    private volatile boolean fetching = false;

    private SdkSession session;

    private ConfigListener refreshTask = new ConfigListener("c") {
        @Override
        public void onUpdate() {
            // A missing "c" config arrives as an empty object, which makes cs default to 1 and
            // leaves collection enabled.
            applyConfig(ConfigManager.getInstance().getConfig("c", new JSONObject()));
        }

        @Override
        public void onError() {
        }
    };

    private SdkConfigManager() {

    }

    private void applyConfig(JSONObject json) {
        if (json != null) {
            try {
                int cs = json.optInt("cs", 1);
                // Only cs 1 enables; any other value, such as 0, disables, which blocks new
                // session creation but does not pause an existing session, and the config is still
                // fed to it.
                if (cs == 1) {
                    enabled = true;
                } else {
                    enabled = false;
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        ensureSession();
        if (session != null) {
            session.feedConfig(json);
        }
    }

    public static SdkConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SdkConfigManager();
                }
            }
        }
        return instance;
    }

    public static String getSdkVersion() {
        return Collector.getVersion();
    }

    /**
     * Synchronized so the delayed check and a config update cannot both create a session. Once
     * created, the session stays set, so the creation steps and event 100230 run once.
     */
    private synchronized void ensureSession() {
        if (enabled && session == null && !fetching) {
            session = new SdkSession();
            session.startCollect();
            session.registerCallback();
            StatsReporter.reportEvent(100230);
        }
    }

    public void start(ThreadLooper looper) {
        fetching = false;
        // Privacy level 3 disables collection; any other level enables it.
        enabled = DeviceInfo.getPrivacyLevel() != 3;
        if (enabled && session != null) {
            session.startCollect();
            // Each such call registers a new upload callback instance.
            session.registerCallback();
        }
        // The first session check runs 15000 ms after start on the given looper.
        ServiceLocator.getThreadManager().obtainHandler(looper, null).postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureSession();
            }
        }, 15000);
        ConfigManager.getInstance().addListener(refreshTask, looper);
    }

    public void pause() {
        if (session != null) {
            session.pauseCollect();
        }
    }

    /**
     * Stop does the same as pause: the session is kept, so a later start resumes it through
     * startCollect.
     */
    public void stop() {
        if (session != null) {
            session.pauseCollect();
        }
    }

    public void onResponse(JSONObject json) {
        if (session != null) {
            // Scene updates are dropped while no session exists.
            session.setScene(json);
        }
    }

    class SdkSession {
        Collector collector;
        CollectOptions options;
        CollectResult lastResult;

        public SdkSession() {
            collector = new Collector();
            options = createOptions();
        }

        /**
         * Timing collection is off, sensor collection is on without batching, and the options' own
         * enabled flag is false.
         */
        private CollectOptions createOptions() {
            CollectOptions options = new CollectOptions();
            options.getTiming().enable(false);
            options.getSensors().enable(true);
            options.getSensors().setBatch(false);
            options.setEnabled(false);
            return options;
        }

        public void setScene(JSONObject json) {
            try {
                // A missing "loc_scene" sets scene "0".
                String scene = json.optString("loc_scene", "0");
                options.getTiming().setScene(scene);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }

        public void registerCallback() {
            UploadManager.register(new PayloadCallback());
        }

        public void pauseCollect() {
            if (collector != null)
                collector.pause();
        }

        public void resumeCollect() {
            if (collector != null)
                collector.resume();
        }

        public void feedConfig(JSONObject json) {
            if (collector != null)
                collector.applyConfig(json);
        }

        public void startCollect() {
            if (options != null && collector != null)
                collector.start(options);
        }

        class PayloadCallback implements UploadCallback {
            @Override
            public byte[] getPayload() {
                if (collector != null) {
                    // The result is kept so handleResponse reports the outcome against the same
                    // result that was uploaded.
                    lastResult = collector.getResult();
                    if (lastResult != null)
                        return lastResult.toBytes();
                }
                // Null when there is no collector or no result to upload.
                return null;
            }

            @Override
            public String getVersion() {
                return Collector.getVersion();
            }

            @Override
            public void handleResponse(JSONObject json) {
                if (json == null) return;
                try {
                    // A missing "suc" reads as 0 and is reported as failure; any non-zero value
                    // counts as success.
                    int suc = json.optInt("suc");
                    collector.report(suc != 0, lastResult);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }

    }
}
