/*
 * Builds a '#'-separated GNSS status record at a fixed interval and hands it to StatsReporter. It
 * can also reset GNSS after leaving a tunnel or on a timer. start registers SatelliteStats as a
 * GNSS status listener on the handler's looper and posts reportTask, which re-posts itself every
 * checkIntervalMs while running is true; stop removes both. Each run of reportTask reduces the
 * satellite list cached by SatelliteStats to five counters and a sky class via classifySky. It
 * also keeps the previous link type and the last reset time across runs.
 */
package app.gnss.gpsloss;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.type.gnss.Satellite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

import app.platform.core.common.ServiceLocator;
import app.block.BlockState;
import app.platform.core.common.config.ConfigManager;
import app.guard.GuardState;
import app.guard.LocationGuarder;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.report.ReportListenerRegistry;
import app.platform.core.common.source.gnss.GnssStatusListener;
import app.platform.core.common.source.gnss.NmeaListener;
import app.platform.core.common.state.LocationState;
import app.platform.core.common.stats.StatsReporter;

public class GpsLossDetector {

    /**
     * Delay between runs after the first one; it is static, so every instance shares it.
     */
    private static int checkIntervalMs = 60000;
    private MessageHandler handler;
    private long startTime;
    private int iterationCount;
    /**
     * Makes repeated start or stop calls do nothing, so the listener is registered and the task
     * posted once per session; reportTask also checks it before re-posting itself.
     */
    private boolean running = false;

    /**
     * Holds the latest satellite list from GNSS status callbacks, which reportTask reads on each
     * run.
     */
    private SatelliteStats satelliteListener = new SatelliteStats();

    public GpsLossDetector(ThreadLooper looper) {
        // the NMEA collector is created but never registered
        new NmeaGsvCollector();
        // This handler's looper is also passed to addStatusListener, so reportTask and the
        // listener registration share one looper.
        handler = ServiceLocator.getHandlerFactory().createHandler(looper, null);
    }

    public void start() {
        if (!running) {
            // startTime and the reset iterationCount together label every record of this session
            // as startTime_iteration, for example 5000_0 for the first run.
            startTime = ServiceLocator.getClock().currentTimeMillis();
            iterationCount = 0;
            ServiceLocator.getEnvironment().getGnssManager().addStatusListener(satelliteListener, handler.getThreadLooper());

            int status = getStatusCode();
            // Removing any queued run first keeps a single pending reportTask; the first run fires
            // at once when GNSS is unavailable (negative status) and after 2000 ms otherwise.
            handler.removeCallbacks(reportTask);
            handler.postDelayed(reportTask, status < 0 ? 0 : 2000);
            Logger.info("gnssloss", "gnss gpsloss start: " + startTime);
        }
        // Set outside the check so a second start while running leaves the existing session as it
        // is.
        running = true;
    }

    public void stop() {
        if (running) {
            handler.removeCallbacks(reportTask);
            ServiceLocator.getEnvironment().getGnssManager().removeStatusListener(satelliteListener);
            Logger.info("gnssloss","gnss gpsloss stop: " + startTime);
        }
        running = false;

    }

    /**
     * Checks run in order and the first failure wins: -1 for no GNSS provider, -2 for GNSS not
     * allowed, -3 for GNSS disabled. Otherwise a block code other than -1 is offset by 10 (block
     * code 3 gives 13), and 0 means no block.
     */
    private int getStatusCode() {
        if (!ServiceLocator.getEnvironment().getGnssManager().hasGnssProvider()) {
            return -1;
        }
        if (!ServiceLocator.getEnvironment().getDeviceState().isGnssAllowed()) {
            return -2;
        }
        if (!ServiceLocator.getEnvironment().getGnssManager().isGnssEnabled()) {
            return -3;
        }

        if (BlockState.getBlockCode() != -1) {
            return 10 + BlockState.getBlockCode();
        } else {
            return 0;
        }
    }

