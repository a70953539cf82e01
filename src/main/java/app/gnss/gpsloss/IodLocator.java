/*
 * Classifies the current positioning scene as an integer id with a confidence, and stamps the
 * result onto each fixed location. Results come from a native engine fed by GNSS satellite-status
 * or raw-measurement callbacks, from cached network location results, and from map-matching state
 * as a fallback. attach must run first: it stores the thread the listeners register on, prepares
 * the model files and initializes the engine, and until that succeeds both location entry points
 * return early. The listener callbacks write the shared iodScene/iodConfidence fields, and
 * onLocationFixed reads them only while their source's timestamp is fresh, registering listeners
 * on demand and dropping them once a strong GPS fix makes them unneeded.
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
import com.amap.location.support.util.h;
import com.amap.location.support.util.n;

import app.core.ServiceLocator;
import app.core.device.DeviceInfo;
import app.guard.LocationGuarder;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.model.ModelLoader;
import app.core.sensor.listener.GnssClockListener;
import app.core.sensor.listener.GnssStatusListener;
import app.core.state.LocationState;
import app.core.state.SettingsStore;
import app.core.stats.StatsReporter;

import java.io.File;
import java.util.List;

public class IodLocator implements IodDiscern.IodCallback {
    /**
     * Set only when asset copying succeeds and engine init returns 1; onLocationFixed and
     * onLocationChecked do nothing while it is false.
     */
    private boolean modelLoaded = false;
    private ThreadLooper modelContext;

    private boolean networkRegistered = false;  // 网络定位回调是否注册
    private boolean satelliteRegistered = false;  // 卫星状态回调是否注册
    private boolean measurementRegistered = false;  // 原始数据回调是否注册
    private int iodScene = -1;  // 场景识别结果
    private int iodConfidence = -1;  // 场景识别的置信度
    private int intervalMs = 2000;  // 识别的间隔
    private boolean enabled = true;  // 是否开启卫星原始数据识别

    private AmapLocationNetwork lastNetworkLocation;  // 记录上一个网络定位结果
    /**
     * This and the two timestamps below are elapsed-time milliseconds, compared against
     * ServiceLocator.getSystem().getElapsedTime().
     */
    private long lastNetworkTime;  // 上一个网络定位结果对应的时间
    private long lastSatelliteTime;  // 上一个卫星信号变化对应的时间
    private long lastMeasurementTime;  // 上一个卫星定位原始数据对应的时间
    private AmapLocation lastLocation;  // 记录上一个定位结果
    /**
     * Set through setForeground; when true, the scene-1 upgrade in onLocationFixed always yields
     * scene 0, even on a qualifying road.
     */
    private boolean forced;
    private boolean strictMode;
    private String sceneKey;

    /**
     * Forwards each network result with passive=false, so the listener stays registered; it is
     * removed when a passive network fix arrives, when an engine result is neither 0 nor 1, or by
     * stopListeners.
     */
    private com.amap.location.support.nl.b_2 networkListener = new com.amap.location.support.nl.b_2(32) {
        @Override
        public void a(AmapLocationNetwork networkLocation, AmapFps fps) {
            if(networkLocation != null) {
                StatsReporter.report(100824);
                if(networkLocation.getLocType() == 1) {
                    StatsReporter.report(100825);
                }
            }
            IodLocator.this.onLocationChecked(networkLocation, false);
        }
    };

    private GnssStatusListener satelliteListener = new GnssStatusListener() {
        @Override
        public void onSatelliteChanged(int i, float v, List<AmapSatellite> list) {
            if (list == null) {
                return;
            }

            long elapsedTime = ServiceLocator.getSystem().getElapsedTime();
            // Throttle: with intervalMs 2000, a callback is processed only if at least 1800 ms
            // have passed since the last processed one.
            if (elapsedTime - lastSatelliteTime >= intervalMs - 200) {
                int[] result = new int[]{-1, -1};
                ServiceLocator.getIodEngine().discernBySatellites(list, elapsedTime, result);
                setIodResult(elapsedTime, result[0], result[1], false);
                lastSatelliteTime = elapsedTime;
                // Network results are only used to refine scenes 0 and 1, so any other result
                // drops the network listener; otherwise isNetworkFixRecent is called for its side
                // effect of registering the listener when no fresh fix exists.
                if (iodScene != 1 && iodScene != 0) {
                    unregisterNetworkListener();
                } else {
                    isNetworkFixRecent(lastSatelliteTime);
                }
                // A satellite result supersedes the measurement path; the measurement listener is
                // registered again only through isMeasurementWindowValid, which runs only when the
                // satellite window is stale.
                unregisterMeasurementListener();
            }
        }

        @Override
        public void onFirstFix(int i) {

        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {

        }
    };

    private GnssClockListener measurementListener = new GnssClockListener() {
        @Override
        public void onGnssMeasurementsReceived(List<AmapGnssMeasurement> list, AmapGnssClock amapGnssClock) {
            if (list == null) {
                return;
            }

            long elapsedTime = ServiceLocator.getSystem().getElapsedTime();
            if (elapsedTime - lastMeasurementTime >= intervalMs - 200) {
                // The engine needs a reference position; until a valid fix is stored,
                // lastMeasurementTime is not updated, so the next callback is tried without
                // throttling.
                if (lastLocation != null) {
                    int[] result = new int[]{-1, -1};
                    ServiceLocator.getIodEngine().discernByMeasurements(list, amapGnssClock, elapsedTime, lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(), result);
                    setIodResult(elapsedTime, result[0], result[1], false);
                    lastMeasurementTime = elapsedTime;
                   if (iodScene != 1 && iodScene != 0) {
                        unregisterNetworkListener();
                    } else {
                        isNetworkFixRecent(lastMeasurementTime);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(int i) {

        }
    };

    /**
     * iodInterval drives both the callback throttle (interval minus 200 ms) and the freshness
     * windows (interval plus 3000 ms).
     */
    public IodLocator(int iodInterval, boolean iodEnabled, boolean strictMode, String sceneKey) {
         intervalMs = iodInterval;
         enabled = iodEnabled;
         this.strictMode = strictMode;
         this.sceneKey = sceneKey;
    }

    private void registerSatelliteListener() {
        // Does nothing before attach, because modelContext is still null; the flag keeps repeated
        // calls from adding the listener twice.
        if (!satelliteRegistered && modelContext != null) {
            ServiceLocator.getProviders().getGnssProvider().addStatusListener(satelliteListener, modelContext);
            satelliteRegistered = true;
        }
    }

    private void unregisterSatelliteListener() {
        if (satelliteRegistered) {
            ServiceLocator.getProviders().getGnssProvider().removeStatusListener(satelliteListener);
            satelliteRegistered = false;
        }
    }

    private void registerMeasurementListener() {
        if (!measurementRegistered && modelContext != null) {
            ServiceLocator.getProviders().getGnssProvider().addMeasurementListener(measurementListener, modelContext);
            measurementRegistered = true;
        }
    }

    private void unregisterMeasurementListener() {
        if (measurementRegistered) {
            ServiceLocator.getProviders().getGnssProvider().removeMeasurementListener(measurementListener);
            measurementRegistered = false;
        }
    }

    private boolean isSensorReady() {
        return (LocationState.isMatchEnabled() && LocationState.getMatchStatus() != 7);
    }

    private boolean isRoadLocation() {
        // Requires a matched location at most 3000 ms old in UTC time; for example, one 2500 ms
        // old with road class 1 returns true, while one 3500 ms old returns false whatever its
        // road fields.
        if (isSensorReady()
                && (LocationState.getMatchedLocation() != null)
                && (ServiceLocator.getSystem().getUtcTime() - LocationState.getMatchedLocation().getLocationUtcTime() <= 3000)
                && ((LocationState.getMatchedLocation().getRoadClass() == 0)
                || (LocationState.getMatchedLocation().getRoadClass() == 1)
                || (LocationState.getMatchedLocation().getRoadClass() == 2)
                || (LocationState.getMatchedLocation().getLinkType() == 4)
                || (LocationState.getMatchedLocation().getFormWay() == 3)
                || (LocationState.getMatchedLocation().getFormWay() == 6)
                || (LocationState.getMatchedLocation().getFormWay() == 8))) {
            return true;
        }

        return false;
    }

    private boolean isSpecialLink() {
        if (isSensorReady()
                && (LocationState.getMatchedLocation() != null)
                && (ServiceLocator.getSystem().getUtcTime() - LocationState.getMatchedLocation().getLocationUtcTime() <= 3000)
                && (LocationState.getMatchedLocation().getLinkType() == 2)) {
            return true;
        }

        return false;
    }

    private double[] loadModelParams() {
        // Defaults used when the stored setting is empty, too short or unparsable.
        double[] params = new double[4];
        params[0] = 27.69;
        params[1] = 7.93;
        params[2] = 27.48;
        params[3] = 7.97;
        try {
            String modelParams = SettingsStore.getString("iod_model_settings", "");
            if (!n.a(modelParams)) {
                String[] paramList = modelParams.split(",");
                // Fewer than four comma-separated entries keep all defaults; entries past the
                // fourth are ignored.
                if (paramList.length >= 4) {
                    // Assignments happen one by one, so if a later entry fails to parse, the
                    // earlier ones stay overwritten while the rest keep their defaults, and the
                    // exception is only logged.
                    params[0] = Double.parseDouble(paramList[0]);
                    params[1] = Double.parseDouble(paramList[1]);
                    params[2] = Double.parseDouble(paramList[2]);
                    params[3] = Double.parseDouble(paramList[3]);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return params;
    }

    private boolean canDiscern() {
        // Checks run in order and the first failure reports its stat and returns; the connectivity
        // and locate-enabled failures report the same code.
        if (!ServiceLocator.getProviders().getGnssProvider().isEnabled()) {
            StatsReporter.report(100832);
            return false;
        }

        if (!ServiceLocator.getProviders().getConnectivity().isConnected()) {
            StatsReporter.report(100830);
            return false;
        }

        if (!LocationState.isLocateEnabled()) {
            StatsReporter.report(100830);
            return false;
        }

        return true;
    }

    private void registerNetworkListener() {
        if (!networkRegistered && modelContext != null) {
            networkListener.a(3000);
            networkListener.b(false);
            ServiceLocator.getNetworkLocator().addListener(networkListener, false, modelContext);
            networkRegistered = true;
        }
    }

    private void unregisterNetworkListener() {
        if (networkRegistered) {
            ServiceLocator.getNetworkLocator().removeListener(networkListener);
            networkRegistered = false;
        }
    }

    // 判断是否满足卫星原始数据场景识别条件
    private boolean isMeasurementWindowValid(long utc, AmapLocation location) {
        // When disabled, returns false without registering the listener or clearing the stored
        // scene.
        if(!enabled) {
            return false;
        }

        // 注册卫星原始数据的回调
        registerMeasurementListener();

        // This uses the same freshness rule as the satellite window and is measured from
        // lastMeasurementTime. When it fails, the stored scene is reset to -1.
        if (utc - lastMeasurementTime <= intervalMs + 3000) {
            return true;
        }

        // Clears the cached scene so a stale engine result is not copied onto the location by
        // setIod.
        iodScene = -1;
        iodConfidence = -1;
        return false;
    }

    // 停止网络定位、卫星信号和卫星原始数据的识别
    public void stopListeners() {
        unregisterNetworkListener();
        unregisterSatelliteListener();
        unregisterMeasurementListener();
    }

    @Override
    public void attach(ThreadLooper modelContext) {
        this.modelContext = modelContext;

        // On platform type 8 the model archive is extracted from the working directory before the
        // assets are copied.
        if (DeviceInfo.getPlatformType() == 8) {
            String releaseModelZip = System.getProperty("user.dir") + File.separator + CloudSdkUtils.a("iod_model_name", "iod_model.zip");
            com.amap.location.support.util.b_2.a(new File(releaseModelZip).getAbsolutePath(), ".", true);
        }

        String modelDir = com.amap.location.support.util.b_2.b() + "/gnss/model/RF";
        boolean releaseAssets = ServiceLocator.getSystem().copyAssets("model/RF", modelDir);
        if (DeviceInfo.getPlatformType() == 8) {
            Logger.d("IodDiscern", "init release model success: " + releaseAssets);
        }

        // The info string stored on update is what loadModelParams later parses as four
        // comma-separated numbers.
        new ModelLoader(modelContext, "gnss_cn0_model", "https://model-service.example/model/get") {
            @Override
            public void onModelReady(boolean updated, long version, String info) {
                if (updated) {
                    SettingsStore.putString("iod_model_settings", info);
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

        // The engine is initialized only when the asset copy succeeded, using the parameters read
        // from settings.
        if (releaseAssets) {
            int rcode = ServiceLocator.getIodEngine().init(modelDir, loadModelParams());
            if (rcode == 1) {
                modelLoaded = true;
            } else {
                Logger.e("IodDiscern", "init : " + rcode);
            }

            if (DeviceInfo.getPlatformType() == 8) {
                Logger.d("IodDiscern", "init iod success: " + rcode);
            }
        } else {
            Logger.e("IodDiscern", "assets is: " + releaseAssets);
        }
    }

    @Override
    public void stop() {
        start();
    }

    @Override
    public void onLocationFiltered(AmapLocation amapLocation) {

    }

    @Override
    public void onLocationFixed(AmapLocation location) {
        if (!modelLoaded) {
            return;
        }

        // 判断是否是一个有效的定位结果
        if (!AmapLocation.isLocationCorrect(location)) {
            return;
        }

        // Stored before classification so the measurement callback can use it as the reference
        // position; onLocationChecked records it only if it is a network fix.
        lastLocation = location;
        onLocationChecked(lastLocation, true);

        long currentTime = ServiceLocator.getSystem().getElapsedTime();
        String provider = location.getProvider();
        if ("gps".equals(provider)) {
            // Only fixes whose provider is "gps" are fed to the engine.
            ServiceLocator.getIodEngine().onGpsLocation(location.getLocationUtcTime(), ServiceLocator.getSystem().getElapsedTime(),
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.getSpeed(), location.getBearing(), location.getAccuracy());
        }

        int sceneId;
        int sceneConf;
        // A strong GPS fix, for example accuracy 8 and speed 3.0, gives scene 2 with confidence
        // 100, saves it and stops every listener; the last condition always passes when strictMode
        // is false.
        if ("gps".equals(provider) && (location.getAccuracy()) <= 10 && (location.getSpeed() >= 2.8)
                && (!h.b() || location.getSubType() != 770 || !strictMode)) {
            sceneId = 2;
            sceneConf = 100;
            setIodResult(currentTime, sceneId, sceneConf, true);
            stopListeners();
        } else if (isSatelliteWindowValid(currentTime, location)) {
            sceneId = iodScene;
            sceneConf = iodConfidence;

            // Only scenes 0 and 1 are refined from a fresh network fix; parkInfo on the location
            // wins, then retype "3" with resubtype "2" gives 3/90 and with resubtype "4" gives
            // 4/90.
            if ((sceneId == 1 || sceneId == 0) && isNetworkFixRecent(currentTime)) {
                String retype = lastNetworkLocation.getRetype();
                String resubtype = lastNetworkLocation.getResubtype();
                if (location.has("parkInfo")) {
                    sceneId = 5;
                    sceneConf = 70;
                } else if ("3".equals(retype) && "2".equals(resubtype)) {
                    sceneId = 3;
                    sceneConf = 90;
                } else if ("3".equals(retype) && "4".equals(resubtype)) {
                    sceneId = 4;
                    sceneConf = 90;
                }
            }
        } else if (!"gps".equals(provider)) {
            // Reached only for non-gps providers with a stale satellite window; each fallback
            // below saves its result to the engine, unlike listener results.
            if (isMeasurementWindowValid(currentTime, location)) {
                sceneId = iodScene;
                sceneConf = iodConfidence;
            } else if (isSpecialLink()) {
                sceneId = 1;
                sceneConf = 101;
                setIodResult(currentTime, sceneId, sceneConf, true);
            } else if (isRoadLocation()) {
                sceneId = 2;
                sceneConf = 102;
                setIodResult(currentTime, sceneId, sceneConf, true);
            } else if (!isSensorReady() || !LocationGuarder.getInstance().isStable()) {
                sceneId = 1;
                sceneConf = 50;
                setIodResult(currentTime, sceneId, sceneConf, true);
            } else {
                sceneId = 2;
                sceneConf = 103;
                setIodResult(currentTime, sceneId, sceneConf, true);
            }

            // Unlike the satellite branch, every scene id except 2 can be refined here, including
            // -1 from the engine.
            if (sceneId != 2 && isNetworkFixRecent(currentTime)) {
                String retype = lastNetworkLocation.getRetype();
                String resubtype = lastNetworkLocation.getResubtype();
                if (location.has("parkInfo")) {
                    sceneId = 5;
                    sceneConf = 70;
                } else if ("3".equals(retype) && "2".equals(resubtype)) {
                    sceneId = 3;
                    sceneConf = 90;
                } else if ("3".equals(retype) && "4".equals(resubtype)) {
                    sceneId = 4;
                    sceneConf = 90;
                }
            }
        } else {
            // A gps fix that is neither strong nor backed by a fresh satellite result gets no
            // scene, and the measurement path is not tried.
            sceneId = -1;
            sceneConf = -1;
        }

        // Scene 1 becomes 0 with confidence 105 off-road or when forced, and 2 with confidence 105
        // on a qualifying road, but only when the scene key is enabled, the guarder is stable and
        // the link is not special.
        if (sceneId == 1 && LocationState.isSceneEnabled(sceneKey) && LocationGuarder.getInstance().isStable()
                && !isSpecialLink()) {
            if (!isRoadLocation() || forced) {
                sceneId = 0;
                sceneConf = 105;
                setIodResult(currentTime, sceneId, sceneConf, true);
            } else {
                sceneId = 2;
                sceneConf = 105;
                setIodResult(currentTime, sceneId, sceneConf, true);
            }
        }

        // Scene 0 is published here as -1; setIod uses the stored iodScene, so network refinements
        // appear only in these attributes: stored 1/80 refined to 3/90 gives scence 3, confidence
        // 90, iod 1, iodConfidence 80.
        location.putOptAttr("scence", sceneId == 0 ? -1 : sceneId);
        location.putOptAttr("confidence", sceneId == 0 ? -1 : sceneConf);
        location.setIod(sceneId == -1 ? -1 : iodScene);
        location.setIodConfidence(sceneId == -1 ? -1 : iodConfidence);
        LocationState.record("cmdappiod", iodScene, iodConfidence, null);

        if (!(location instanceof AmapLocationNetwork)) {
            // Non-network fixes inherit semantics and parking data from a network fix at most 3000
            // ms old.
            if (lastNetworkLocation != null && ((currentTime - lastNetworkTime) <= 3000)) {
                location.setSemantics(lastNetworkLocation.getSemantics());
                byte[] parkData = (byte[]) lastNetworkLocation.getOptAttr("parkInfo");
                if(parkData != null) {
                    location.putOptAttr("parkInfo", parkData);
                }
            }
        }

        if (sceneId != -1) {
            // Published as "scene,confidence", for example "2,100".
            NetworkLocatorParam.getInstance().put("iod", iodScene + "," + iodConfidence);
        }
    }

    // 判断是否满足卫星信号识别条件
    private boolean isSatelliteWindowValid(long currentTime, AmapLocation location) {
       // 注册卫星信号的回调
        registerSatelliteListener();

        if (currentTime - lastSatelliteTime <= intervalMs + 3000) {
            return true;
        }

        iodScene = -1;
        iodConfidence = -1;
        return false;
    }

    // 判断最近是否有网络定位结果，没有且满足条件时注册网络定位回调
    private boolean isNetworkFixRecent(long currentTime) {
        // Both conditions are needed: a network fix must exist and be at most 3000 ms old;
        // otherwise the listener is registered only when canDiscern allows it.
        if ((currentTime - lastNetworkTime <= 3000) && (lastNetworkLocation != null)) {
            return true;
        }

        if(canDiscern()) {
            registerNetworkListener();
        }

        return false;
    }

    @Override
    public void start() {
        // lastSatelliteTime and lastMeasurementTime are reset to 0, which makes each window fail
        // until a new run of its own happens, apart from right after boot when elapsed time is
        // still small.
        stopListeners();
        iodScene = -1;
        iodConfidence = -1;
        lastSatelliteTime = 0;
        lastMeasurementTime = 0;
    }

    @Override
    public void onLocationChecked(AmapLocation amapLocation, boolean passive) {
        if (!modelLoaded) {
            return;
        }

        if (amapLocation == null) {
            return;
        }

        // 记录网络定位结果，由定位结果传入时停止网络定位回调
        if (amapLocation instanceof AmapLocationNetwork) {
            lastNetworkLocation = (AmapLocationNetwork) amapLocation;
            lastNetworkTime = ServiceLocator.getSystem().getElapsedTime();

            if (passive) {
                unregisterNetworkListener();
            }
        }
    }

    @Override
    public void setForeground(boolean forced) {
        this.forced = forced;
    }

    /**
     * Listener results pass save=false and are only cached; results chosen by onLocationFixed pass
     * true and are also saved to the engine.
     */
    private void setIodResult(long currentTime, int scene, int scenceConfidence, boolean save) {
        iodScene = scene;
        iodConfidence = scenceConfidence;

        if (save) {
            ServiceLocator.getIodEngine().saveResult(currentTime, iodScene, iodConfidence);
        }
    }
}
