/*
 * Builds three kinds of binary GNSS reports (full, location and cell) with the builder type dd,
 * and sends each through StatsReporter.report under its own numeric id. Each upload method first
 * creates every string, vector and nested object (device id, fix with its time window, measurement
 * events, access key, satellite batch) and keeps the returned offsets. It then opens the report
 * table with start, adds only the offsets that came back positive, finishes the table and encodes
 * the byte array. The private encoders return -1 for absent input and write -9999 for readings
 * holding Double.MAX_VALUE, Long.MAX_VALUE or, for some fields, -1. encodeEvents encodes only
 * events whose isUpLoad is false and then sets that flag on them.
 */
package app.gnss.report;

import app.gnss.core.common.stats.StatsReporter;

import app.gnss.core.common.ServiceLocator;
import app.gnss.core.common.device.DeviceInfo;
import app.logging.Logger;
import app.gnss.core.common.codec.BytesEncoder;
import gnss.report.GnssConfig;
import gnss.report.GnssRequest;

import com.amap.api.col._3sl.dd;
import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.gnss.algo.core.a_2;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.util.n;

import java.util.ArrayList;
import java.util.List;

public class GnssReporter {

    /**
     * Encodes the full report: the fix with its GNSS time window, refLocation as a separate plain
     * location, the events not yet sent, algo type, version and the upload flag, plus
     * gnssLocation.h as the cells string only when softLogLevel is 2. Any exception, including the
     * NullPointerException a null event list causes in encodeEvents, is logged and the report is
     * not sent.
     */
    public static void uploadFullReport(long startTime, a_2 gnssLocation, List<AmapGnssMeasurementsEvent> event, boolean upload,
                                        AmapLocation location, long gpsStartTime, long gpsEndTime, AmapLocation refLocation) {
        try {
            dd builder = new dd();

            int deviceInfo = builder.createString(DeviceInfo.getDeviceId());

            int location_Offset = encodeLocationWithTimes(builder, location, gpsStartTime, gpsEndTime);

            int events_Offset = FullReportEncoder.createEventsVector(builder, encodeEvents(builder, event));

            int gpsLocation_Offset = encodeLocation(builder, refLocation);

            // When n.a returns true for the key, the literal text "null" is written instead, so
            // the access key field is always added.
            int accessKey_Offset = builder.createString(n.a(GnssConfig.accessKey) ? "null" : GnssConfig.accessKey);

            // -1 marks a field as absent; the add calls below attach only offsets greater than 0.
            int cells_Offset = -1;
            if (GnssConfig.softLogLevel == 2) {
                cells_Offset = builder.createString(gnssLocation.h);
            }

            int indices_Offset = -1;
            if (gnssLocation.b != null) {
                indices_Offset = FullReportEncoder.createIndicesVector(builder, gnssLocation.b);
            }

            // The satellite time window is read from the ServiceLocator singleton at call time
            // rather than passed in, so all three report types use whatever window it holds at
            // that moment.
            int gnss_sats = encodeSatelliteBatch(builder, gnssLocation.a, ServiceLocator.getInstance().getSatelliteStartTime(),
                    ServiceLocator.getInstance().getSatelliteEndTime());

            // Every string, vector and batch is created above this start call; only adds of
            // already built offsets happen between start and end, so a new nested value must also
            // be created before this line.
            FullReportEncoder.start(builder);
            FullReportEncoder.addTime(builder, startTime);
            FullReportEncoder.addAlgoType(builder, (byte) GnssConfig.algoType);

            if (location_Offset > 0) {
                FullReportEncoder.addLocation(builder, location_Offset);
            }
            if (gpsLocation_Offset > 0) {
                FullReportEncoder.addLastLocation(builder, gpsLocation_Offset);
            }
            // e, g and f are narrowed to short and c to byte, so values outside those ranges wrap
            // on the cast.
            FullReportEncoder.addE(builder, (short) gnssLocation.e);
            FullReportEncoder.addG(builder, (short) gnssLocation.g);
            FullReportEncoder.addF(builder, (short) gnssLocation.f);
            if (events_Offset > 0) {
                FullReportEncoder.addEvents(builder, events_Offset);
            }
            FullReportEncoder.addAccessKey(builder, accessKey_Offset);
            FullReportEncoder.addC(builder, (byte) gnssLocation.c);
            if (indices_Offset > 0) {
                FullReportEncoder.addIndices(builder, indices_Offset);
            }
            if (gnss_sats > 0) {
                FullReportEncoder.addSatelliteBatch(builder, gnss_sats);
            }
            FullReportEncoder.addFlag(builder, (byte) (upload ? 1 : 0));
            if (cells_Offset > 0) {
                FullReportEncoder.addCells(builder, cells_Offset);
            }
            FullReportEncoder.addVersion(builder, com.amap.location.gnss.algo.core.c_2.d().c());
            FullReportEncoder.addDeviceId(builder, deviceInfo);
            // finish receives the table offset from end, and the byte array is taken only after
            // it.
            builder.finish(FullReportEncoder.end(builder));
            byte[] array = builder.sizedByteArray();

            // The bytes pass through c_2.a and then BytesEncoder.encode with argument 2; a result
            // for which n.a returns true is not reported.
            String gnssData = BytesEncoder.encode(com.amap.location.support.util.c_2.a(array), 2);
            if (!n.a(gnssData)) {
                StatsReporter.report(100541, gnssData.getBytes());
            }

        } catch (Exception e) {
            // Errors from any step are logged with an empty message and swallowed, so callers
            // never see them.
            Logger.logException("", e);
        }
    }

