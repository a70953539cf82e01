/*
 * Produces network fixes. The constructor builds a RequestConfig from device info and JSON config
 * and starts a LocationRequestHandler; g opens a request session delivering results to
 * networkListener on the looper, and i cancels it. Each result is dropped if incorrect, filtered
 * while moving or only recorded while stationary, then cached, tagged amapnl and passed to the
 * owner through b. Shake, stationary and background state are pushed into NetworkSettings.
 */
package location.original;

import app.ServiceLocator;
import app.gnss.gpsloss.LocationFilter;
import app.location.gnss.support.NetworkSettings;
import app.location.gnss.support.ProtocolParams;
import app.location.network.LocationRequestHandler;
import app.location.network.RequestConfig;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.state.LocationState;
import app.device.DeviceInfo;
import app.stats.StatsReporter;

import com.amap.location.protocol.aos.RecentLocCache;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.util.n;

import org.json.JSONObject;

public class NetworkLocationProvider extends LocationProvider {

    private LocationRequestHandler requestHandler;
    private RequestConfig requestConfig;

    private ThreadLooper looper;
    private boolean running = false;

    private LocationFilter filter = new LocationFilter();
    /**
     * Filter code of the previous filtered fix, -1 before any; the forced report is sent only when
     * the code changes.
     */
    private int lastFilterCode = -1;

    private boolean stationary = false;
    /**
     * Last special-link state sent to NetworkSettings; starting false means a first fix without
     * the flag changes nothing.
     */
    private boolean lastShakeFlag = false;
    private boolean firstRequest = true;//是否是第一次请求

