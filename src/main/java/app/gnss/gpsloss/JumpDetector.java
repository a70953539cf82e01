/*
 * Detects location jumps in the stream of fixes and records them as statistics. onLocation
 * compares each fix with the last accepted one. A move within 1 to 15 whole seconds at an implied
 * speed of 1200 or more (km/h when GeoUtil distances are metres) is counted at once and held as
 * pending. The next fix decides: if the pending fix lies at least 1000 from both neighbours with a
 * TrackGeometry deviation of at most 10, it is dropped as a spike; otherwise it becomes the
 * accepted fix. The shared instance keeps lastLocation and pendingLocation between calls.
 */
package app.gnss.gpsloss;

import app.ServiceLocator;
import app.logging.Logger;
import app.stats.StatsReporter;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.LinkedList;

public class JumpDetector {
    private JumpFrequencyLimiter frequencyLimiter = new JumpFrequencyLimiter();
    private AmapLocation lastLocation;
    /**
     * Fix that looked like a jump and waits for the next fix to show whether it was a spike; null
     * when nothing is pending.
     */
    private AmapLocation pendingLocation;

    private static Object lock = new Object();
    private static volatile JumpDetector instance;

    private JumpDetector() {

    }

    public static JumpDetector getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new JumpDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Maps a fix to a source type for stats: indoor 6, gps 5, network with cache type new 1, mem
     * 3, file or wifioff 4. Null, an unknown provider or any other cache type gives 0, which
     * reportJump and reportJumpType skip. A network fix must be an AmapLocationNetwork or the cast
     * throws.
     */
    private int getJumpType(AmapLocation location) {
        if (location == null) {
            return 0;
        }
        int mTypeValue = 0;
        String provider = location.getProvider();
        if ("indoor".equals(provider)) {
            mTypeValue = 6;
        } else if ("gps".equals(provider)) {
            mTypeValue = 5;
        } else if ("network".equals(provider)) {
            String cacheType = ((AmapLocationNetwork) location).getCacheType();
            if ("new".equals(cacheType)) {
                mTypeValue = 1;
            } else if ("mem".equals(cacheType)) {
                mTypeValue = 3;
            } else if ("file".equals(cacheType) || "wifioff".equals(cacheType)) {
                mTypeValue = 4;
            }
        } else {
            Logger.warn("locJumpStatisticsUtil", "unknow type " + provider);
        }
        return mTypeValue;
    }


    /**
     * Compares coordinates truncated to 1e-7 degree, so 31.12345678 and 31.12345671 both become
     * 311234567 and count as equal. The products stay within ±1.8e9 and fit an int. Either
     * argument null gives false.
     */
    private boolean isSamePosition(AmapLocation l1, AmapLocation l2) {
        boolean result = false;
        if (l1 != null && l2 != null) {
            int lat1 = (int) (l1.getLatitude() * 1E7);
            int lon1 = (int) (l1.getLongitude() * 1E7);
            int lat2 = (int) (l2.getLatitude() * 1E7);
            int lon2 = (int) (l2.getLongitude() * 1E7);
            if (lat1 == lat2 && lon1 == lon2) {
                result = true;
            }
        }
        return result;
    }

