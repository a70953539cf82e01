/*
 * Drives an optional fusion provider, the sensor provider and NetworkLocationProvider under one
 * interval, plus the shared LocationGuarder. updateMode selects sources by mode bits: 4 fusion, 1
 * sensor with guarder, 2 network. Fixes reported through b and sub-location reports through c go
 * straight to the LocationListener and are then posted to the dispatcher, whose looper-side
 * handler passes each fix to every source's onSubLocation and to the guarder. Stop, stationary,
 * background and settings calls fan out to the sources.
 */
package location.original;

import app.ServiceLocator;
import app.config.ConfigManager;
import app.device.DeviceInfo;
import app.guard.GuardState;
import app.guard.LocationGuarder;
import app.guard.StateListener;
import app.handler.MessageCallback;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.provider.listener.LocationListener;
import app.report.ReportListenerRegistry;
import app.settings.ProviderSettings;
import location.original.sensor.SensorLocationProvider;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.location.c_2;
import com.amap.location.support.location.e;
import com.amap.location.type.location.Location;

import org.json.JSONObject;

public class OriginalLocationProvider extends c_2 {
    //call config
    private final LocationListener callback;

    private final LocationProvider sensorProvider;
    private final LocationProvider networkProvider;
    /**
     * Null when the guarder is disabled, the SDK type is 12 or the factory returns none; every use
     * checks for null.
     */
    private LocationProvider fusionProvider;
    private final boolean guarderEnabled;

    //listener
    private MessageCallback eventListener = new MessageCallback() {
        @Override
        public void onMessage(int what, int arg1, int arg2, Object obj) {
            // Message 1 carries a fix from b: every source, including the one that produced it,
            // sees it, then the guarder. Message 2 carries a location from c, cast to Location for
            // the guarder.
            if (what == 1 && obj != null) {
                AmapLocation location = (AmapLocation) obj;
                if (fusionProvider != null) {
                    fusionProvider.onSubLocation(location);
                }
                sensorProvider.onSubLocation(location);
                networkProvider.onSubLocation(location);
                LocationGuarder.getInstance().onLocation(location);
            } else if (what == 2 && obj != null) {
                AmapLocation location = (AmapLocation) obj;
                LocationGuarder.getInstance().onLocationMatch((Location) location);
            }
        }
    };

    //dispatcher
    private final MessageHandler dispatcher;

    //保活变化listener
    private StateListener guarderListener = new StateListener() {
        @Override
        public void onStateChanged(GuardState state) {
            // Guarder state is forwarded as JSON under location_guarder only when there is a state
            // and a report listener is registered.
            if (state != null && ReportListenerRegistry.getListener() != null) {
                JSONObject info = state.toJson();
                ReportListenerRegistry.getListener().onStatusChanged("location_guarder", state.type,
                        state.gnssError, info);
            }
        }
    };
    /**
     * Interval in force for all sources; starting at 1000 means a first updateMode with 1000 stops
     * nothing.
     */
    private long interval = 1000;

    public OriginalLocationProvider(boolean guarderEnabled, LocationListener localCallback, JSONObject message, ThreadLooper looper) {
        super(5000L, looper);
        this.guarderEnabled = guarderEnabled;
        this.callback = localCallback;
        //internal handler
        dispatcher = ServiceLocator.getHandlerFactory().createHandler(looper, eventListener);
        //创建相关provider
        if (guarderEnabled && DeviceInfo.getSdkType() != 12) {
            fusionProvider = com.amap.location.fusion.original.specific.c_2.a(looper);
            if (fusionProvider != null) {
                fusionProvider.a(new e(500, this));
            }
        }
        // The dispatcher exists before any source is built. Each source is linked back to this
        // object through an e wrapper: 500 for fusion, 300 for sensor, 100 for network.
        sensorProvider = new SensorLocationProvider(guarderEnabled, looper);
        sensorProvider.a(new e(300, this));
        networkProvider = new NetworkLocationProvider(guarderEnabled, message, looper);
        networkProvider.a(new e(100, this));
    }

