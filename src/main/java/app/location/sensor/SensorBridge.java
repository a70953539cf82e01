/*
 * Forwards each SensorManager2 call unchanged to the SensorManagerProxy singleton and returns its
 * result; the class keeps no state of its own, so sensor lookup, angle computation, listener
 * bookkeeping, sampling rates and the use of the given MessageHandler are all handled by the
 * proxy.
 */
package app.location.sensor;

import app.location.core.common.api.sensor.SensorListener;
import app.location.core.common.api.sensor.SensorManager2;
import app.handler.MessageHandler;
import app.location.core.impl.proxy.SensorManagerProxy;

import com.amap.location.support.bean.sensor.AmapSensor;

public class SensorBridge implements SensorManager2 {
    @Override
    public AmapSensor getSensor(int sensorType) {
        return SensorManagerProxy.getInstance().getSensor(sensorType);
    }

    @Override
    public float getAngle(float[] first, float[] second) {
        return SensorManagerProxy.getInstance().getAngle(first, second);
    }

    @Override
    public boolean registerListener(SensorListener sensorListener, int sensorType, int samplingRate, int reportLatency, MessageHandler messageHandler) {
        return SensorManagerProxy.getInstance().registerListener(sensorListener, sensorType, samplingRate, reportLatency, messageHandler);
    }

    @Override
    public void setSamplingRate(SensorListener sensorListener, int samplingRate) {
        SensorManagerProxy.getInstance().setSamplingRate(sensorListener, samplingRate);
    }

    @Override
    public void unregisterListener(SensorListener sensorListener) {
        SensorManagerProxy.getInstance().unregisterListener(sensorListener);
    }
}