    private com.amap.location.support.nl.b_2 networkListener = new com.amap.location.support.nl.b_2(1) {
        @Override
        public void a(AmapLocationNetwork loc, AmapFps fps) {
            String filterLogStr = n.a(loc);
            if (loc == null || !loc.isCorrect()) {
                StatsReporter.report(112);
                Logger.info("netloc", "receive wrong net loc:" + filterLogStr);
                return;
            }

            if (!stationary) {
                long lastTime = loc.getLocationUtcTime();
                loc = filter.filter(loc);
                int filterCode = filter.getCode();
                // A returned fix with a different UTC time is a replacement, not the received fix:
                // it is marked last and filterOther and counted as a shake, and the code with both
                // fixes goes out in a forced report only when the code differs from the previous
                // one.
                if (loc != null && loc.getLocationUtcTime() != lastTime) {
                    loc.setLast(true);
                    loc.setFilterOther(true);
                    StatsReporter.report(100231);
                    Logger.info("netloc", "net loc filter shake:" + filterLogStr);
                    if (filterCode != lastFilterCode) {
                        StatsReporter.reportForce(110113, new StringBuffer()
                                .append("code:").append(filterCode)
                                .append("|").append(filterLogStr)
                                .append("|").append(n.a(loc)).toString().getBytes());
                    }
                }
                // Updated after every filtered fix, replaced or not.
                lastFilterCode = filterCode;
                // A fix the filter rejects is dropped here.
                if (loc == null) {
                    return;
                }
            } else {
                //静止记录上一个位置
                filter.record(loc);
            }

            // The amapnl tag lets onSubLocation recognise this provider's own fixes when they come
            // back through the owner.
            RecentLocCache.getInstance().add(loc);
            loc.setSource("amapnl");
            NetworkLocationProvider.this.b(loc);
            updateShakeState(loc);
            reportLocType(loc);
        }

        // Counts the result type: 1 reports 108; 2 and 3 report 100042 or 100048, each with 107; 4
        // reports 100044; any other nothing.
        private void reportLocType(AmapLocationNetwork loc) {
            //网络结果类型
            switch (loc.getLocType()) {
                case 1:
                    StatsReporter.report(108);
                    break;
                case 2:
                    StatsReporter.report(100042);
                    StatsReporter.report(107);
                    break;
                case 3:
                    StatsReporter.report(100048);
                    StatsReporter.report(107);
                    break;
                case 4:
                    StatsReporter.report(100044);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * All config fields are set before the handler is built, because it takes requestConfig when
     * constructed; the handler is registered with ServiceLocator and started here, independent of
     * g.
     */
    public NetworkLocationProvider(boolean guarderEnabled, JSONObject config, ThreadLooper looper) {
        this.looper = looper;

        //请求配置
        requestConfig = new RequestConfig();
        requestConfig.deviceId = DeviceInfo.getDeviceId();
        requestConfig.osVersion = DeviceInfo.getOsVersion();
        // SDK type 0 sends a fixed version string in place of the device's SDK version.
        requestConfig.sdkVersion = DeviceInfo.getSdkType() == 0 ? "AmapSS_v2.0_R131029" : DeviceInfo.getSdkVersion();
        requestConfig.deviceModel = DeviceInfo.getDeviceModel();
        requestConfig.appKey = DeviceInfo.getAppKey();

        //protocol params for sdk types 0, 3, 8
        if (DeviceInfo.getSdkType() == 0 ||
                DeviceInfo.getSdkType() == 3 ||
                DeviceInfo.getSdkType() == 8) {
            requestConfig.protocolParams = ProtocolParams.parseParams(config);
        }

        //extra params
        requestConfig.extraParams = ProtocolParams.defaultExtraParams();

        //networkSettings
        requestConfig.networkSettings = new NetworkSettings(guarderEnabled);
        //offline disabled
        requestConfig.offlineEnabled = false;
        requestConfig.gpsEnabled = true;

        //update
        ProtocolParams.applyConfig(config, requestConfig.protocolConfig, (NetworkSettings) requestConfig.networkSettings);

        //create request handler
        requestHandler = new LocationRequestHandler(requestConfig);
        ServiceLocator.register(requestHandler);
        requestHandler.start();
    }

    /**
     * Calls c(3000) on the listener and b with 10000, or 3000 in low-power mode; re-run on start
     * and on stationary changes.
     */
    private void updateReportRates() {
        networkListener.c(3000);
        if (!LocationState.isLowPowerMode()) {
            networkListener.b(10000);
        } else {
            networkListener.b(3000);
        }
    }

    /**
     * A second call while running does nothing. firstRequest is true only for the first session
     * after construction, unless DeviceInfo.isForceFirstUpdate sets it again.
     */
    @Override
    public void g() {
        if (running) {
            return;
        }

        running = true;
        //set interval
        networkListener.a((int) getInterval());
        networkListener.b(false);
        updateReportRates();
        if (DeviceInfo.isForceFirstUpdate()) {
            firstRequest = true;
        }
        //location
        requestHandler.request(networkListener, firstRequest, looper);
        firstRequest = false;
        Logger.info("netloc", "req net update");
    }

    @Override
    public void init() {

    }

    @Override
    public void onReset() {
    }

    /**
     * Resetting the filter means the next session starts without filter history.
     */
    @Override
    public void i() {
        if (!running) {
            return;
        }
        running = false;
        requestHandler.cancel(networkListener);
        filter.reset();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * On the owner's no-location timeout, g runs again when c() is true.
     */
    @Override
    public void onTimeout() {
        if (c()) {
            g();
        }
    }

    @Override
    public void setBackground(boolean background) {
        ((NetworkSettings) requestConfig.networkSettings).setBackground(background);
    }

    /**
     * A fix from any other source calls i when c() is true; null and this provider's own fixes are
     * ignored.
     */
    @Override
    public void onSubLocation(AmapLocation location) {
        if (location == null || "amapnl".equals(location.getSource())) {
            return;
        }

        if (c()) {
            i();
        }
    }

    /**
     * The flag always switches filtering in the listener, but request settings and report rates
     * change only when DeviceInfo.isStationaryEnabled.
     */
    @Override
    public void setStationary(boolean stationary) {
        this.stationary = stationary;
        if (DeviceInfo.isStationaryEnabled()) {
            ((NetworkSettings) requestConfig.networkSettings).setStationary(stationary);
            updateReportRates();
        }
    }

    /**
     * 更新切换通道的状态
     */
    private void updateShakeState(AmapLocationNetwork loc) {
        if (loc == null) {
            return;
        }
        // The flag is set only for retype -1 with resubtype 3, and setSpecialLink is called only
        // when it differs from the last value sent.
        String retype = loc.getRetype();
        String resubtype = loc.getResubtype();
        boolean shakeFlag = ("-1".equals(retype) && "3".equals(resubtype));
        if (shakeFlag != lastShakeFlag) {
            //update
            ((NetworkSettings) requestConfig.networkSettings).setSpecialLink(shakeFlag);
            lastShakeFlag = shakeFlag;
        }
    }
}
