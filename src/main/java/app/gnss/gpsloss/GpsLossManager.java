/*
 * Lazily created singleton that holds one LossStrategy and forwards lifecycle and location events
 * to it. configure reads the "inout" config JSON, stops any current strategy, builds IodDiscern
 * when "iod" is true and IodLocator otherwise, and attaches it to the given looper. The forwarding
 * methods do nothing until configure has run with isactive true.
 */
package app.gnss.gpsloss;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;

import app.platform.core.common.config.ConfigManager;
import app.handler.ThreadLooper;

public class GpsLossManager{

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile GpsLossManager instance;
    private static Object lock = new Object();
    private LossStrategy strategy;

    private GpsLossManager(){
    }

    public static GpsLossManager getInstance(){
        if(instance == null){
            synchronized (lock){
                if(instance == null){
                    instance = new GpsLossManager();
                }
            }
        }
        return instance;
    }

    public void resume(){
        if(strategy != null) {
            strategy.start();
        }
    }

    public void pause(){
        if(strategy != null) {
            strategy.stop();
        }
    }

    public void configure(ThreadLooper looper, boolean isactive){
        // When inactive, any existing strategy is left in place and keeps its current running
        // state.
        if(!isactive) return;
        // The old strategy is stopped before being replaced; configure itself never calls start on
        // the new one.
        pause();
        JSONObject jsonObject = ConfigManager.getInstance().getJson("inout", new JSONObject());
        boolean iodsel = jsonObject.optBoolean("iod", false);
        // Defaults when keys are absent: interval 2000, rgm false, filter_ins true, osd_scene
        // empty.
        int iod_interval = jsonObject.optInt("interval", 2000);
        boolean iod_statechange =  jsonObject.optBoolean("rgm", false);
        boolean filter_ins = jsonObject.optBoolean("filter_ins", true);
        String iod_scene = jsonObject.optString("osd_scene", "");
        if (iodsel){
            strategy = new IodDiscern(iod_interval, iod_statechange, filter_ins, iod_scene);
        } else {
            strategy = new IodLocator(iod_interval, iod_statechange, filter_ins, iod_scene);
        }
        strategy.attach(looper);
    }

    public void onLocationChanged(AmapLocation location){
        if(strategy != null){
            // Every location arriving through this path is forwarded with pass set to true.
            strategy.onLocationChecked(location, true);
        }
    }

    public void onLocationResult(AmapLocation location){
        if(strategy != null){
            strategy.onLocationFiltered(location);
        }
    }

    public void onLocationFixed(AmapLocation location){
        if(strategy != null){
            strategy.onLocationFixed(location);
        }
    }

    public void setForeground(boolean isforeground){
        if(strategy != null){
            strategy.setForeground(isforeground);
        }
    }

    public interface LossStrategy {
        void attach(ThreadLooper looper);
        void onLocationFixed(AmapLocation location);
        void onLocationChecked(AmapLocation location, boolean pass);
        void onLocationFiltered(AmapLocation location);
        void setForeground(boolean isforeground);
        void start();
        void stop();
    }
}
