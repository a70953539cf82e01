/*
 * Delivers sensor data to one SensorListener on its looper. It rebuilds the 64-bit sensor mask
 * from arg1 and arg2 and filters each event by what the listener currently asks for.
 */
package app.location.core.impl.sensor;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.location.core.base.provider.sensorhub.SensorListener;

import com.amap.location.support.util.LongCodec;

import org.json.JSONObject;

public class SensorDataHandler extends ListenerEntry<SensorListener> {
    public SensorDataHandler(SensorListener target, ThreadLooper looper) {
        super(target, looper);
    }

    @Override
    public void onEvent(int msgType, int arg1, int arg2, Object data) {
        if (msgType == 1) {
            long mask = LongCodec.join(arg1, arg2);
            JSONObject jsonData = null;
            if (data != null) jsonData = (JSONObject) data;
            // Data is delivered only if every bit of the event mask is in the listener's mask,
            // which is read at delivery time. With a listener mask of 0b0110, an event 0b0010
            // passes and 0b0011 is dropped; an event mask of 0 always passes.
            if ((getTarget().getCurrentMask() & mask) == mask) {
                getTarget().onSensorData(mask, jsonData);
            }
        }
    }
}
