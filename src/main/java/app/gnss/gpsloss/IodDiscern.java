/*
 * Derives a scene code ("iod") and a confidence for each fixed location, then publishes them to
 * the IOD engine, the location's attributes and the network-locator parameters. attach must run
 * first. It copies model assets and initialises the engine with parameters from settings. Only if
 * init returns 1 does it create the sources and set running; otherwise every callback returns
 * early. onLocationFixed chooses among a good GPS fix, satellite status via GpsIodSource, raw
 * measurements via GnssIodSource, road-match rules and network results, with the sources writing
 * the shared iodScene/iodConfidence through setIod. stop clears that state, unregisters the
 * ephemeris listener and turns the strategy off.
 */
package app.gnss.gpsloss;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.nl.NetworkLocatorParam;
import com.amap.location.support.util.CloudSdkUtils;
import com.amap.location.support.util.n;
import com.amap.location.type.location.Location;

import app.location.core.common.ServiceLocator;
import app.location.core.common.device.DeviceInfo;
import app.ephemeris.EphemerisListener;
import app.ephemeris.EphemerisManager;
import app.location.core.common.gnss.status.GnssClockListener;
import app.location.core.common.gnss.status.GnssStatusListener;
import app.guard.LocationGuarder;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.model.ModelLoader;
import app.location.core.common.settings.LocationState;
import app.location.core.common.settings.SettingsStore;
import app.location.core.common.stats.StatsReporter;

import java.io.File;
import java.util.List;

public class IodDiscern implements GpsLossManager.LossStrategy {

    private static final String TAG = "IodDiscern2";

    /**
     * iod分析窗口
     */
    private int windowMs = 2000;
    /**
     * Created in attach only after engine init succeeds; asked first in onLocationFixed whenever
     * the fix itself is not a good GPS fix.
     */
    private GpsIodSource gpsSource;
    /**
     * Null unless gnssEnabled was passed to the constructor, so each use checks for null.
     */
    private GnssIodSource gnssSource;
    /**
     * 网络定位监听
     */
    private NetworkIodSource networkSource;
    /**
     * Looper handed to attach; the model loader, the sources' listeners and the ephemeris listener
     * are registered with it.
     */
    private ThreadLooper locationContext;
    /**
     * Set only when engine init in attach returns 1 and cleared by stop; every public callback
     * returns early while false. Separate from IodSource.running, which each source keeps for its
     * own listener.
     */
    private boolean running;
    private boolean gnssEnabled;
    private boolean excludeSpecialDevice;
    /**
     * Set by stop so that start performs the reset; start alone does nothing while this is false.
     */
    private boolean resetPending;
    /**
     * Set through setForeground; enables the low-speed downgrade of a weak scene-2 result and, in
     * the scene-tag override, selects 0 instead of 2.
     */
    private boolean lowSpeedAssist;
    /**
     * 当前场景，-1：未识别出任何场景
     */
    private int iodScene = -1;
    /**
     * Paired with iodScene; both are written only by setIod and reset together to -1.
     */
    private int iodConfidence = -1;
    /**
     * Scene name passed to LocationState.isScene in the final override of onLocationFixed.
     */
    private String sceneTag;

    public IodDiscern(int windowMs, boolean gnssEnabled, boolean excludeSpecialDevice, String appScene) {
        this.windowMs = windowMs;
        this.gnssEnabled = gnssEnabled;
        this.excludeSpecialDevice = excludeSpecialDevice;
        this.sceneTag = appScene;
    }

    /**
     * Releases only the network listener and the source listeners; the engine result and ephemeris
     * registration are untouched. gpsSource and networkSource exist whenever running is true,
     * which every caller checks first.
     */
    private void stopSources() {
        networkSource.unsubscribe();
        gpsSource.stop();
        if (gnssSource != null) {
            gnssSource.stop();
        }
    }

    /**
     * True only when matching is available and the state is not 7; both road checks build on this.
     */
    private boolean isLocationReady() {
        return LocationState.isMatchAvailable() && LocationState.getState() != 7;
    }