    /**
     * The same Runnable instance is re-posted each time, so its fields carry state from one run to
     * the next.
     */
    private Runnable reportTask = new Runnable() {
        // Starts at 0, so the five-minute gap before a periodic reset is measured from the clock's
        // zero until the first reset happens.
        private long lastResetTime;
        // Link type seen on the previous run; 2 is the value treated as tunnel here, as in the
        // matchTunnel flag.
        private byte lastLinkType;

        @Override
        public void run() {
            long timestamp = ServiceLocator.getClock().currentTimeMillis();
            int status = getStatusCode();

            // Layout is "v3#status#startTime_iteration#". Only when status >= 0 does it go on with
            // a comma group of device and location fields, the five satellite counters, road
            // class, seconds since the last location, the stable flag, running time, link type,
            // form way and a -1 field, each closed by '#'.
            StringBuffer sb = new StringBuffer();
            sb.append("v3");
            sb.append("#");
            sb.append(status);
            sb.append("#");
            sb.append(startTime);
            sb.append("_");
            // Post-increment writes 0 on the first run and leaves iterationCount at 1, which the
            // periodic reset check below depends on.
            sb.append(iterationCount++);
            sb.append("#");

            int sateliteinfo = 0;
            if (status >= 0) {
                // 搜星情况
                int[] stats = satelliteListener.getSatelliteStats();
                sateliteinfo = classifySky(stats);
                sb.append(ServiceLocator.getEnvironment().getDeviceState().getSignalLevel());
                sb.append(",");
                int locationState = LocationState.getLocationState();
                sb.append(locationState);
                sb.append(",");
                sb.append(LocationState.isForeground() ? 1 : 0);
                sb.append(",");
                sb.append(ServiceLocator.getEnvironment().getDeviceState().isNetworkConnected() ? 1 : 0);
                sb.append(",");
                sb.append(ServiceLocator.getEnvironment().getDeviceState().isLocationEnabled() ? 1 : 0);
                sb.append(",");
                GuardState guardState = LocationGuarder.getInstance().getState();
                sb.append((guardState != null ? guardState.describe(): "0"));
                sb.append(",");
                // 天空状况
                sb.append(sateliteinfo);
                sb.append(",");
                sb.append(LocationState.getFixDuration());
                sb.append(",");
                sb.append(LocationState.getReportCount());
                sb.append("#");

                // The five counters are joined with commas, for example 1,12,9,5,8.
                sb.append(joinSatelliteArray(satelliteListener.getSatelliteStats()));
                sb.append("#");
                sb.append((LocationState.getLocationMatch() != null) ? LocationState.getLocationMatch().getRoadClass() : -1);
                sb.append("#");
                // Age of the last location in whole seconds; integer division truncates, so 2500
                // ms becomes 2.
                sb.append((timestamp - LocationState.getLastLocationTime()) / 1000L);
                sb.append("#");
                // stable
                int stable = LocationGuarder.getInstance().isStable() ? 1 : 0;
                sb.append(stable);
                sb.append("#");
                sb.append(ServiceLocator.getClock().getRunningTime());
                sb.append("#");
                // linkType
                byte linkType = (LocationState.getLocationMatch() != null) ? LocationState.getLocationMatch().getLinkType() : -1;
                sb.append(linkType);
                sb.append("#");
                sb.append((LocationState.getLocationMatch() != null) ? LocationState.getLocationMatch().getFormWay() : -1);
                sb.append("#");
                try {
                    boolean matchTunnel = (LocationState.getLocationMatch() != null) ? LocationState.getLocationMatch().getLinkType() == 2 : false;
                    JSONObject json = new JSONObject();
                    json.put("matchTunnel", matchTunnel);
                    json.put("networktrace", stable != 0);
                    json.put("satelliteinfo", sateliteinfo);
                    json.put("foreground", LocationState.isForeground());
                    json.put("locationOn", ServiceLocator.getEnvironment().getDeviceState().isLocationEnabled());
                    json.put("permissionOn", ServiceLocator.getEnvironment().getDeviceState().isPermissionGranted());
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
                // the JSON object is not reported; a placeholder is sent instead
                sb.append("-1");
                sb.append("#");

                // Resets are considered only when the current link is not a tunnel and the
                // location state is 5, 6, 7 or 11.
                if (linkType != 2 && (locationState == 5 || locationState == 6 || locationState == 7 || locationState == 11)) {
                    try {
                        // 隧道修复
                        if (lastLinkType == 2) {
                            if (ConfigManager.getInstance().getInt("engnssresetup", 0) == 1) {
                                // With engnssresetall set to 1, a "gnssreset_all" event goes to
                                // the report listener in place of a direct resetGnss call.
                                if (ConfigManager.getInstance().getInt("engnssresetall", 0) == 1) {
                                    ReportListenerRegistry.getListener().onStatusChanged("gnssreset_all", 0, 0, null);
                                } else {
                                    ServiceLocator.getEnvironment().getGnssManager().resetGnss();
                                }
                                lastResetTime = timestamp;
                                Logger.logWithoutExtra("gnssloss", "reset gps as come out from tunnel");
                            }
                        } else {
                            // Otherwise a reset needs engnssresetcn set to 1, more than one run so
                            // far (so the first run never qualifies), and more than 300000 ms
                            // since the last reset; after a reset at time t, the next is possible
                            // from t+300001.
                            if (iterationCount > 1 && timestamp - lastResetTime > 300000
                                    && ConfigManager.getInstance().getInt("engnssresetcn", 0) == 1) {
                                if (ConfigManager.getInstance().getInt("engnssresetall", 0) == 1) {
                                    ReportListenerRegistry.getListener().onStatusChanged("gnssreset_all", 0, 0, null);
                                } else {
                                    ServiceLocator.getEnvironment().getGnssManager().resetGnss();
                                }
                                lastResetTime = timestamp;
                                Logger.logWithoutExtra("gnssloss", "reset gps as iod 2");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logError(ex);
                    }
                }

                // Updated even when the reset branch is skipped, so a tunnel exit only triggers a
                // reset if the next run already meets the location-state condition.
                lastLinkType = linkType;
            }

            StatsReporter.report(110133, sb.toString().getBytes());

            if (null != handler) {
                if (running) {
                    // Re-posting only while running lets stop end the chain even if a run is
                    // already under way.
                    handler.postDelayed(reportTask, checkIntervalMs);
                }
            }
        }

    };

    /**
     * Empty input or null gives an empty string; otherwise values are joined with commas and no
     * trailing comma, so {1,4,3} becomes "1,4,3".
     */
    private static String joinSatelliteArray(int[] stats) {
        if (null == stats || stats.length <=0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stats.length; i++) {
            sb.append(stats[i]);
            if (i < stats.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Groups GSV sentences by timestamp: sentences with the same timestamp collect in
     * pendingSentences, and the first sentence with a new timestamp moves that group into
     * completedSentences.
     */
    private static class NmeaGsvCollector implements NmeaListener {
        private long lastGsvTime = 0;
        private List<String> completedSentences = new ArrayList<>();
        private List<String> pendingSentences = new ArrayList<>();
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            if (nmea == null || !nmea.contains("GSV")) {
                return;
            }

            if (timestamp != lastGsvTime) {
                lock.readLock().lock();
                try {
                    ServiceLocator.getClock().currentTimeMillis();
                    completedSentences.clear();
                    completedSentences.addAll(pendingSentences);
                } finally {
                    lock.readLock().unlock();
                }

                pendingSentences.clear();
            }
            lastGsvTime = timestamp;
            pendingSentences.add(nmea);
        }
    }

    /**
     * Counter layout: [0] is 0 for no fresh data, -1 if fresh but no satellite is used, and 1 if
     * any is used in the fix. [1] counts non-null satellites, [2] those with Cn0 above 0, [3]
     * those above 20, and [4] those used in the fix.
     */
    private static class SatelliteStats implements GnssStatusListener {
        private long lastUpdateTime = 0;
        private List<AmapSatellite> satellites;

        public int[] getSatelliteStats() {
            int[] result = new int[5];
            // Copying the field into a local reads the reference once, so a callback replacing it
            // mid-loop does not switch lists.
            List<AmapSatellite> sats = satellites;

            if ((ServiceLocator.getClock().currentTimeMillis() - this.lastUpdateTime) < 5 * 1000 && sats != null) {
                try {
                    result[0] = -1;
                    // Example: three satellites with Cn0 0, 15 and 25, only the last used in the
                    // fix, give {1,3,2,1,1}.
                    for (Satellite satellite : sats) {
                        if (satellite == null) continue;

                        result[1]++;
                        if (satellite.getCn0() > 0) {
                            result[2]++;
                            if (satellite.getCn0() > 20) {
                                result[3]++;
                            }
                        }

                        if (satellite.isUsedInFix()) {
                            result[0] = 1;
                            result[4]++;
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException("gnssloss", ex);
                }
            }

            return result;
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onSatelliteChanged(int svCount, float hdop, List<AmapSatellite> satellites) {
            // The timestamp sets the 5 s freshness window that getSatelliteStats checks; the list
            // reference is kept as passed.
            this.lastUpdateTime = ServiceLocator.getClock().currentTimeMillis();
            this.satellites = satellites;
        }

        @Override
        public void onFirstFix(int i) {

        }

        @Override
        public void onStopped() {

        }
    }

    /**
     * Maps the counters to a sky class: 0 for no fresh data, 1 if a satellite is used in the fix,
     * 2 if none is visible, 3 if none has positive Cn0, 4 if fewer than three are above 20, and 5
     * otherwise. For example, {-1,8,6,2,0} gives 4.
     */
    private int classifySky(int[] stats) {
        if (stats[0] == 0) {
            return 0;
        } else if (stats[0] == 1) {
            return 1;
        } else if (stats[1] == 0) {
            return 2;
        } else if (stats[2] == 0) {
            return 3;
        } else if (stats[3] < 3) {
            return 4;
        } else {
            return 5;
        }
    }
}
