/*
 * Reduces each GNSS request to a status code for the request's callback. It then logs that run's
 * inputs and intermediate values as a compressed FlatBuffers record sent through StatsReporter.
 * process gets a raw result in one of three ways: a model prediction over a 32-slot feature vector
 * when GnssConfig.modelState is 1; a GnssAlgo solve followed by a state estimate when the request
 * version is 0; or a direct evaluation of the measurements otherwise. Raw results of 0 or 1 are
 * debounced, so 1 or 2 reaches the callback only when a streak hits the configured length.
 * Instance fields carry the throttle time, streak counters and frame count between calls, so
 * outcomes depend on call history.
 */
package gnss.report;

import app.gnss.report.GnssRecordBuilder;
import app.gnss.report.LocationEncoder;
import app.gnss.report.ClockEncoder;
import app.gnss.report.MeasurementEncoder;
import app.gnss.report.FixEncoder;
import app.gnss.report.FenceEncoder;
import app.location.core.gnss.report.model.ClockFeatures;
import app.location.core.gnss.report.model.FeatureBuilder;
import app.location.core.gnss.report.model.FenceRecord;
import app.location.core.gnss.report.model.MeasurementFeatures;
import app.location.core.gnss.report.model.ModelParams;
import app.location.core.gnss.report.model.ModelStateEstimator;
import app.location.core.common.ServiceLocator;
import app.location.core.common.device.DeviceInfo;
import app.logging.Logger;
import app.location.core.common.codec.BytesEncoder;
import app.location.core.common.codec.math.ErrorModel;
import app.location.core.common.stats.StatsReporter;