    /**
     * Requires road info no older than 3000 ms against the platform UTC clock, then accepts any of
     * the listed road class, link type or form-way values; e.g. road class 1 matched 2500 ms ago
     * passes, while the same road matched 3500 ms ago fails whatever its class.
     */
    private boolean isRoadMatched() {
        return isLocationReady()
                && LocationState.getRoadInfo() != null
                && ServiceLocator.getPlatform().getUtcTime()
                - LocationState.getRoadInfo().getLocationUtcTime() <= 3000
                && (LocationState.getRoadInfo().getRoadClass() == 0
                || LocationState.getRoadInfo().getRoadClass() == 1
                || LocationState.getRoadInfo().getRoadClass() == 2
                || LocationState.getRoadInfo().getLinkType() == 4
                || LocationState.getRoadInfo().getFormWay() == 3
                || LocationState.getRoadInfo().getFormWay() == 6
                || LocationState.getRoadInfo().getFormWay() == 8);
    }

    /**
     * 道路匹配结果未过期且 link 类型为 2
     */
    private boolean isLinkMatched() {
        // Same freshness window as isRoadMatched, but only link type 2 is accepted.
        return isLocationReady()
                && LocationState.getRoadInfo() != null
                && ServiceLocator.getPlatform().getUtcTime()
                - LocationState.getRoadInfo().getLocationUtcTime() <= 3000
                && (LocationState.getRoadInfo().getLinkType() == 2
        );
    }

    /**
     * Defaults are used unless the stored setting holds at least four comma-separated numbers;
     * fields beyond the fourth are ignored. The setting is written by the model loader set up in
     * attach, so a downloaded value takes effect at an engine init that runs after it was stored.
     */
    private double[] loadModelParams() {
        double[] params = {26.87, 8.56, 28.41, 7.75};
        try {
            String valueSer = SettingsStore.getString("iod_model_settings", "");
            if (!n.a(valueSer)) {
                String[] avgInfos = valueSer.split(",");
                // With fewer than four fields, e.g. "1.0,2.0,3.0", all four defaults stay.
                if (avgInfos.length >= 4) { //判断 参数个数
                    params[0] = Double.parseDouble(avgInfos[0]);
                    params[1] = Double.parseDouble(avgInfos[1]);
                    params[2] = Double.parseDouble(avgInfos[2]);
                    params[3] = Double.parseDouble(avgInfos[3]);
                }
            }
        } catch (Exception e) {
            // A parse error is logged, and values already parsed before it stay in the array.
            Logger.exception(e);
        }

        return params;
    }

    /**
     * 重置检测状态
     */
    @Override
    public void start() {
        // Before attach succeeds or after stop there is nothing to reset.
        if (!running) {
            return;
        }
        if (!resetPending) {
            return;
        }
        // Cleared first so a repeated call is a no-op until stop marks another reset.
        resetPending = false;
        stopSources();
        iodScene = -1;
        iodConfidence = -1;
    }

    /**
     * 停止检测
     */
    @Override
    public void stop() {
        if (!running) {
            return;
        }
        // A reset is made pending and applied first, so sources are stopped and the scene is
        // cleared before the listener is removed and callbacks start returning early.
        resetPending = true;
        start();
        EphemerisManager.getInstance().unregister(ephemerisListener);
        running = false;
    }

    /**
     * 设置是否启用低速辅助iod判断
     */
    @Override
    public void setForeground(boolean flag) {
        this.lowSpeedAssist = flag;
    }

    /**
     * 设定iod场景和置信度
     *
     * @param update 是否同步到iod引擎
     */
    private void setIod(long utc, int scene, int confidence, boolean update) {
        // The fields always change; the engine hears the result only when update is true, so
        // source computations passed with false stay in the fields.
        iodScene = scene;
        iodConfidence = confidence;
        if (update) {
            ServiceLocator.getIodEngine().setIodResult(utc, scene, confidence);
        }
    }