    /**
     * Calls h on every source, stops the guarder, then calls the base class's c(); synchronized
     * with updateMode so the two cannot interleave.
     */
    public synchronized void stopLocating() {
        Logger.logWithoutExtra("oriloc", "stop");
        //网络关闭
        networkProvider.h();
        //本地关闭
        sensorProvider.h();
        //融合定位关闭
        if (fusionProvider != null) {
            fusionProvider.h();
        }
        //保活关闭
        LocationGuarder.getInstance().stop();
        c();
    }

    public void pauseFusion() {
        if (fusionProvider != null) {
            fusionProvider.onReset();
        }
    }

    /**
     * Intervals below 1000 are raised, e.g. 500 becomes 1000. A changed interval runs stopLocating
     * first; then each source with its bit set gets the interval and f, otherwise h. Mode 7 runs
     * all three; mode 2 keeps only network and stops the guarder.
     */
    public synchronized void updateMode(int mode, long interval) {
        interval = Math.max(1000, interval);
        Logger.logWithoutExtra("oriloc", "start:" + mode
                + ",s:" + (fusionProvider != null && fusionProvider.isRunning())
                + ",g:" + sensorProvider.isRunning()
                + ",n:" + networkProvider.isRunning() + ",i:" + interval);
        //interval changed
        if (this.interval != interval) {
            //stop
            Logger.logWithoutExtra("oriloc", "stop as interval changed:" + interval + " last:" + this.interval);
            stopLocating();
        }
        this.interval = interval;
        //fusion
        if (fusionProvider != null) {
            if ((mode & 4) == 4) {
                fusionProvider.setInterval(interval);
                fusionProvider.f();
            } else {
                fusionProvider.h();
            }
        }
        //gnss
        if ((mode & 1) == 1) {
            sensorProvider.setInterval(interval);
            sensorProvider.f();
            // The guarder needs both the constructor flag and the enablelocguarder config, default
            // true; it stops whenever the sensor bit is clear, even if other sources stay on.
            boolean guardEnabled = guarderEnabled &&
                    ConfigManager.getConfigManager().getBoolean("enablelocguarder", true);
            if (guardEnabled) {
                LocationGuarder.getInstance().start(guarderListener);
            }
        } else {
            sensorProvider.h();
            LocationGuarder.getInstance().stop();
        }

        //network
        if ((mode & 2) == 2) {
            networkProvider.setInterval(interval);
            networkProvider.f();
        } else {
            networkProvider.h();
        }
    }

    /**
     * The listener is called on the reporting thread before other sources learn of the fix through
     * the dispatcher.
     */
    @Override
    public void b(AmapLocation location) {
        if (callback != null) {
            callback.onLocationChanged(location);
        }
        dispatcher.sendMessageWithData(1, location);
    }

    @Override
    public void c(AmapLocation location) {
        if (callback != null) {
            callback.onSubLocationReport(location);
        }
        dispatcher.sendMessageWithData(2, location);
    }

    /**
     * Only the network provider reacts to the base-class timeout, through onTimeout.
     */
    @Override
    public void b() {
        Logger.info("oriloc", "no loc timeout");
        networkProvider.onTimeout();
    }

    public void setBackground(boolean background) {
        networkProvider.setBackground(background);
    }


    public void setStationary(boolean stationary) {
        sensorProvider.setStationary(stationary);
        networkProvider.setStationary(stationary);
    }

    /**
     * 修改sensor provider的配置
     */
    public void setProviderSettings(ProviderSettings settings) {
        // Settings reach the sensor source only when it is a SensorLocationProvider.
        if (sensorProvider instanceof SensorLocationProvider) {
            ((SensorLocationProvider) sensorProvider).attach(settings);
        }
    }
}
