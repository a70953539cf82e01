/*
 * Merges the sensor needs of downstream SensorListeners into one mask, subscribes itself to
 * SensorProxy with it, and re-posts each incoming batch to the downstream listeners. Towards
 * SensorProxy it acts as a SensorListener and reports the merged mask through getCurrentMask.
 * Towards its own listeners it acts as a SensorProvider, and their registrations go to
 * ListenerRegistry. Each listener's SensorDataHandler then drops data that listener did not ask
 * for, and capability queries are answered straight from SensorProxy.
 */
package app.location.core.impl.sensor;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.listener.ListenerRegistry;
import app.location.core.base.provider.sensorhub.SensorListener;
import app.location.core.base.provider.sensorhub.SensorProvider;
import app.location.core.impl.proxy.SensorProxy;

import com.amap.location.support.util.LongCodec;

import org.json.JSONObject;

/**
 * 传感器提供者实现 (SensorProvider Implementation)
 */
public class SensorDataProvider extends ListenerRegistry implements SensorProvider, SensorListener {

    /**
     * Bitwise OR of every registered listener's mask, refreshed on each onChanged.
     */
    private long currentMask = 0;
    /**
     * Mask as of the previous onChanged, used to detect a change in demand.
     */
    private long lastMask = 0;

    @Override
    public void onChanged() {
        // 重新计算掩码
        currentMask = computeMask();

        if (currentMask > 0) {
            // 只有当掩码变化或未注册时才重新注册
            boolean needReg = !active || (currentMask != lastMask);
            // Example: listeners wanting 0b01 and 0b10 give 0b11. When the second leaves, the mask
            // drops to 0b01, differs from lastMask, and triggers a fresh register call with the
            // smaller mask.
            if (needReg) {
                active = SensorProxy.getInstance().register(this, ServiceLocator.getThreadLooper());
            }
        } else if (currentMask == 0) {
            // A zero mask always unregisters and clears active, so the next non-zero mask
            // registers again.
            active = false;
            SensorProxy.getInstance().unregister(this);
        }
        lastMask = currentMask;
    }

    public ListenerEntry<SensorListener> createHandler(SensorListener target, ThreadLooper looper) {
        return new SensorDataHandler(target, looper);
    }

    @Override
    public ListenerEntry createHandler(Object target, ThreadLooper looper) {
        return createHandler((SensorListener) target, looper);
    }

    // 交由 ListenerRegistry 的通用注册逻辑处理
    @Override
    public boolean register(SensorListener listener, ThreadLooper looper) {
        // The cast to Object selects ListenerRegistry's generic register. Without it, this call
        // would resolve to this same method and recurse without end.
        return register((Object) listener, looper);
    }

    // 交由 ListenerRegistry 的通用注销逻辑处理
    @Override
    public boolean unregister(SensorListener listener) {
        return unregister((Object) listener);
    }

    // 1. 实现 SensorListener 接口 (聚合模块的接收端)
    @Override
    public void onSensorData(long mask, JSONObject data) {
        // The mask is split into two ints for the message arguments and joined again by
        // SensorDataHandler.
        int[] arr = LongCodec.split(mask);
        // 类型 1: 数据
        // arg1/arg2: 拆分后的 mask
        // data: json
        dispatchExtended(1, arr[0], arr[1], data);
    }

    // 2. 实现 SensorListener 接口 (用于获取当前需求)
    @Override
    public long getCurrentMask() {
        return currentMask;
    }

    private long computeMask() {
        // The result is zero when no listener is registered, which makes onChanged unregister.
        long mask = 0;
        // 遍历所有注册的下游模块，合并它们需要的 mask
        for (SensorListener listener : snapshot()) {
            mask |= listener.getCurrentMask();
        }
        return mask;
    }

    /**
     * Capability queries bypass the registry and ask SensorProxy directly.
     */
    @Override
    public boolean hasAccelerometer() {
        return SensorProxy.getInstance().hasAccelerometer();
    }

    @Override
    public boolean hasGyroscope() {
        return SensorProxy.getInstance().hasGyroscope();
    }

    @Override
    public boolean hasMagnetometer() {
        return SensorProxy.getInstance().hasMagnetometer();
    }

    @Override
    public boolean hasBarometer() {
        return SensorProxy.getInstance().hasBarometer();
    }

    @Override
    public boolean hasProximity() {
        return SensorProxy.getInstance().hasProximity();
    }

    @Override
    public boolean hasLight() {
        return SensorProxy.getInstance().hasLight();
    }

    @Override
    public boolean hasPressure() {
        return SensorProxy.getInstance().hasPressure();
    }

    @Override
    public boolean hasStepCounter() {
        return SensorProxy.getInstance().hasStepCounter();
    }

    @Override
    public boolean hasTemperature() {
        return SensorProxy.getInstance().hasTemperature();
    }

    @Override
    public boolean isLocationDim() {
        return SensorProxy.getInstance().isLocationDim();
    }

    @Override
    public int getSensorCount() {
        return SensorProxy.getInstance().getSensorCount();
    }
}