    @Override
    public void attach(ThreadLooper looper) {
        // Must be set before the ModelLoader and the sources are created, since they register with
        // this looper.
        this.locationContext = looper;
        ServiceLocator.getRecorder().attachLooper(looper, null);
        if (DeviceInfo.getApiLevel() == 8) {
            com.amap.location.support.util.b_2.a(new File(System.getProperty("user.dir")
                            + File.separator
                            + CloudSdkUtils.a("iod_model_name", "iod_model.zip"))
                            .getAbsolutePath(),
                    ".", true);
        }
        // Assets are copied here and the engine is initialised from this path; a failed copy
        // leaves running false.
        String destPath = com.amap.location.support.util.b_2.b() + "/gnss/model/RF";
        boolean success = ServiceLocator.getPlatform().copyAsset("model/RF", destPath);

        if (DeviceInfo.getApiLevel() == 8) {
            Logger.debug(TAG, "init release model success: " + success);
        }

        // Requests model data under this key; a successful result is stored in the setting that
        // loadModelParams parses.
        new ModelLoader(locationContext, "gnss_cn0_model", "https://model-data.example/model/get") {

            @Override
            public void onModelReady(boolean success, long version, String modelData) {
                if (success) {
                    SettingsStore.putString("iod_model_settings", modelData);
                }

            }

            @Override
            public int getAreaLevel() {
                return 3;
            }

            @Override
            public int getModelId() {
                return 0;
            }

        }.reload();

        // Any init value other than 1 is logged and leaves every source null and running false, so
        // all callbacks keep returning early.
        if (success) {
            int init = ServiceLocator.getIodEngine().init(destPath, loadModelParams());
            if (init == 1) {
                gpsSource = new GpsIodSource();
                networkSource = new NetworkIodSource();
                if (gnssEnabled) {
                    gnssSource = new GnssIodSource();
                }
                // Ephemeris files delivered later are loaded into the engine; stop unregisters
                // this listener.
                EphemerisManager.getInstance().register(ephemerisListener, locationContext);
                running = true;

            } else {
                Logger.error(TAG, "init : " + init);
            }
            if (DeviceInfo.getApiLevel() == 8) {
                Logger.debug(TAG, "init iod success: " + init);
            }
        } else {
            Logger.error(TAG, "assets is: " + success);
        }
    }


    @Override
    public void onLocationFiltered(AmapLocation loc) {
        if (!running) {
            return;
        }

        // Only correct GPS-provider fixes update the sources' last location; they are fed to the
        // engine with the current elapsed time alongside the fix's UTC time.
        if (AmapLocation.isLocationCorrect(loc)
                && "gps".equals(loc.getProvider())) {
            gpsSource.updateLocation(loc);
            if (gnssSource != null) {
                gnssSource.updateLocation(loc);
            }
            ServiceLocator.getIodEngine().feedGps(loc.getLocationUtcTime(),
                    ServiceLocator.getPlatform().getElapsedRealtime(), loc.getLatitude(),
                    loc.getLongitude(), loc.getAltitude(),
                    loc.getSpeed(), loc.getBearing(), loc.getAccuracy());
        }
    }

    private boolean isGoodGpsFix(AmapLocation location) {
        // A fix counts as good when accuracy is at most 10 and speed at least 2.8. The last clause
        // rejects it only when h.b() is true, the sub-type is 770 and excludeSpecialDevice is set,
        // all three together. Example: accuracy 8, speed 3.0, sub-type 770, excludeSpecialDevice
        // false passes.
        return location != null && "gps".equals(location.getProvider())
                && location.getAccuracy() <= 10
                && location.getSpeed() >= 2.8
                && (!com.amap.location.support.util.h.b()
                || location.getSubType() != 770
                || !excludeSpecialDevice);
    }

