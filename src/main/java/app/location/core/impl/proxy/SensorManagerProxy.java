package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.MessageHandler;
import app.location.core.base.provider.sensor.SensorEventListener;
import app.location.core.base.provider.sensor.SensorManager2;

import com.amap.location.support.bean.sensor.AmapSensor;

public class SensorManagerProxy extends ServiceProxy<SensorManager2> implements SensorManager2 {
    private static final SensorManagerProxy instance = new SensorManagerProxy();

    private SensorManagerProxy() {
    }

    public static SensorManagerProxy getInstance() {
        return instance;
    }

    @Override
    public SensorManager2 createTarget() {
        return resolveProvider();
    }

    public SensorManager2 resolveProvider() {
        return ServiceLocator.getProviders().getSensorManager();
    }

    @Override
    public AmapSensor getSensor(int sensorType) {
        return getTarget().getSensor(sensorType);
    }

    @Override
    public float getRotationAngle(float[] first, float[] second) {
        return getTarget().getRotationAngle(first, second);
    }

    @Override
    public boolean register(SensorEventListener listener, int sensorType, int sensorDelay, int maxReportLatency, MessageHandler msgHandler) {
        // This registration takes a MessageHandler plus sensor type, delay and latency values, all
        // handed over unchanged for the target to interpret.
        return getTarget().register(listener, sensorType, sensorDelay, maxReportLatency, msgHandler);
    }

    @Override
    public void setDelay(SensorEventListener listener, int delay) {
        getTarget().setDelay(listener, delay);
    }

    @Override
    public void unregister(SensorEventListener listener) {
        // unregister and setDelay return nothing, so whether the target acted is not visible to
        // the caller here.
        getTarget().unregister(listener);
    }
}
