package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.location.core.base.provider.sensorhub.SensorListener;
import app.location.core.base.provider.sensorhub.SensorProvider;

public class SensorProxy extends ServiceProxy<SensorProvider> implements SensorProvider {
    /**
     * Created during class initialisation, so getInstance always returns this same object.
     */
    private static final SensorProxy instance = new SensorProxy();

    public static SensorProxy getInstance() {
        return instance;
    }

    @Override
    public SensorProvider createTarget() {
        // Looked up on first use rather than at class load, so ServiceLocator's providers must be
        // set up before the first forwarded call; a null result is retried next time.
        return resolveProvider();
    }

    public SensorProvider resolveProvider() {
        return ServiceLocator.getProviders().getSensorProvider();
    }

    @Override
    public boolean hasAccelerometer() {
        return getTarget().hasAccelerometer();
    }

    @Override
    public boolean hasBarometer() {
        return getTarget().hasBarometer();
    }

    @Override
    public boolean hasGyroscope() {
        return getTarget().hasGyroscope();
    }

    @Override
    public boolean hasLight() {
        return getTarget().hasLight();
    }

    @Override
    public boolean hasMagnetometer() {
        return getTarget().hasMagnetometer();
    }

    @Override
    public boolean hasPressure() {
        return getTarget().hasPressure();
    }

    @Override
    public boolean hasProximity() {
        return getTarget().hasProximity();
    }

    @Override
    public boolean hasStepCounter() {
        return getTarget().hasStepCounter();
    }

    @Override
    public boolean hasTemperature() {
        return getTarget().hasTemperature();
    }

    @Override
    public boolean isLocationDim() {
        return getTarget().isLocationDim();
    }

    @Override
    public int getSensorCount() {
        return getTarget().getSensorCount();
    }

    @Override
    public boolean register(SensorListener listener, ThreadLooper looper) {
        // The boolean result becomes SensorDataProvider's active flag.
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(SensorListener listener) {
        return getTarget().unregister(listener);
    }
}
