/*
 * Prepares the process-wide services that location work depends on, from a context, a parameter
 * object and a looper. It first clears the active flag and initializes the context holder and the
 * service locator. Next it sets storage paths and logging, then copies identity and credential
 * fields from the parameter into DeviceInfo. It then registers system, network, sensor, storage,
 * Bluetooth and location modules plus several wrappers. The steps run in a fixed order: the
 * locator is initialized before anything is registered with it, and the cache manager is
 * initialized last, after the caching gateway is registered.
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import app.cache.CacheManager;
import app.location.bluetooth.BluetoothModule;
import app.location.wrapper.CachingGateway;
import app.location.wrapper.ForwardingLogger;
import app.location.wrapper.PayloadLogger;
import app.location.wrapper.SdkConfigManager;

import app.base.AndroidLogPrinter;
import app.base.ContextHolder;
import app.base.LooperThread;
import app.base.Options;
import app.base.storage.StorageModule;
import app.base.system.SystemInfo;
import app.base.sensor.SensorModule;
import app.network.NetworkModule;
import app.locator.LocationModule;
import app.core.ServiceLocator;
import app.core.state.LocationState;
import app.core.device.DeviceInfo;

import com.amap.location.sdk.api.AutoNaviLocationParam;

import java.io.File;

public class LocationInitializer {

    public static void initialize(Context context, AutoNaviLocationParam param, Looper looper) {
        LocationState.setActive(false);
        ContextHolder.init(context);
        ServiceLocator.init(context);
        ServiceLocator.debug = false;
        ServiceLocator.register(new AndroidLogPrinter());
        // Shared storage that is missing or not mounted gives no external directory; the internal
        // files directory stands in for it.
        File externalDir = context.getExternalFilesDir(null);
        // The first path is always the internal files directory; the second is the external one,
        // or the internal one again when no external directory exists.
        ServiceLocator.setPaths(context.getFilesDir().getAbsolutePath(), (externalDir != null ? externalDir : context.getFilesDir()).getAbsolutePath());
        DeviceInfo.setVersionName("15.20.00.121");
        DeviceInfo.setPackageName(context.getPackageName());
        DeviceInfo.setChannel("15.20.00.121");
        DeviceInfo.setFlavor("1520");
        DeviceInfo.setRuntimeVersion(SdkConfigManager.getSdkVersion());
        // Platform defaults to 6 and is overwritten with 12 only when the parameter's j flag is
        // set.
        DeviceInfo.setPlatform((byte) 6);
        if (param.j) {
            DeviceInfo.setPlatform((byte) 12);
        }
        // Only the WANXIANG enum value selects that mode; any other value, null included, falls to
        // STANDARD.
        if (param.k== AutoNaviLocationParam.LocationVersionType.WANXIANG) {
            DeviceInfo.setMode("WANXIANG");
        } else {
            DeviceInfo.setMode("STANDARD");
        }
        DeviceInfo.setKey(param.a);
        DeviceInfo.setSecret(param.b);
        DeviceInfo.setAppId(param.c);
        DeviceInfo.setUserId(param.d);
        DeviceInfo.setImei(param.e);
        DeviceInfo.setImsi(param.e);
        ServiceLocator.register(new SystemInfo());
        Options.Builder optionsBuilder=new Options.Builder();
        // The builder gets no settings before use, so the options carry only the builder's
        // defaults.
        DeviceInfo.setOptions(new Options(optionsBuilder));
        ServiceLocator.register(new NetworkModule());
        ServiceLocator.register(new SensorModule());
        ServiceLocator.register(new StorageModule());
        ServiceLocator.register(new BluetoothModule());
        ServiceLocator.register(new LocationModule());
        // Log output passes through ForwardingLogger to the printer supplied in the parameter's f
        // field.
        ServiceLocator.register(new ForwardingLogger(param.f));

        LooperThread looperExecutor = new LooperThread(looper);
        ServiceLocator.register(looperExecutor);
        // The same LooperThread instance is registered as a service and also added as a component,
        // so both lookups reach one object bound to the caller's looper.
        ServiceLocator.getInstance().addComponent(looperExecutor);
        ServiceLocator.register(new PayloadLogger());
        // Network calls reach the parameter's g client through the response-caching gateway.
        ServiceLocator.register(new CachingGateway(param.g));
        CacheManager.getInstance().init();
    }
}