    public synchronized void onLocation(AmapLocation location) {
        try {
            if (location != null) {
                // Stamps each fix with its own UTC time; isJump reads this attribute rather than
                // the raw time so the same-position branch can move it forward.
                location.putOptAttr("jumpTime", location.getLocationUtcTime());
            }
            if (lastLocation == null) {
                lastLocation = location;
                return;
            }

            // While a jump is pending, repeats are matched against the pending fix, the latest
            // position seen.
            AmapLocation reference = pendingLocation != null ? pendingLocation : lastLocation;

            if (isSamePosition(reference, location)) {
                // A fix at the same spot refreshes the reference's jumpTime instead of replacing
                // it, so the next interval runs from the latest time the position was seen.
                reference.putOptAttr("jumpTime", location.getLocationUtcTime());
                return;
            }

            //尝尖刺
            if (pendingLocation != null) {
                // The pending fix went out and came back: its source type is counted, the return
                // leg is reported as a second jump, the new fix is accepted and the pending one is
                // forgotten.
                if (isSpike(lastLocation, pendingLocation, location)) {
                    reportJumpType(getJumpType(pendingLocation));
                    reportJump(pendingLocation, location);
                    lastLocation = location;
                    pendingLocation = null;
                    return;
                } else {
                    // Not a spike: the pending fix is accepted as a real move, and the new fix is
                    // then checked against it below.
                    lastLocation = pendingLocation;
                    pendingLocation = null;
                }
            }

            // The jump is reported at once, but the new fix stays pending rather than replacing
            // lastLocation until the next fix settles it.
            if (isJump(lastLocation, location)) {
                pendingLocation = location;
                reportJump(lastLocation, location);
            } else {
                lastLocation = location;
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Counts only when both fixes have a known type. Types 1 to 6 shift to 0 to 5 and form a 6x6
     * code, e.g. network new (1) to gps (5) gives 100120 + 0*6 + 4 = 100124. Jumps over 50 * 1000
     * also report 100701 and flush at once; those over 5 * 1000 report 100700.
     */
    private void reportJump(AmapLocation lastLocation, AmapLocation newLocation) {
        int t1 = getJumpType(lastLocation);
        int t2 = getJumpType(newLocation);
        if (t1 != 0 && t2 != 0) {
            t1--;
            t2--;
            StatsReporter.report(100120 + t1 * 6 + t2);

            double distance = GeoUtil.distance(lastLocation.getLongitude(), lastLocation.getLatitude(), newLocation.getLongitude(), newLocation.getLatitude());
            if (distance > 50 * 1000) {
                StatsReporter.report(100701);
                StatsReporter.flush();
            } else if (distance > 5 * 1000) {
                StatsReporter.report(100700);
            }
            frequencyLimiter.recordJump();
        }
    }

    /**
     * Gaps are whole seconds: (new - old) / 1000 truncates, so 999 ms gives 0 and is ignored, 1999
     * ms gives 1. Only 1 to 15 seconds are checked; a missing attribute reads as -1. Example:
     * 20000 over 10 s gives 20000 * 3.6 / 10 = 7200, at least 1200, so a jump.
     */
    private boolean isJump(AmapLocation old, AmapLocation newLocation) {
        long jumpTimeMillis = old.getOptAttrLong("jumpTime", -1);
        jumpTimeMillis = (newLocation.getOptAttrLong("jumpTime", -1) - jumpTimeMillis) / 1000;
        if (!(jumpTimeMillis > 15 || jumpTimeMillis <= 0)) {
            double distance = GeoUtil.distance(old.getLongitude(), old.getLatitude(), newLocation.getLongitude(), newLocation.getLatitude());
            //速度
            double speed = (distance * 3.6) / jumpTimeMillis;
            return !(speed < 1200);
        }
        return false;
    }

    /**
     * Both legs, a to b and b to c, must be at least 1000 before the deviation is even computed.
     */
    private boolean isSpike(AmapLocation a, AmapLocation b, AmapLocation c) {
        //尝试检测尖刺
        double aToBDistance = GeoUtil.distance(a.getLongitude(), a.getLatitude(), b.getLongitude(), b.getLatitude());
        if (aToBDistance < 1000) {
            return false;
        }
        double bToCDistance = GeoUtil.distance(b.getLongitude(), b.getLatitude(), c.getLongitude(), c.getLatitude());
        if (bToCDistance < 1000) {
            return false;
        }
        double deviation = TrackGeometry.deviation(a, b, c);
        return !(deviation > 10);
    }

    /**
     * Counts the source type of a spike fix: types 1 to 6 map to 100200 to 100205, and 0 reports
     * nothing.
     */
    private void reportJumpType(int type) {
        switch (type) {
            case 1:
                StatsReporter.report(100200);
                return;
            case 2:
                StatsReporter.report(100201);
                return;
            case 3:
                StatsReporter.report(100202);
                return;
            case 4:
                StatsReporter.report(100203);
                return;
            case 5:
                StatsReporter.report(100204);
                return;
            case 6:
                StatsReporter.report(100205);
                return;
            default:
                return;
        }
    }

    /**
     * 跳变频率统计
     * 如果1分钟内连续出现10次跳变，需要统计出来
     */
    class JumpFrequencyLimiter {
        /**
         * Holds at most the ten most recent jump times, oldest first.
         */
        private LinkedList<Long> timestamps = new LinkedList<>();

        public void recordJump() {
            if (timestamps.size() == 10) {
                timestamps.removeFirst();
            }
            long current = ServiceLocator.getClock().now();
            timestamps.add(current);

            // Fires once the window is full and the ten jumps span under 60 * 1000 of clock time;
            // each further jump that keeps the span short reports again.
            if (timestamps.size() == 10 && (current - timestamps.get(0) < 60 * 1000)) {
                Logger.info("locJumpStatisticsUtil", "jump frequently");
                StatsReporter.report(100702);
            }
        }
    }

}
