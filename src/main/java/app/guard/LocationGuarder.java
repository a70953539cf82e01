/*
 * Classifies how well location is working and publishes the result to one listener as a
 * GuardState. Incoming fixes and map matches update a provider code and its timestamp, and fixes
 * and link events also feed a motion detector. After start, checkTask runs on the handler 3 s
 * later and then every 5 s. Each run combines the recent provider code with satellite, system,
 * hardware and matching state into a detection type, a health cause and two bit masks. stop
 * cancels the pending check and detaches the link listener, and the running flag gates location
 * input and the check itself.
 */
package app.guard;

import java.util.List;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import app.location.service.core.ServiceLocator;
import app.block.BlockState;
import app.location.service.core.config.ConfigManager;
import app.handler.MessageHandler;
import app.logging.Logger;
import app.motion.detect.SwitchingDetector;
import app.location.service.core.state.LinkListener;
import app.location.service.core.state.LocationState;
import app.location.service.core.stats.StatsReporter;

public class LocationGuarder {
    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    private static volatile LocationGuarder instance = null;
    private static final Object lock = new Object();
    private final MessageHandler handler;
    private final SwitchingDetector motionDetector;
    private volatile boolean running;
    private StateListener callback;
    private long lastEventTime;
    /**
     * Code values: 101 for a match of type 14 or 15, 201–204 for gps by accuracy, 300 for indoor,
     * 400–402 for network, 0 for any other provider, and -1 before the first event.
     */
    private int lastProviderCode = -1;
    /**
     * Zero means no block window; a run that sees detection type 100–399 resets it to zero.
     */
    private long blockStartTime;
    private GuardState state;
    /**
     * The default is 20; start reloads it from the "weak_linkscore" config key.
     */
    private int weakLinkScore = 20;


    private LocationGuarder() {
        // No message callback is given, since this handler is used only to post checkTask.
        handler = ServiceLocator.getHandlerFactory().createHandler(ServiceLocator.getLooper(), null);
        motionDetector = new SwitchingDetector();
        Logger.info("LocationGuarder", "con");
    }