    @Override
    public void onLocationFixed(AmapLocation location) {
        if (!running) {
            return;
        }

        if (AmapLocation.isLocationCorrect(location)) {
            int iod = -1;
            int confidence = -1;
            // Elapsed realtime, not wall time, serves as "utc" for throttling and engine results.
            long utc = ServiceLocator.getPlatform().getElapsedRealtime();
            String provider = location.getProvider();
            //gps优秀：精度不超过10米且速度不低于2.8m/s
            if (isGoodGpsFix(location)) {
                // A good fix settles the result: scene 2 at 100 is pushed to the engine and all
                // sources are released.
                iod = 2;
                confidence = 100;
                setIod(utc, iod, confidence, true);
                stopSources();
            } else if (gpsSource.tryResolve(utc)) {
                // tryResolve returned true, which also covers a call inside the throttle window
                // that keeps the previous fields; the local copies come from those fields, and the
                // raw-measurement source is stopped.
                iod = iodScene;
                confidence = iodConfidence;
                if (gnssSource != null) {
                    gnssSource.stop();
                }
                // With low-speed assist on, a scene-2 result under 80 in state 7 or 4 becomes
                // scene 1 at 104 when speed is below 1.4. For example, confidence 60 at 1.0 m/s is
                // downgraded and pushed, while 1.5 m/s keeps scene 2.
                if (lowSpeedAssist
                        && (LocationState.getState() == 7
                        || LocationState.getState() == 4)
                        && iod == 2
                        && confidence < 80) {
                    if (location.getSpeed() < 1.4) {
                        iod = 1;
                        confidence = 104;
                        setIod(utc, iod, confidence, true);
                    }
                }

                // Network overrides change only the local iod/confidence, which reach the
                // "scence"/"confidence" attributes but not iodScene or the engine. parkInfo takes
                // precedence over the retype/resubtype pairs.
                AmapLocationNetwork network = ServiceLocator.getNetworkLocator().getLastLocation();
                if ((iod == 1 || iod == 0) && network != null) {
                    String retype = network.getRetype();
                    String resubtype = network.getResubtype();
                    if (network.has("parkInfo")) {
                        iod = 5;
                        confidence = 70;
                    } else if ("3".equals(retype) && "2".equals(resubtype)) {
                        iod = 3;
                        confidence = 90;
                    } else if ("3".equals(retype) && "4".equals(resubtype)) {
                        iod = 4;
                        confidence = 90;
                    }
                }

            } else if (!"gps".equals(provider)) {
                // Reached only for non-GPS fixes that gpsSource could not resolve. The rules are
                // tried in order and the first match wins; each one except the measurement path
                // pushes its result to the engine.
                if (gnssSource != null && gnssSource.tryResolve(utc)) {
                    //如果gnss原始测量数据可以判定iod
                    iod = iodScene;
                    confidence = iodConfidence;

                } else if (isLinkMatched()) { //基于link匹配的简单判决
                    iod = 1;
                    confidence = 101;
                    setIod(utc, iod, confidence, true);
                } else if (isRoadMatched()) {
                    iod = 2;
                    confidence = 102;
                    setIod(utc, iod, confidence, true);
                } else if (isLocationReady() && LocationGuarder.getInstance().isStable()) {
                    iod = 2;
                    confidence = 103;
                    setIod(utc, iod, confidence, true);
                } else {
                    //默认为室内
                    iod = 1;
                    confidence = 50;
                    setIod(utc, iod, confidence, true);
                }

                AmapLocationNetwork network = ServiceLocator.getNetworkLocator().getLastLocation();
                if (iod != 2 && network != null) {
                    String retype = network.getRetype();
                    String resubtype = network.getResubtype();
                    if (network.has("parkInfo")) {
                        iod = 5;
                        confidence = 70;
                    } else if ("3".equals(retype) && "2".equals(resubtype)) {
                        iod = 3;
                        confidence = 90;
                    } else if ("3".equals(retype) && "4".equals(resubtype)) {
                        iod = 4;
                        confidence = 90;
                    }
                }

            }

            // Applied after every branch: a scene-1 result in the configured scene, with a stable
            // guarder and no link match, becomes 2 (road matched and assist off) or 0, always at
            // 105.
            if (iod == 1 && LocationState.isScene(sceneTag)
                    && LocationGuarder.getInstance().isStable()
                    && !isLinkMatched()) {
                if (isRoadMatched() && !lowSpeedAssist) {
                    iod = 2;
                } else {
                    iod = 0;
                }
                confidence = 105;
                setIod(utc, iod, confidence, true);
            }

            // Scene 0 is written to the attributes as -1 for both values. setIod/setIodConfidence
            // take the shared fields, not the locals, so a network override such as 5/70 appears
            // only in the attributes.
            location.putOptAttr("scence", (iod == 0) ? -1 : iod);
            location.putOptAttr("confidence", (iod == 0) ? -1 : confidence);
            location.setIod((iod == -1) ? -1 : iodScene);
            location.setIodConfidence((iod == -1) ? -1 : iodConfidence);
            LocationState.record("cmdappiod", iodScene, iodConfidence, null);
            // Runs on every correct fix and may subscribe or unsubscribe the network listener
            // depending on the current iodScene.
            networkSource.onLocation(location);
            if (iod != -1) {
                // Only a resolved result is forwarded, as "scene,confidence" from the shared
                // fields.
                NetworkLocatorParam.getInstance().put("iod", iodScene + "," + iodConfidence);
            }
        }
    }