    /**
     * Returns the measurements vector offset, or -1 when the API level is below 26, the list is
     * null, or it holds only nulls. Null entries are filtered first so the offset array matches
     * the encoded measurements; for example [null, m1, null] yields a one-entry vector for m1.
     */
    private static int encodeMeasurements(dd builder, List<AmapGnssMeasurement> measurementsList) {
        if (DeviceInfo.getApiLevel() < 26 || measurementsList == null) {
            return -1;
        }

        List<AmapGnssMeasurement> measurements = new ArrayList<>();
        for (AmapGnssMeasurement measurement : measurementsList) {
            if (measurement != null) {
                measurements.add(measurement);
            }
        }
        int count = measurements.size();
        if (count == 0) {
            return -1;
        }

        int[] measurementOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            AmapGnssMeasurement measurement = measurements.get(i);
            // codeType is written only on API 29 and up when n.a returns false for it; otherwise
            // the literal "null" keeps the field filled.
            int codeType_Offset = builder.createString((DeviceInfo.getApiLevel() >= 29 && !n.a(measurement.codeType)) ? measurement.codeType : "null");

            int accumulatedDeltaRangeState = measurement.accumulatedDeltaRangeState;
            double accumulatedDeltaRangeMeters = measurement.accumulatedDeltaRangeMeters;
            double accumulatedDeltaRangeUncertaintyMeters = measurement.accumulatedDeltaRangeUncertaintyMeters;
            // Readings equal to Double.MAX_VALUE, Long.MAX_VALUE or, for carrier frequency, -1 are
            // written as -9999; for example a carrierFrequencyHz of -1 becomes -9999f, while 12.5f
            // passes through. Fields such as cn0DbHz, state and svid are copied with no
            // substitution.
            double automaticGainControlLevelDb = ((measurement.automaticGainControlLevelDb != Double.MAX_VALUE) ? measurement.automaticGainControlLevelDb : -9999);
            float carrierFrequencyHz = ((measurement.carrierFrequencyHz != -1) ? measurement.carrierFrequencyHz : -9999);
            long carrierCycles = (measurement.carrierCycles != Long.MAX_VALUE ? measurement.carrierCycles : -9999);
            double carrierPhase = (measurement.carrierPhase != Double.MAX_VALUE ? measurement.carrierPhase : -9999);
            double carrierPhaseUncertainty = (measurement.carrierPhaseUncertainty != Double.MAX_VALUE ? measurement.carrierPhaseUncertainty : -9999);
            double cn0DbHz = measurement.cn0DbHz;
            int constellationType = measurement.constellationType;
            int multipathIndicator = measurement.multipathIndicator;
            double pseudorangeRateMetersPerSecond = measurement.pseudorangeRateMetersPerSecond;
            double pseudorangeRateUncertaintyMetersPerSecond = measurement.pseudorangeRateUncertaintyMetersPerSecond;
            long receivedSvTimeNanos = measurement.receivedSvTimeNanos;
            long receivedSvTimeUncertaintyNanos = measurement.receivedSvTimeUncertaintyNanos;
            double snrInDb = (measurement.snrInDb != Double.MAX_VALUE ? measurement.snrInDb : -9999);
            int state = measurement.state;
            int svid = measurement.svid;
            double timeOffsetNanos = measurement.timeOffsetNanos;

            measurementOffsets[i] = MeasurementEncoder.encode(builder, accumulatedDeltaRangeState, accumulatedDeltaRangeMeters, accumulatedDeltaRangeUncertaintyMeters,
                    automaticGainControlLevelDb, carrierFrequencyHz, carrierCycles, carrierPhase, carrierPhaseUncertainty,
                    cn0DbHz, codeType_Offset, constellationType, multipathIndicator, pseudorangeRateMetersPerSecond, pseudorangeRateUncertaintyMetersPerSecond,
                    receivedSvTimeNanos, receivedSvTimeUncertaintyNanos, snrInDb, state, svid, timeOffsetNanos);
        }
        // The vector is made with EventEncoder.createVector, and its offset is later attached to
        // an event through EventEncoder.addMeasurements.
        return EventEncoder.createVector(builder, measurementOffsets);
    }

    /**
     * Like encodeMeasurements, it drops null entries and returns -1 for a null or all-null list,
     * and it stores the three booleans as bytes 1 or 0. Any exception is logged and also yields
     * -1, so encodeSatelliteBatch still writes a batch, just without the satellites vector.
     */
    private static int encodeSatellites(dd builder, List<AmapSatellite> satelliteList) {
        int sats_offset = -1;
        try {
            if (satelliteList == null) {
                return -1;
            }
            List<AmapSatellite> satellites = new ArrayList<>();
            for (AmapSatellite satellite : satelliteList) {
                if (satellite != null) {
                    satellites.add(satellite);
                }
            }
            if (satellites.size() == 0) {
                return -1;
            }
            int[] satellitesOffset = new int[satellites.size()];
            for (int i = 0; i < satellites.size(); i++) {
                AmapSatellite satellite = satellites.get(i);
                satellitesOffset[i] = SatelliteEncoder.encode(builder, (byte) (satellite.isUsedInFix() ? 1 : 0), satellite.getSvid(), satellite.getCn0(),
                        satellite.getElevation(), satellite.getAzimuth(), satellite.getSystemType(), (byte) (satellite.isHasEphemeris() ? 1 : 0), (byte) (satellite.isHasAlmanac() ? 1 : 0),
                        satellite.getCarrierFrequencyHz());
            }
            sats_offset = SatelliteBatchEncoder.createVector(builder, satellitesOffset);
        } catch (Exception e) {
            Logger.logException("", e);
        }
        return sats_offset;
    }

    /**
     * Same flow as uploadFullReport with fewer fields: no reference location, algo type, e/f/g
     * values, version, upload flag or cells string, and speed is added through addD. It shares the
     * isUpLoad marking, so events already sent by either upload method are skipped here.
     */
    public static void uploadLocationReport(long startTime, a_2 gnssLocation, List<AmapGnssMeasurementsEvent> event,
                                            AmapLocation location, long gnssStartTime, long gnssEndTime, double speed) {
        try {
            dd builder = new dd();

            int deviceInfo = builder.createString(DeviceInfo.getDeviceId());

            int location_Offset = encodeLocationWithTimes(builder, location, gnssStartTime, gnssEndTime);

            int events_Offset = LocationReportEncoder.createEventsVector(builder, encodeEvents(builder, event));

            int accessKey_Offset = builder.createString(n.a(GnssConfig.accessKey) ? "null" : GnssConfig.accessKey);

            int indices_Offset = -1;
            if (gnssLocation.b != null) {
                indices_Offset = LocationReportEncoder.createIndicesVector(builder, gnssLocation.b);
            }

            int gnss_sats = encodeSatelliteBatch(builder, gnssLocation.a, ServiceLocator.getInstance().getSatelliteStartTime(),
                    ServiceLocator.getInstance().getSatelliteEndTime());

            LocationReportEncoder.start(builder);
            LocationReportEncoder.addTime(builder, startTime);
            if (location_Offset > 0) {
                LocationReportEncoder.addLocation(builder, location_Offset);
            }
            if (events_Offset > 0) {
                LocationReportEncoder.addEvents(builder, events_Offset);
            }
            LocationReportEncoder.addAccessKey(builder, accessKey_Offset);
            LocationReportEncoder.addC(builder, (byte) gnssLocation.c);
            if (indices_Offset > 0) {
                LocationReportEncoder.addIndices(builder, indices_Offset);
            }
            if (gnss_sats > 0) {
                LocationReportEncoder.addSatelliteBatch(builder, gnss_sats);
            }
            LocationReportEncoder.addD(builder, speed);
            LocationReportEncoder.addDeviceId(builder, deviceInfo);
            builder.finish(LocationReportEncoder.end(builder));
            byte[] array = builder.sizedByteArray();

            String gnssData = BytesEncoder.encode(com.amap.location.support.util.c_2.a(array), 2);
            if (!n.a(gnssData)) {
                StatsReporter.report(100542, gnssData.getBytes());
            }

        } catch (Exception e) {
            Logger.logException("", e);
        }
    }

    /**
     * Picks the last element, or null for a null or empty list; unlike encodeEvents it neither
     * checks nor sets isUpLoad, so the cell report can include an event that was already uploaded.
     */
    private static AmapGnssMeasurementsEvent latestEvent(List<AmapGnssMeasurementsEvent> events) {
        if (events == null || events.size() == 0) {
            return null;
        }
        return events.get(events.size() - 1);
    }

    /**
     * Takes the fix, its times, the source and the events from the request. haveEvent gates both
     * the cell location with its cell time window and the single latest event, so when it is false
     * neither field is written. The source becomes the literal "null" when n.a returns true for
     * it, so that field is always added.
     */
    public static void uploadCellReport(long startTime, a_2 gnssLocation, GnssRequest request, boolean haveEvent) {
        try {
            dd builder = new dd();

            int deviceInfo = builder.createString(DeviceInfo.getDeviceId());

            int location_Offset = encodeLocationWithTimes(builder, request.getLocation(), request.getStartTime(),
                    request.getEndTime());

            int accessKey_Offset = builder.createString(n.a(GnssConfig.accessKey) ? "null" : GnssConfig.accessKey);

            int source_Offset = builder.createString(n.a(request.getSource()) ? "null" : request.getSource());

            int indices_Offset = -1;
            if (gnssLocation.b != null) {
                indices_Offset = CellReportEncoder.createVector(builder, gnssLocation.b);
            }

            int gnss_sats = encodeSatelliteBatch(builder, gnssLocation.a, ServiceLocator.getInstance().getSatelliteStartTime(),
                    ServiceLocator.getInstance().getSatelliteEndTime());

            int cellLocation_offset = -1;
            if (haveEvent) {
                cellLocation_offset = encodeLocationWithTimes(builder, request.getCellLocation(), request.getCellStartTime(),
                        request.getCellEndTime());
            }

            int event_Offset = -1;
            if (haveEvent) {
                event_Offset = encodeEvent(builder, latestEvent(request.getEvents()));
            }

            CellReportEncoder.start(builder);
            CellReportEncoder.addTime(builder, startTime);

            if (event_Offset > 0) {
                CellReportEncoder.addEvent(builder, event_Offset);
            }
            if (cellLocation_offset > 0) {
                CellReportEncoder.addCellLocation(builder, cellLocation_offset);
            }

            CellReportEncoder.addAlgoType(builder, (byte) GnssConfig.algoType);
            if (location_Offset > 0) {
                CellReportEncoder.addLocation(builder, location_Offset);
            }
            CellReportEncoder.addE(builder, (short) gnssLocation.e);
            CellReportEncoder.addG(builder, (short) gnssLocation.g);
            CellReportEncoder.addAccessKey(builder, accessKey_Offset);
            CellReportEncoder.addC(builder, (byte) gnssLocation.c);
            if (indices_Offset > 0) {
                CellReportEncoder.addIndices(builder, indices_Offset);
            }
            if (gnss_sats > 0) {
                CellReportEncoder.addSatelliteBatch(builder, gnss_sats);
            }
            CellReportEncoder.addDeviceId(builder, deviceInfo);
            CellReportEncoder.addSource(builder, source_Offset);
            builder.finish(CellReportEncoder.end(builder));
            byte[] array = builder.sizedByteArray();

            String cellData = BytesEncoder.encode(com.amap.location.support.util.c_2.a(array), 2);

            if (!n.a(cellData)) {
                StatsReporter.report(100840, cellData.getBytes());
            }

        } catch (Exception e) {
            Logger.logException("", e);
        }
    }

    /**
     * Encodes a location without a time window; the provider is always an empty string, and
     * cacheType is filled only for AmapLocationNetwork instances, so any other location gets ""
     * for both.
     */
    private static int encodeLocation(dd builder, AmapLocation amapLocation) {
        if (amapLocation == null) {
            return -1;
        }

        int provider_offset = builder.createString("");
        int cacheType_offset = builder.createString(n.a(networkCacheType(amapLocation)) ? "" : networkCacheType(amapLocation));

        return LocationEncoder.encode(builder, amapLocation.getLocationUtcTime(), amapLocation.getLongitude(),
                amapLocation.getLatitude(), amapLocation.getAccuracy(), amapLocation.getSpeed(),
                provider_offset, cacheType_offset);
    }

    /**
     * Returns "" for anything that is not an AmapLocationNetwork, so callers need no type check of
     * their own.
     */
    private static String networkCacheType(AmapLocation amapLocation) {
        if (amapLocation instanceof AmapLocationNetwork) {
            return ((AmapLocationNetwork) amapLocation).getCacheType();
        } else {
            return "";
        }
    }

    /**
     * Returns -1 for a null location; otherwise it writes a fix carrying the caller's start and
     * end times, the provider (empty when n.a returns true for it), position, altitude, accuracy,
     * speed, bearing, tick time and sub type.
     */
    private static int encodeLocationWithTimes(dd builder, AmapLocation amapLocation,
                                               long gnssStartTime, long gnssEndTime) {
        if (amapLocation == null) {
            return -1;
        }
        int provider_offset = builder.createString(n.a(amapLocation.getProvider()) ? "" : amapLocation.getProvider());
        return FixEncoder.encode(builder, gnssStartTime, gnssEndTime, amapLocation.getLocationUtcTime(), provider_offset,
                amapLocation.getLongitude(), amapLocation.getLatitude(), amapLocation.getAltitude(), amapLocation.getAccuracy(),
                amapLocation.getSpeed(), amapLocation.getBearing(), amapLocation.getLocationTickTime(), amapLocation.getSubType());
    }

    /**
     * Encodes one event the same way as the loop in encodeEvents, but without checking or setting
     * isUpLoad. Measurements and clock are built before EventEncoder.start and each is attached
     * only when its offset is positive, so an event encoded below API 26 carries just its two
     * times.
     */
    private static int encodeEvent(dd builder, AmapGnssMeasurementsEvent amapGnssMeasurementsEvent) {
        if (amapGnssMeasurementsEvent == null) {
            return -1;
        }

        int measurements_Offset = encodeMeasurements(builder, amapGnssMeasurementsEvent.measurementList);
        int clock_Offset = encodeClock(builder, amapGnssMeasurementsEvent.clock);

        EventEncoder.start(builder);
        EventEncoder.addUnixTimeMillis(builder, amapGnssMeasurementsEvent.unixTimeMillis);
        EventEncoder.addTickTime(builder, amapGnssMeasurementsEvent.tickTime);

        if (clock_Offset > 0) {
            EventEncoder.addClock(builder, clock_Offset);
        }
        if (measurements_Offset > 0) {
            EventEncoder.addMeasurements(builder, measurements_Offset);
        }
        return EventEncoder.end(builder);
    }

    /**
     * Collects events whose isUpLoad is false and sets the flag during that same pass, before any
     * encoding, so the flags stay set even if a later step throws and the report is dropped. When
     * every event was already sent, the result is an empty array.
     */
    private static int[] encodeEvents(dd builder, List<AmapGnssMeasurementsEvent> amapGnssMeasurementsEvents) {
        //只上传未上传过的event
        List<AmapGnssMeasurementsEvent> events = new ArrayList<>();
        for (AmapGnssMeasurementsEvent event : amapGnssMeasurementsEvents) {
            if (!event.isUpLoad) {
                events.add(event);
                event.isUpLoad = true;
            }
        }

        int count = events.size();
        int[] eventsOffset = new int[count];

        for (int i = 0; i < count; i++) {

            AmapGnssMeasurementsEvent event = events.get(i);

            int measurements_Offset = encodeMeasurements(builder, event.measurementList);
            int clock_Offset = encodeClock(builder, event.clock);
            EventEncoder.start(builder);
            EventEncoder.addUnixTimeMillis(builder, event.unixTimeMillis);
            EventEncoder.addTickTime(builder, event.tickTime);
            if (clock_Offset > 0) {
                EventEncoder.addClock(builder, clock_Offset);
            }
            if (measurements_Offset > 0) {
                EventEncoder.addMeasurements(builder, measurements_Offset);
            }

            eventsOffset[i] = EventEncoder.end(builder);
        }
        return eventsOffset;
    }

    /**
     * Returns -1 below API 26 or for a null clock. Bias and drift treat Double.MAX_VALUE,
     * fullBiasNanos treats Long.MAX_VALUE, and the uncertainties and leapSecond treat -1 as the
     * value to replace with -9999; hardwareClockDiscontinuityCount and timeNanos go through
     * unchanged.
     */
    private static int encodeClock(dd builder, AmapGnssClock amapGnssClock) {
        if (DeviceInfo.getApiLevel() < 26 || amapGnssClock == null) {
            return -1;
        }

        double biasNanos = amapGnssClock.biasNanos != Double.MAX_VALUE ?
                amapGnssClock.biasNanos : -9999;
        double biasUncertaintyNanos = amapGnssClock.biasUncertaintyNanos != -1 ?
                amapGnssClock.biasUncertaintyNanos : -9999;
        double driftNanosPerSecond = amapGnssClock.driftNanosPerSecond != Double.MAX_VALUE ?
                amapGnssClock.driftNanosPerSecond : -9999;
        double driftUncertaintyNanosPerSecond = amapGnssClock.driftUncertaintyNanosPerSecond != -1 ?
                amapGnssClock.driftUncertaintyNanosPerSecond : -9999;
        long fullBiasNanos = amapGnssClock.fullBiasNanos != Long.MAX_VALUE ?
                amapGnssClock.fullBiasNanos : -9999;
        int hardwareClockDiscontinuityCount = amapGnssClock.hardwareClockDiscontinuityCount;
        int leapSecond = amapGnssClock.leapSecond != -1 ?
                amapGnssClock.leapSecond : -9999;
        long timeNanos = amapGnssClock.timeNanos;
        double timeUncertaintyNanos = amapGnssClock.timeUncertaintyNanos != -1 ?
                amapGnssClock.timeUncertaintyNanos : -9999;

        // The elapsed realtime pair stays -9999 below API 29, or when the clock's has-methods
        // report the value missing.
        long elapsedRealtimeNanos = -9999;
        if (DeviceInfo.getApiLevel() >= 29 && amapGnssClock.hasElapsedRealtimeNanos()) {
            elapsedRealtimeNanos = amapGnssClock.elapsedRealtimeNanos;
        }
        double elapsedRealtimeUncertaintyNanos = -9999;
        if (DeviceInfo.getApiLevel() >= 29 && amapGnssClock.hasElapsedRealtimeUncertaintyNanos()) {
            elapsedRealtimeUncertaintyNanos = amapGnssClock.elapsedRealtimeUncertaintyNanos;
        }
        return ClockEncoder.encode(builder, biasNanos, biasUncertaintyNanos, driftNanosPerSecond, driftUncertaintyNanosPerSecond,
                fullBiasNanos, hardwareClockDiscontinuityCount, leapSecond, timeNanos, timeUncertaintyNanos,
                elapsedRealtimeNanos, elapsedRealtimeUncertaintyNanos);
    }

    /**
     * Returns -1 only for a null list or an exception. A non-null list with no usable satellites
     * still yields a batch holding the start and end times but no satellites vector; for example
     * [null] gives a batch with times only.
     */
    private static int encodeSatelliteBatch(dd builder, List<AmapSatellite> satellites, long startElapsedRealtime, long endElapsedRealtime) {
        if (satellites == null) {
            return -1;
        }

        try {
            int satellites_offset = encodeSatellites(builder, satellites);

            SatelliteBatchEncoder.start(builder);
            SatelliteBatchEncoder.addEndTime(builder, endElapsedRealtime);
            SatelliteBatchEncoder.addStartTime(builder, startElapsedRealtime);
            if (satellites_offset > 0) {
                SatelliteBatchEncoder.addSatellites(builder, satellites_offset);
            }
            return SatelliteBatchEncoder.end(builder);
        } catch (Exception e) {
            Logger.logException("", e);
        }
        return -1;
    }
}