    public static LocationGuarder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationGuarder();
                }
            }
        }
        return instance;
    }

    /**
     * Same test as the check's last health cause: whether the motion detector reports active.
     */
    public boolean isStable() {
        return motionDetector.isActive();
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            LocationState.removeListener(linkListener);
            handler.removeCallbacks(checkTask);
            Logger.logWithoutExtra("LocationGuarder", "stop");
        }
    }

    /**
     * Null until the first check has run, then the latest snapshot.
     */
    public GuardState getState() {
        return state;
    }

    public void onLocation(AmapLocation location) {
        if (!running || location == null) {
            return;
        }

        long now = ServiceLocator.getClock().getTime();
        // A recent match code wins: for 2.5 s after a type 14/15 match, fixes do not overwrite
        // 101. For example, a match at t=0 and a gps fix with accuracy 30 at t=1000 keeps 101,
        // while the same fix at t=3000 gives 202.
        if (lastProviderCode != 101 || now - lastEventTime > 2500) {
            if ("gps".equals(location.getProvider())) {
                if (location.getAccuracy() < 10) {
                    lastProviderCode = 201;
                } else if (location.getAccuracy() < 50) {
                    lastProviderCode = 202;
                } else if (location.getAccuracy() < 500) {
                    lastProviderCode = 203;
                } else {
                    lastProviderCode = 204;
                }
            } else if ("indoor".equals(location.getProvider())) {
                lastProviderCode = 300;
            } else if ("network".equals(location.getProvider())) {
                if (location.getAccuracy() < 50) {
                    lastProviderCode = 400;
                } else if (location.getAccuracy() < 500) {
                    lastProviderCode = 401;
                } else {
                    lastProviderCode = 402;
                }
            } else {
                lastProviderCode = 0;
            }
            lastEventTime = now;
        }
        // Every location reaches the detector, even when the code above was kept.
        motionDetector.addLocation(location);
    }

    /**
     * Only match types 14 and 15 set a code; other types leave the previous code and time
     * untouched.
     */
    public void onLocationMatch(Location match) {
        if (!running || match == null) {
            return;
        }
        if (match.getType() == 14 || match.getType() == 15) {
            lastProviderCode = 101;
            lastEventTime = ServiceLocator.getClock().getTime();
        }
    }

    public synchronized void start(StateListener listener) {
        if (!running) {
            running = true;
            this.callback = listener;
            weakLinkScore = ConfigManager.getInstance().getInt("weak_linkscore", 20);
            // Clearing first keeps a single pending check even if one was left queued.
            handler.removeCallbacks(checkTask);
            handler.postDelayed(checkTask, 3000);
            // Seeds the detector with the current location so stability can be judged before new
            // fixes arrive.
            motionDetector.addLocation(LocationState.getCurrentLocation());
            LocationState.addListener(linkListener);
            Logger.logWithoutExtra("LocationGuarder", "start");
        }
    }

    private LinkListener linkListener = new LinkListener() {
        @Override
        public long getEventMask() {
            return 2L;
        }

        @Override
        public void onEvent(int buildType) {
            // Only build type 2 feeds the detector, matching the event mask of 2.
            if (buildType == 2) {
                motionDetector.addLocation(LocationState.getCurrentLocation());
            }
        }
    };


    /**
     * Each run builds a new state, notifies the listener, records a stat and reschedules itself.
     * The running check stops the loop even when stop happens after the run was dequeued.
     */
    public Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            long now = ServiceLocator.getClock().getTime();
            int gnssLevel = computeGnssLevel();
            boolean hasMatch = false;
            int detectType = -1;
            // Only a code set within the last 5 s counts; otherwise the type stays -1.
            if (now - lastEventTime < 5000) {
                detectType = lastProviderCode;
                // Level 6 means a satellite of system type 5 was used in the fix, so 101 becomes
                // 100 and 201 becomes 200.
                if (detectType == 101 && gnssLevel == 6) {
                    detectType = 100;
                }
                if (detectType == 201 && gnssLevel == 6) {
                    detectType = 200;
                }
                // Match, gps and indoor types (100–399) count as working; network 4xx and 0 do
                // not.
                if (detectType >= 100 && detectType < 400) {
                    hasMatch = true;
                    blockStartTime = 0;
                }
            }

            // The first cause that applies wins, and it stays 0 when none does. For example,
            // location on and not dim but GNSS disabled gives -200, before any block or link test
            // is reached.
            int providerHealth = 0;
            if (hasMatch) {
                providerHealth = 1;
            } else if (!ServiceLocator.getEnvironment().getSystemStatus().isLocationEnabled()) {
                providerHealth = -100;
            } else if (ServiceLocator.getEnvironment().getSystemStatus().isLocationDim()) {
                providerHealth = -101;
            } else if (!ServiceLocator.getEnvironment().getSystemStatus().isGnssEnabled()) {
                providerHealth = -200;
            } else if (isInBlockWindow(now)) {
                providerHealth = -401;
            } else if (isBlockStatusFailed()) {
                providerHealth = -400;
            } else if (isRecentLink(now)) {
                providerHealth = -301;
            } else if (hasParkInfo(now)) {
                providerHealth = -303;
            } else if (hasWeakLink(now)) {
                providerHealth = -302;
            } else if (hasGoodSignal()) {
                providerHealth = -304;
            } else if (isLocationStable()) {
                providerHealth = -500;
            }


            // Bit mask reported as "auth"; the base value is offset by -1
            int serviceStatus = -1;
            // Bit 4 is never set. For example, location enabled, not dim and auth granted, with
            // neither option enabled, gives -1+1+2+8 = 10.
            if (ServiceLocator.getEnvironment().getSystemStatus().isLocationEnabled()) {
                serviceStatus++;
            }
            if (!ServiceLocator.getEnvironment().getSystemStatus().isLocationDim()) {
                serviceStatus += 2;
            }
            if (ServiceLocator.getEnvironment().getHardwareStatus().isAuthGranted()) {
                serviceStatus += 8;
            }
            if (ServiceLocator.getEnvironment().getSystemStatus().isAuthOptionEnabled()) {
                serviceStatus += 16;
            }
            if (ServiceLocator.getEnvironment().getSystemStatus().isAuthExtraEnabled()) {
                serviceStatus += 32;
            }
            // Bits: 1 GNSS, 2 device available, 4 device ready, 8 device option, 16 app type 2, 32
            // app type 1, 128 device extra, 256 linked. For example, GNSS on and linked only gives
            // 257.
            int dataStatus = 0;
            if (ServiceLocator.getEnvironment().getSystemStatus().isGnssEnabled()) {
                dataStatus++;
            }
            if (ServiceLocator.getEnvironment().getDeviceStatus().isAvailable()) {
                dataStatus += 2;
            }
            if (ServiceLocator.getEnvironment().getHardwareStatus().isDeviceReady()) {
                dataStatus += 4;
            }
            if (ServiceLocator.getEnvironment().getSystemStatus().isDeviceOptionEnabled()) {
                dataStatus += 8;
            }
            int appType = ServiceLocator.getEnvironment().getAppInfo().getAppType();
            if (appType == 2) {
                dataStatus += 16;
            }
            if (appType == 1) {
                dataStatus += 32;
            }
            if (ServiceLocator.getEnvironment().getSystemStatus().isDeviceExtraEnabled()) {
                dataStatus += 128;
            }
            if (LocationState.isLinked()) {
                dataStatus += 256;
            }

            // serviceStatus fills the auth field and dataStatus fills dev.
            state = new GuardState(now, detectType, providerHealth, gnssLevel, serviceStatus, dataStatus);

            // Start may have stored a null listener, in which case the state is only kept and not
            // pushed.
            if (callback != null) {
                callback.onStateChanged(state);
            }
            StatsReporter.record(102408);
            handler.postDelayed(checkTask, 5000);
        }

        // Returns 0 for no or empty list, 6 if a used satellite has system type 5, and 5 if any is
        // used. Otherwise it returns 1 with no positive CN0, 2 with under four such, 3 with under
        // four above 20, and 4 otherwise. For example, unused satellites at 25, 25, 25, 10 and 0
        // give four with signal and three strong, so 3.
        private int computeGnssLevel() {
            List<AmapSatellite> satellites = ServiceLocator.getEnvironment().getGnssProvider().getSatellites();
            if (satellites == null || satellites.size() <= 0) {
                return 0;
            }

            boolean hasUsed = false;
            boolean hasL5 = false;
            int signalCount = 0;
            int strongCount = 0;

            for (AmapSatellite satellite : satellites) {
                if (satellite == null) {
                    continue;
                }
                if (satellite.getCn0() > 0) {
                    signalCount++;
                    if (satellite.getCn0() > 20) {
                        strongCount++;
                    }
                }
                if (!satellite.isUsedInFix()) {
                    continue;
                }
                hasUsed = true;
                if (satellite.getSystemType() == 5) {
                    hasL5 = true;
                    // Stopping early leaves the counts incomplete, but they are not read once
                    // level 6 is chosen.
                    break;
                }
            }

            if (hasL5) {
                return 6;
            } else if (hasUsed) {
                return 5;
            } else if (signalCount == 0) {
                return 1;
            } else if (signalCount < 4) {
                return 2;
            } else if (strongCount < 4) {
                return 3;
            } else {
                return 4;
            }
        }

        private boolean isBlockStatusFailed() {
            // getBlockCode yields -1 unless status is 1, so this holds only for status 1 with code
            // 2 or 3.
            return BlockState.getBlockCode() == 2 || BlockState.getBlockCode() == 3;
        }

        private boolean isRecentLink(long now) {
            // Applies in match mode 0, or in mode 1 with score above 50; it then needs link type 2
            // and a match under 5 s old.
            if (LocationState.getMatchMode() == 0
                    || (LocationState.getMatchMode() == 1 && LocationState.getMatchScore() > 50)) {
                return LocationState.getLocationMatch() != null
                        && LocationState.getLocationMatch().getLinkType() == 2
                        && now - LocationState.getLocationMatch().getLocationUtcTime() < 5000;
            }
            return false;
        }

        private boolean hasParkInfo(long now) {
            // Same mode gate as isRecentLink, but it reads the matched location, needs a
            // "parkInfo" key and allows at most 3 s of age.
            if (LocationState.getMatchMode() != 0) {
                if (LocationState.getMatchMode() != 1 || LocationState.getMatchScore() <= 50) {
                    return false;
                }
            }
            return LocationState.getMatchedLocation() != null
                    && LocationState.getMatchedLocation().has("parkInfo")
                    && now - LocationState.getMatchedLocation().getLocationUtcTime() <= 3000;
        }

        // No mode gate here; a match under 5 s old with a score from 1 to weakLinkScore-1 counts.
        // With the default of 20, score 15 is weak, and 0 or 20 are not.
        private boolean hasWeakLink(long now) {
            LocationMatch match = LocationState.getLocationMatch();
            if (match == null || now - match.getLocationUtcTime() >= 5000) {
                return false;
            }
            int score = match.getLinkScore();
            return score > 0 && score < weakLinkScore;
        }

        private boolean isLocationStable() {
            return motionDetector.isActive();
        }

        // Reached only after the recent-link and park checks failed, so here mode 1 with score
        // above 50 has no fresh link-type-2 match or park info.
        private boolean hasGoodSignal() {
            return LocationState.getMatchMode() == 1 && LocationState.getMatchScore() > 50;
        }

        // The window lasts 60 s from blockStartTime and is off while that is 0.
        private boolean isInBlockWindow(long now) {
            return blockStartTime > 0 && now - blockStartTime < 60000;
        }
    };
}