    @Override
    public void onLocationChecked(AmapLocation location, boolean passed) {
    }

    /**
     * Base for the two measurement-driven sources. start and stop are idempotent through running,
     * so tryResolve can call start on every fix and stopSources can call stop repeatedly.
     */
    abstract class IodSource {

        boolean running;

        long lastLocationTime;
        AmapLocation lastLocation;
        /**
         * Elapsed time of the last computed result; starting at 0, the first call is throttled
         * only if elapsed time itself is inside the window.
         */
        long lastIodTime;

        public abstract void onStart();

        public abstract void onStop();

        public void start() {
            if (running) {
                return;
            }
            running = true;
            onStart();
        }

        public void stop() {
            if (!running) {
                return;
            }
            running = false;
            onStop();
        }

        /**
         * Records the fix and the elapsed time it arrived. GpsIodSource uses both to judge
         * freshness; GnssIodSource uses the position for computeIod.
         */
        public void updateLocation(AmapLocation loc) {
            lastLocationTime = ServiceLocator.getPlatform().getElapsedRealtime();
            lastLocation = loc;
        }

    }


    class GpsIodSource extends IodSource {

        @Override
        public void updateLocation(AmapLocation loc) {
            lastLocation = loc;
            lastLocationTime = ServiceLocator.getPlatform().getElapsedRealtime();
        }

        /**
         * Registered only while the source runs; tryResolve reads the satellite list from the GNSS
         * manager directly rather than through these callbacks.
         */
        private GnssStatusListener gnssStatusListener = new GnssStatusListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onFirstFix(int timeToFirstFix) {
            }

            @Override
            public void onSatelliteChanged(int count, float accuracy, List<AmapSatellite> list) {
            }
        };

        @Override
        public void onStart() {
            ServiceLocator.getSystemServices().getGnssManager().addStatusListener(gnssStatusListener, locationContext);
        }

        @Override
        public void onStop() {
            ServiceLocator.getSystemServices().getGnssManager().removeStatusListener(gnssStatusListener);
        }

