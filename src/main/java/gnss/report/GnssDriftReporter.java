/*
 * Turns the newest GNSS measurement event of a request into a solved location and hands it to the
 * request's callback when it passes quality checks. It may also upload a diagnostic report.
 * GnssConfig.algoName chooses between two single-epoch GnssAlgo.solve calls and one solveSequence
 * call over all events. GnssConfig.slogDlLevel decides whether a report is uploaded and how much
 * it contains. Missing inputs return early without calling the callback. Stats counters record
 * whether a result was rejected, filtered out or delivered.
 */
package gnss.report;

import app.gnss.report.GnssReporter;
import app.logging.Logger;
import app.location.core.common.ServiceLocator;
import app.location.core.common.device.DeviceInfo;
import app.location.core.common.stats.StatsReporter;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.gnss.algo.core.GnssAlgo;
import com.amap.location.gnss.algo.core.GnssAlgoResult;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.CloudSdkUtils;
import com.amap.location.type.location.Location;

import java.util.List;

public class GnssDriftReporter {
    public GnssDriftReporter() {
    }

    public void reportDrift(GnssRequest request) {
        // Below SDK version 26 the method returns without doing anything.
        if (DeviceInfo.getSdkVersion() < 26) {
        } else {
            try {
                List<AmapGnssMeasurementsEvent> events = request.getMeasurementEvents();
                if (events != null && events.size() > 0) {
                    // Only the last event is checked for a measurement list and a clock. The
                    // sequence solver later still receives the whole list.
                    AmapGnssMeasurementsEvent event = events.get(events.size() - 1);
                    if (event != null) {
                        if (event.measurementList == null) {
                            return;
                        }

                        if (event.clock == null) {
                            return;
                        }

                        AmapLocation location = request.getLocation();
                        // A reference location is required by both solver paths, so without one
                        // nothing is solved.
                        if (location == null) {
                            Logger.info("gnssdrift", "gnss drift no gps");
                            return;
                        }

                        CloudSdkUtils.addCount("request_agnss_drift_count");
                        long now = ServiceLocator.getInstance().getCurrentTime();
                        // The -10 start is a non-positive marker. If no speed confidence replaces
                        // it, the check below rejects the result. For example, an spp speed solve
                        // with a null location leaves -10 and sets errorMask.
                        double speedQ = -10.0D;
                        GnssAlgoResult result = null;
                        if ("spp".equals(GnssConfig.algoName)) {
                            // The same inputs are solved twice, and the two calls differ only in
                            // the seventh argument, 1 and then 2. The second result supplies
                            // nothing but its speed accuracy. Either call returning null ends the
                            // method.
                            result = GnssAlgo.solve(0, now, event, location, null, false, 1, null);
                            if (result == null) {
                                return;
                            }

                            GnssAlgoResult speedResult = GnssAlgo.solve(0, now, event, location, null, false, 2, null);
                            if (speedResult == null) {
                                return;
                            }

                            Location loc = speedResult.location;
                            if (loc != null) {
                                speedQ = loc.getSpeedAccuracyMetersPerSecond();
                            }
                        } else {
                            // This branch serves every name other than "spp", including the
                            // default "tkf". speedQ is taken from the result's own
                            // speedConfidence.
                            result = GnssAlgo.solveSequence(now, events, location, null, false, true);
                            if (result == null) {
                                return;
                            }

                            if (result.location != null) {
                                speedQ = result.speedConfidence;
                            }
                        }

                        GnssDataCallback callback = request.getCallback();
                        boolean errorMask = false;
                        // A result is rejected if any one holds: no callback, no location, either
                        // status entry is not 1, or a speed accuracy or speedQ at or below zero.
                        // The null-callback condition also keeps the onResult call below from
                        // running without a callback.
                        if (callback == null || result.location == null || result.status[0] != 1 || result.status[1] != 1 || result.location.getSpeedAccuracyMetersPerSecond() <= 0.0D || speedQ <= 0.0D) {
                            errorMask = true;
                            StatsReporter.count(100739);
                        }

                        if (!errorMask) {
                            // Only for "tkf" with filterState 0, a result is dropped if its speed
                            // accuracy is above 1, its speed times 3.6 (m/s to km/h) is above 120,
                            // or fewer than 10 measurements were used. For example, 35 m/s gives
                            // 126 and is dropped.
                            if ("tkf".equals(GnssConfig.algoName) && result.filterState == 0 && (result.location.getSpeedAccuracyMetersPerSecond() > 1.0D || result.location.getSpeed() * 3.6D > 120.0D || result.usedMeasurementCount < 10)) {
                                StatsReporter.count(100740);
                            } else {
                                // An accepted location carries speedQ and the marker 2 as optional
                                // attributes and is delivered with code -1.
                                result.location.putOptAttr("chipSpeedConfidence", speedQ);
                                result.location.putOptAttr("softGnssType", 2);
                                CloudSdkUtils.addCount("agnss_drift_count");
                                callback.onResult(-1, result.location);
                                StatsReporter.count(100738);
                            }
                        }

                        // The upload decision runs whether or not a location was delivered above.
                        boolean error = GnssAlgo.hasError(result.status);
                        if (GnssConfig.slogDlLevel == 0 && !error) {
                            return;
                        }

                        // the full event list is only uploaded for level 2 or on error
                        boolean reportFull = false;
                        if (GnssConfig.slogDlLevel == 2 || error) {
                            reportFull = true;
                        }

                        // Worked cases: level 0 with an error uploads the events; level 1 without
                        // an error uploads with null events; level 2 always uploads the events.
                        GnssReporter.uploadLocationReport(now, result, reportFull ? events : null, location, request.getImuTime(), request.getGnssTime(), speedQ);
                        return;
                    }
                }
            } catch (Exception ex) {
                // Any exception is logged and swallowed, and the callback may not have been
                // called.
                Logger.logException("gnssdrift", ex);
            }

        }
    }
}