import com.amap.api.col.lib.FlatBufferBuilder;
import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.gnss.algo.core.GnssAlgo;
import com.amap.location.gnss.algo.core.GnssAlgoResult;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.util.ByteUtil;
import com.amap.location.support.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GnssPositionProcessor {
    /**
     * Allocated only on the model path and null until then. Later non-model runs do not reset it,
     * so records keep the last model inputs.
     */
    private double[] featureVector;
    /**
     * Time of the last run that passed the throttle. It is used both for throttling and as the
     * record time.
     */
    private long lastRunTime;
    /**
     * Results outside 0 and 1 in a row. Any 0 or 1 resets it, and it is not reset after reaching
     * errorCount, so each further failure also answers 3.
     */
    private int failCount = 0;
    /**
     * Incremented by every reportRecord call, even past the log limit. It also goes into
     * ClockFeatures.extract.
     */
    private int frameCount = 0;
    /**
     * The last confirmed result, true for 1. It selects which GnssConfig count acts as the streak
     * threshold.
     */
    private boolean stableState = false;
    /**
     * The previous 0 or 1 result. It starts at 0, so an initial 0 does not restart the streak.
     */
    private int lastResult;
    private int stableCount;
    /**
     * Handed to ClockFeatures.extract on each model run. This class never writes it.
     */
    private double[] prevPosition = new double[2];
    /**
     * Both arrays are replaced on each processed event and reported with the record. After a solve
     * they refer to the solver's own arrays.
     */
    private double[] stateVector = new double[6];
    private int[] statusCodes = new int[2];
    private FeatureBuilder featureBuilder = new FeatureBuilder();

    public GnssPositionProcessor() {
    }

    /**
     * Gives the retype of a network location when it is non-empty, and "" for any other location.
     */
    private String getRetype(AmapLocation loc) {
        if (loc instanceof AmapLocationNetwork) {
            AmapLocationNetwork networkLoc = (AmapLocationNetwork) loc;
            if (!StringUtil.isEmpty(networkLoc.getRetype())) {
                return networkLoc.getRetype();
            }
        }

        return "";
    }

    public void process(GnssRequest request) {
        // Below SDK version 26 the callback gets 0 immediately.
        if (DeviceInfo.getSdkVersion() < 26) {
            request.getCallback().onResult(0, null);
        } else {
            long now = ServiceLocator.getInstance().getCurrentTime();
            AmapLocation imuLoc = request.getLocation();
            // The IMU location must exist and be at most 10000 old in getCurrentTime units.
            // Otherwise the callback gets 4.
            if (imuLoc != null && now - imuLoc.getLocationUtcTime() <= 10000L) {
                // Example with requestTimeout 1000: a call 850 after the last run gets 0, and
                // lastRunTime is not moved.
                if (now - this.lastRunTime < 0.9D * GnssConfig.requestTimeout) {
                    request.getCallback().onResult(0, null);
                } else {
                    // The time is stored before any work, so a run that later fails or throws
                    // still throttles the next call.
                    this.lastRunTime = now;

                    try {
                        List<AmapGnssMeasurementsEvent> gnssEvents = request.getMeasurementEvents();
                        int rst = -1;
                        // A null or empty event list reaches no callback at all.
                        if (gnssEvents != null && gnssEvents.size() > 0) {
                            AmapGnssMeasurementsEvent gnssEvent = gnssEvents.get(gnssEvents.size() - 1);
                            if (gnssEvent == null) {
                                request.getCallback().onResult(0, null);
                            } else {
                                List<AmapGnssMeasurement> measurements = gnssEvent.measurementList;
                                AmapGnssClock clock = gnssEvent.clock;
                                // Fresh arrays here keep a path that does not solve from reporting
                                // the previous event's solver output.
                                this.stateVector = new double[6];
                                this.statusCodes = new int[2];
                                double[] ecefInfo = new double[]{30.0D};
                                ErrorModel eError = new ErrorModel();
                                // Counted before any filtering. The record reports it next to the
                                // measurement count.
                                int inputCount = gnssEvent.measurementList.size();
                                int status;
                                int positiveStatus;
                                if (GnssConfig.modelState == 1) {
                                    // Slot layout when every switch is on: the solver block takes
                                    // 6 slots at 0, the measurement block 7 at 6, the clock block
                                    // 17 at 13, and the fence block 2 at 30, ending exactly at 32.
                                    // A disabled block shifts the later ones down.
                                    int featureOffset = 0;
                                    this.featureVector = new double[32];
                                    // The vector has 32 slots and at most 32 features are allowed.
                                    // Otherwise modelState becomes 2, and this and all later calls
                                    // skip the model path.
                                    if (ModelParams.featureCount > this.featureVector.length) {
                                        GnssConfig.modelState = 2;
                                        StatsReporter.report(100225, ("modle size error:" + ModelParams.featureCount).getBytes());
                                        request.getCallback().onResult(0, null);
                                        return;
                                    }

                                    if (GnssConfig.enabledFlags[0] == 1) {
                                        // Solved with no reference location and 0 as the seventh
                                        // argument. ecefInfo and the error model from this run
                                        // feed later blocks.
                                        GnssAlgoResult gnssResult = GnssAlgo.solve(0, now, gnssEvent, null, null, false, 0, ecefInfo);
                                        rst = gnssResult.status[0];
                                        this.stateVector = GnssAlgo.lastState;
                                        this.statusCodes = gnssResult.status;
                                        eError = GnssAlgo.lastErrorModel;
                                        // Early returns skip both the streak logic and the record:
                                        // -2 and -3 answer 0, and -9 answers 3.
                                        if (rst == -2 || rst == -3) {
                                            request.getCallback().onResult(0, null);
                                            return;
                                        }

                                        if (rst == -9) {
                                            request.getCallback().onResult(3, null);
                                            return;
                                        }

                                        this.featureVector[0] = rst == 1 ? 1.0D : 0.0D;
                                        // Share of measurements the solver used; for example, 8 of
                                        // 20 gives 0.4.
                                        this.featureVector[1] = gnssResult.usedMeasurementCount * 1.0D / measurements.size();
                                        // Only the first 4 of the 6 state values go into slots 2
                                        // to 5.
                                        System.arraycopy(this.stateVector, 0, this.featureVector, 2, 4);
                                        featureOffset += 6;
                                    }

                                    if (GnssConfig.enabledFlags[1] == 1) {
                                        System.arraycopy(MeasurementFeatures.extract(measurements, request.getSatelliteStatus()), 0, this.featureVector, featureOffset, 7);
                                        featureOffset += 7;
                                    }

                                    if (GnssConfig.enabledFlags[2] == 1) {
                                        System.arraycopy(ClockFeatures.extract(measurements, clock, this.frameCount, imuLoc, this.prevPosition), 0, this.featureVector, featureOffset, 17);
                                        featureOffset += 17;
                                    }

                                    // Slot 0 is 1.0 only when switch 0 ran and the solve returned
                                    // 1, so fence features also need switch 0. This block is last
                                    // and does not advance the offset.
                                    if (GnssConfig.enabledFlags[3] == 1 && this.featureVector[0] == 1.0D) {
                                        System.arraycopy(this.featureBuilder.computeFenceFeatures(eError, this.lastRunTime, request.getFences()), 0, this.featureVector, featureOffset, 2);
                                    }

                                    // Slots of disabled blocks stay 0 in the prediction input.
                                    status = ModelParams.predict(this.featureVector);
                                    // positiveStatus is the callback value for a stable positive
                                    // result. Every branch sets it to 2.
                                    positiveStatus = 2;
                                } else if (request.getVersion() == 0) {
                                    // Same solve as the model path, but the feature vector and
                                    // error model are left untouched.
                                    GnssAlgoResult gnssResult = GnssAlgo.solve(0, now, gnssEvent, null, null, false, 0, ecefInfo);
                                    rst = gnssResult.status[0];
                                    this.stateVector = GnssAlgo.lastState;
                                    this.statusCodes = gnssResult.status;
                                    if (rst == -2 || rst == -3) {
                                        request.getCallback().onResult(0, null);
                                        return;
                                    }

                                    if (rst == -9) {
                                        request.getCallback().onResult(3, null);
                                        return;
                                    }

                                    positiveStatus = 2;
                                    // Any solver outcome other than 1 becomes -1 here, which
                                    // counts as a failure below.
                                    status = rst != 1 ? -1 : ModelStateEstimator.estimate(this.stateVector);
                                } else {
                                    positiveStatus = 2;
                                    // rst stays -1 on this path and is reported as the algorithm
                                    // status.
                                    status = MeasurementFeatures.evaluate(measurements);
                                }

                                // The stable state only flips after the same result repeats the configured number of times
                                int notifyStatus = 0;
                                // Failures below errorCount fall through with notifyStatus 0, so
                                // they are still recorded. The errorCount-th consecutive failure
                                // answers 3 and writes no record.
                                if (status != 0 && status != 1) {
                                    ++this.failCount;
                                    if (this.failCount >= GnssConfig.errorCount) {
                                        request.getCallback().onResult(3, null);
                                        return;
                                    }
                                } else {
                                    // A change restarts the streak; for example, after 1, a 0
                                    // makes stableCount 1 after the increment.
                                    if (status != this.lastResult) {
                                        this.stableCount = 0;
                                    }

                                    ++this.stableCount;
                                    // Example with both counts at 3 and stableState false: results
                                    // 1, 1, 1 notify 2 on the third call, and a fourth 1 reaches
                                    // 4, not 3, and notifies 0. The equality test notifies each
                                    // streak only once.
                                    int threshold = this.stableState ? GnssConfig.networkCount : GnssConfig.deviceCheckCount;
                                    if (this.stableCount == threshold) {
                                        this.stableState = status != 0;
                                        if (!this.stableState) {
                                            notifyStatus = 1;
                                        } else {
                                            notifyStatus = positiveStatus;
                                        }
                                    }

                                    this.lastResult = status;
                                    this.failCount = 0;
                                }

                                // The callback always fires before the record is written. The
                                // record receives the raw status, not notifyStatus.
                                request.getCallback().onResult(notifyStatus, null);
                                this.reportRecord(status, inputCount, rst, measurements, clock, imuLoc, request.getImuTime(), request.getGnssTime(), request.getNetworkLocation(), request.getVersion(), request.getRetype(), request.getFences());
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions are logged and swallowed, and the callback may not have been
                        // called.
                        Logger.logException("gnssalgo", ex);
                    }

                }
            } else {
                request.getCallback().onResult(4, null);
            }
        }
    }

    /**
     * Returns the offset of a measurements vector, or -1 on SDK below 26, a null list, or a list
     * with only null items. Null items are dropped first so the offset array has no gaps.
     */
    private int encodeMeasurements(FlatBufferBuilder builder, List<AmapGnssMeasurement> m) {
        if (DeviceInfo.getSdkVersion() >= 26 && m != null) {
            List<AmapGnssMeasurement> measurement = new ArrayList<>();
            Iterator<AmapGnssMeasurement> iterator = m.iterator();

            while (iterator.hasNext()) {
                AmapGnssMeasurement item = iterator.next();
                if (item != null) {
                    measurement.add(item);
                }
            }

            int size = measurement.size();
            if (size == 0) {
                return -1;
            } else {
                int[] measurements = new int[size];

                for (int i = 0; i < size; ++i) {
                    AmapGnssMeasurement one = measurement.get(i);
                    // Before SDK 29, or when empty, the literal string "null" is written.
                    int codeType = builder.createString(DeviceInfo.getSdkVersion() >= 29 && !StringUtil.isEmpty(one.codeType) ? one.codeType : "null");
                    int accumulatedDeltaRangeState = one.accumulatedDeltaRangeState;
                    double accumulatedDeltaRangeMeters = one.accumulatedDeltaRangeMeters;
                    double accumulatedDeltaRangeUncertaintyMeters = one.accumulatedDeltaRangeUncertaintyMeters;
                    // -9999 marks values the device did not provide
                    double automaticGainControlLevelDb = one.automaticGainControlLevelDb;
                    if (automaticGainControlLevelDb == Double.MAX_VALUE) {
                        automaticGainControlLevelDb = -9999.0D;
                    }

                    // Carrier frequency marks absence with -1 instead of Double.MAX_VALUE. Fields
                    // not checked here are passed through as they are.
                    float carrierFrequencyHz = one.carrierFrequencyHz;
                    if (carrierFrequencyHz == -1.0F) {
                        carrierFrequencyHz = -9999.0F;
                    }

                    long carrierCycles = one.carrierCycles;
                    if (carrierCycles == Long.MAX_VALUE) {
                        carrierCycles = -9999L;
                    }

                    double carrierPhase = one.carrierPhase;
                    if (carrierPhase == Double.MAX_VALUE) {
                        carrierPhase = -9999.0D;
                    }

                    double carrierPhaseUncertainty = one.carrierPhaseUncertainty;
                    if (carrierPhaseUncertainty == Double.MAX_VALUE) {
                        carrierPhaseUncertainty = -9999.0D;
                    }

                    double cn0DbHz = one.cn0DbHz;
                    int constellationType = one.constellationType;
                    int multipathIndicator = one.multipathIndicator;
                    double pseudorangeRateMetersPerSecond = one.pseudorangeRateMetersPerSecond;
                    double pseudorangeRateUncertaintyMetersPerSecond = one.pseudorangeRateUncertaintyMetersPerSecond;
                    long receivedSvTimeNanos = one.receivedSvTimeNanos;
                    long receivedSvTimeUncertaintyNanos = one.receivedSvTimeUncertaintyNanos;
                    double snrInDb = one.snrInDb;
                    if (snrInDb == Double.MAX_VALUE) {
                        snrInDb = -9999.0D;
                    }

                    int state = one.state;
                    int svId = one.svid;
                    double timeOffsetNanos = one.timeOffsetNanos;
                    // Arguments are positional, so their order must match createMeasurement
                    // exactly.
                    measurements[i] = MeasurementEncoder.createMeasurement(builder, accumulatedDeltaRangeState, accumulatedDeltaRangeMeters, accumulatedDeltaRangeUncertaintyMeters, automaticGainControlLevelDb, carrierFrequencyHz, carrierCycles, carrierPhase, carrierPhaseUncertainty, cn0DbHz, codeType, constellationType, multipathIndicator, pseudorangeRateMetersPerSecond, pseudorangeRateUncertaintyMetersPerSecond, receivedSvTimeNanos, receivedSvTimeUncertaintyNanos, snrInDb, state, svId, timeOffsetNanos);
                }

                return GnssRecordBuilder.createMeasurementsVector(builder, measurements);
            }
        } else {
            return -1;
        }
    }

    private void reportRecord(int state, int inputCount, int status, List<AmapGnssMeasurement> measurements, AmapGnssClock clock, AmapLocation imuLocation, long imuTime, long gnssTime, AmapLocation location, int version, String retype, List<FenceRecord> fences) {
        // The counter rises before the limit test, so calls past the limit only count frames.
        ++this.frameCount;
        if (this.frameCount >= GnssConfig.logCount) {
            return;
        }

        try {
            // Strings, vectors and nested tables are all built before startRecord, because a
            // FlatBuffers table cannot be built while another object is in progress.
            FlatBufferBuilder builder = new FlatBufferBuilder();
            int phone = builder.createString(DeviceInfo.getPhoneModel());
            int fix = this.encodeFix(builder, imuLocation, imuTime, gnssTime);
            int measurement = this.encodeMeasurements(builder, measurements);
            int clo = this.encodeClock(builder, clock);
            int loc = this.encodeLocation(builder, location);
            int key = builder.createString(StringUtil.isEmpty(GnssConfig.accessKey) ? "null" : GnssConfig.accessKey);
            int statCode = this.statusCodes != null ? GnssRecordBuilder.createStatusCodesVector(builder, this.statusCodes) : -1;
            int estList = this.stateVector != null ? GnssRecordBuilder.createStateVector(builder, this.stateVector) : -1;
            int feaList = this.featureVector != null ? GnssRecordBuilder.createFeatureVector(builder, this.featureVector) : -1;
            // Joins name and version, e.g. model name m with version v2 gives "m_v2". An empty
            // model name gives "null".
            int mel = builder.createString(StringUtil.isEmpty(ModelParams.modelName) ? "null" : ModelParams.modelName + "_" + GnssConfig.modelVersion);
            int rl = builder.createString(StringUtil.isEmpty(retype) ? "null" : retype);
            int fence = this.encodeFences(builder, fences);
            GnssRecordBuilder.startRecord(builder);
            GnssRecordBuilder.addFrameCount(builder, this.frameCount);
            GnssRecordBuilder.addTime(builder, this.lastRunTime);
            GnssRecordBuilder.addResult(builder, state);
            GnssRecordBuilder.addStableState(builder, this.stableState ? 1 : 0);
            GnssRecordBuilder.addModelState(builder, GnssConfig.modelState);
            GnssRecordBuilder.addModelName(builder, mel);
            GnssRecordBuilder.addVersion(builder, version);
            GnssRecordBuilder.addRetype(builder, rl);
            GnssRecordBuilder.addDeviceCheckCount(builder, GnssConfig.deviceCheckCount);
            GnssRecordBuilder.addNetworkCount(builder, GnssConfig.networkCount);
            GnssRecordBuilder.addMeasurementCount(builder, measurements != null ? measurements.size() : -1);
            GnssRecordBuilder.addInputCount(builder, inputCount);
            GnssRecordBuilder.addAlgoStatus(builder, status);
            // Encoders return -1 when there is nothing to write, so the > 0 test leaves that field
            // out of the table.
            if (statCode > 0) {
                GnssRecordBuilder.addStatusCodes(builder, statCode);
            }

            if (estList > 0) {
                GnssRecordBuilder.addStateVector(builder, estList);
            }

            if (feaList > 0) {
                GnssRecordBuilder.addFeatureVector(builder, feaList);
            }

            if (fix > 0) {
                GnssRecordBuilder.addFix(builder, fix);
            }

            if (loc > 0) {
                GnssRecordBuilder.addLocation(builder, loc);
            }

            if (measurement > 0) {
                GnssRecordBuilder.addMeasurements(builder, measurement);
            }

            if (clo > 0) {
                GnssRecordBuilder.addClock(builder, clo);
            }

            // The access key, model name, retype and phone model are always added, because their
            // strings are always created, falling back to "null".
            GnssRecordBuilder.addAccessKey(builder, key);
            if (fence > 0) {
                GnssRecordBuilder.addFences(builder, fence);
            }

            GnssRecordBuilder.addPhoneModel(builder, phone);
            int root = GnssRecordBuilder.endRecord(builder);
            builder.finish(root);
            // The finished buffer is compressed, then turned into a string. An empty result is not
            // reported.
            String res = BytesEncoder.encodeToString(ByteUtil.compress(builder.sizedByteArray()), 2);
            if (!StringUtil.isEmpty(res)) {
                StatsReporter.report(100212, res.getBytes());
            }
        } catch (Exception ex) {
            Logger.logException("gnssalgo", ex);
        }
    }

    /**
     * Returns a location table offset, or -1 for a null location.
     */
    private int encodeLocation(FlatBufferBuilder builder, AmapLocation location) {
        if (location != null) {
            int provider = builder.createString("");
            String cacheType = this.getCacheType(location);
            String retype = this.getRetype(location);
            // Joins cache type and retype with ";". A location that is not a network location
            // gives ";".
            int rt = builder.createString(cacheType + ";" + retype);
            long time = location.getLocationUtcTime();
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            float accuracy = location.getAccuracy();
            float speed = location.getSpeed();
            return LocationEncoder.createLocation(builder, time, longitude, latitude, accuracy, speed, provider, rt);
        } else {
            return -1;
        }
    }

    /**
     * Gives the cache type of a network location when it is non-empty, and "" for any other
     * location.
     */
    private String getCacheType(AmapLocation location) {
        if (location instanceof AmapLocationNetwork) {
            AmapLocationNetwork network = (AmapLocationNetwork) location;
            if (!StringUtil.isEmpty(network.getCacheType())) {
                return network.getCacheType();
            }
        }

        return "";
    }

    /**
     * Packs the IMU location with the request's IMU and GNSS times. It returns -1 when there is no
     * location.
     */
    private int encodeFix(FlatBufferBuilder builder, AmapLocation imuLocation, long imuTime, long gnssTime) {
        if (imuLocation != null) {
            int provider = builder.createString(StringUtil.isEmpty(imuLocation.getProvider()) ? "" : imuLocation.getProvider());
            return FixEncoder.createFix(builder, imuTime, gnssTime, imuLocation.getLocationUtcTime(), provider, imuLocation.getLongitude(), imuLocation.getLatitude(), imuLocation.getAltitude(), imuLocation.getAccuracy(), imuLocation.getSpeed(), imuLocation.getBearing(), imuLocation.getLocationTickTime(), imuLocation.getSubType());
        } else {
            return -1;
        }
    }

    private int encodeFences(FlatBufferBuilder builder, List<FenceRecord> fences) {
        // A non-empty list gives one fence table per entry. Each fence's coordinate vector is
        // built before the fence table that refers to it.
        int size = fences.size();
        if (size == 0) {
            return -1;
        } else {
            int[] fenceList = new int[size];

            for (int i = 0; i < size; ++i) {
                int geo = FenceEncoder.createCoordinatesVector(builder, fences.get(i).coordinates);
                fenceList[i] = FenceEncoder.createFence(builder, 0, fences.get(i).id, geo);
            }

            return GnssRecordBuilder.createFencesVector(builder, fenceList);
        }
    }

    /**
     * Uncertainty fields and the leap second mark absence with -1, while bias, drift and full bias
     * use MAX_VALUE. All of these map to -9999.
     */
    private int encodeClock(FlatBufferBuilder builder, AmapGnssClock clock) {
        if (DeviceInfo.getSdkVersion() >= 26 && clock != null) {
            double biasNanos = clock.biasNanos;
            if (biasNanos == Double.MAX_VALUE) {
                biasNanos = -9999.0D;
            }

            double biasUncertaintyNanos = clock.biasUncertaintyNanos;
            if (biasUncertaintyNanos == -1.0D) {
                biasUncertaintyNanos = -9999.0D;
            }

            double driftNanosPerSecond = clock.driftNanosPerSecond;
            if (driftNanosPerSecond == Double.MAX_VALUE) {
                driftNanosPerSecond = -9999.0D;
            }

            double driftUncertaintyNanosPerSecond = clock.driftUncertaintyNanosPerSecond;
            if (driftUncertaintyNanosPerSecond == -1.0D) {
                driftUncertaintyNanosPerSecond = -9999.0D;
            }

            long fullBiasNanos = clock.fullBiasNanos;
            if (fullBiasNanos == Long.MAX_VALUE) {
                fullBiasNanos = -9999L;
            }

            int hardwareClockDiscontinuityCount = clock.hardwareClockDiscontinuityCount;
            int leapSecond = clock.leapSecond;
            if (leapSecond == -1) {
                leapSecond = -9999;
            }

            long timeNanos = clock.timeNanos;
            double timeUncertaintyNanos = clock.timeUncertaintyNanos;
            if (timeUncertaintyNanos == -1.0D) {
                timeUncertaintyNanos = -9999.0D;
            }

            // The elapsed-realtime values are read only on SDK 29 or later, and only when the
            // clock reports having them. Otherwise -9999 is written.
            long elapsedRealtimeNanos = DeviceInfo.getSdkVersion() >= 29 && clock.hasElapsedRealtimeNanos() ? clock.elapsedRealtimeNanos : -9999L;
            double elapsedRealtimeUncertaintyNanos = DeviceInfo.getSdkVersion() >= 29 && clock.hasElapsedRealtimeUncertaintyNanos() ? clock.elapsedRealtimeUncertaintyNanos : -9999.0D;
            return ClockEncoder.createClock(builder, biasNanos, biasUncertaintyNanos, driftNanosPerSecond, driftUncertaintyNanosPerSecond, fullBiasNanos, hardwareClockDiscontinuityCount, leapSecond, timeNanos, timeUncertaintyNanos, elapsedRealtimeNanos, elapsedRealtimeUncertaintyNanos);
        } else {
            return -1;
        }
    }
}