        public boolean tryResolve(long utc) {
            // Results are recomputed at most once per window less 200 ms. With windowMs 2000, a
            // call 1500 ms after the last result returns true and keeps the current fields, while
            // one 1900 ms after recomputes.
            start();
            //不需要频繁运算
            if (utc - lastIodTime <= windowMs - 200) {
                return true;
            }
            // A good GPS fix seen within the window wins and is pushed to the engine at 100.
            if (lastLocation != null
                    && utc - lastLocationTime <= windowMs
                    && isGoodGpsFix(lastLocation)) {
                setIod(utc, 2, 100, true);
                lastIodTime = utc;
                return true;
            }
            // Otherwise the engine classifies the current satellites into result[0] scene and
            // result[1] confidence, which only update the fields. False means no satellites,
            // letting onLocationFixed try other paths.
            if (ServiceLocator.getSystemServices().getGnssManager().getSatellites() != null) {
                int[] result = new int[]{-1, -1};
                ServiceLocator.getIodEngine().computeFromSatellites(
                        ServiceLocator.getSystemServices().getGnssManager().getSatellites(),
                        utc, result);
                setIod(utc, result[0], result[1], false);
                lastIodTime = utc;
                return true;
            }
            return false;
        }

    }

    class GnssIodSource extends IodSource {

        private GnssClockListener measurementListener = new GnssClockListener() {

            @Override
            public void onMeasurementsReceived(List<AmapGnssMeasurement> list, AmapGnssClock gnssClock) {

            }

            @Override
            public void onStatusChanged(int status) {

            }
        };

        /**
         * Same throttle as GpsIodSource, with the same window but its own lastIodTime.
         */
        public boolean tryResolve(long utc) {
            start();

            //不需要频繁运行
            if (utc - lastIodTime <= windowMs - 200) {
                return true;
            }
            // The first element is read as the measurement list and the second as the clock. At
            // least two entries and a last location from onLocationFiltered are needed before the
            // engine can compute.
            Object[] measurements = ServiceLocator.getSystemServices().getGnssManager().getMeasurements();
            if (measurements != null
                    && measurements.length >= 2
                    && lastLocation != null) {
                int[] result = new int[]{-1, -1};
                ServiceLocator.getIodEngine().computeIod((List<AmapGnssMeasurement>) measurements[0],
                        (AmapGnssClock) measurements[1], utc, lastLocation.getLatitude(),
                        lastLocation.getLongitude(), lastLocation.getAltitude(), result);

                setIod(utc, result[0], result[1], false);
                lastIodTime = utc;
                return true;
            }
            return false;
        }

        @Override
        public void onStart() {
            ServiceLocator.getSystemServices().getGnssManager().addMeasurementListener(measurementListener, locationContext);
        }

        @Override
        public void onStop() {
            ServiceLocator.getSystemServices().getGnssManager().removeMeasurementListener(measurementListener);
        }

    }

    class NetworkIodSource {

        private boolean subscribed;

        /**
         * Field initialisers run before this body, so locationListener already exists here.
         */
        public NetworkIodSource() {
            locationListener.a(3000);
            locationListener.b(false);
        }

        /**
         * Its callback only reports statistics; the scene logic reads the network locator's last
         * location instead.
         */
        private com.amap.location.support.nl.b_2 locationListener = new com.amap.location.support.nl.b_2(32) {

            @Override
            public void a(AmapLocationNetwork location, AmapFps fps) {
                if (location != null) {
                    StatsReporter.report(100824);
                    if (location.getLocType() == 1) {
                        StatsReporter.report(100825);
                    }
                }
            }
        };

        private void unsubscribe() {
            if (!subscribed) {
                return;
            }
            ServiceLocator.getNetworkLocator().removeListener(locationListener);
            subscribed = false;
        }


        /**
         * Checks run in order, and each failure reports a statistic and blocks subscribing;
         * location off and missing permission report the same code.
         */
        private boolean canSubscribe() {
            boolean gpsConnected = ServiceLocator.getSystemServices().getGnssManager().isGpsConnected();
            if (!gpsConnected) {
                StatsReporter.report(100832);
                return false;
            }
            boolean locationEnabled = ServiceLocator.getSystemServices().getLocationManager().isLocationEnabled();
            if (!locationEnabled) {
                StatsReporter.report(100830);
                return false;
            }
            boolean hasPermission = LocationState.hasLocationPermission();
            if (!hasPermission) {
                StatsReporter.report(100830);
                return false;
            }
            return true;
        }

        /**
         * Idempotent: a second call while subscribed, or any failed check, does nothing.
         */
        private void subscribe() {
            if (subscribed) {
                return;
            }
            if (!canSubscribe()) {
                return;
            }
            ServiceLocator.getNetworkLocator().addListener(locationListener,
                    false, locationContext);
            subscribed = true;
        }


        /**
         * A network-provided fix ends the subscription at once and gets no semantics copy.
         */
        public void onLocation(AmapLocation loc) {
            if (loc instanceof AmapLocationNetwork) {
                unsubscribe();
                return;
            }
            // With a last network result, its semantics and any parkInfo bytes are copied onto the
            // fix; without one, a listener is requested only while the scene is 1 or 0.
            Location cellLocation = ServiceLocator.getNetworkLocator().getLastLocation();
            if (cellLocation != null) {
                loc.setSemantics(cellLocation.getSemantics());
                byte[] parkInfo = (byte[]) cellLocation.getOptAttr("parkInfo");
                if (parkInfo != null) {
                    loc.putOptAttr("parkInfo", parkInfo);
                }
            } else {
                if (iodScene == 1
                        || iodScene == 0) {
                    subscribe();
                }
            }
            // Checked after the branch above, so scene 2 drops the listener even when a network
            // result was just copied.
            if (iodScene == 2) {
                unsubscribe();
            }
        }

    }

    /**
     * Hands each non-empty ephemeris file path to the engine; a throw leaves the result at 0, and
     * the result is only logged.
     */
    private EphemerisListener ephemerisListener = new EphemerisListener() {
        @Override
        public void onEphemerisReady(String filePath, String version) {
            if (n.a(filePath)) {
                return;
            }
            int res = 0;
            try {
                res = ServiceLocator.getIodEngine().loadEphemeris(filePath);
            } catch (Throwable t) {

            }
            Logger.info(TAG, " Ephemeris filePath:" + filePath +
                    ", " + version + ", rtkNavOk :" + res);

        }
    };
}
