/*
 * Holds one snapshot taken by a guard check: time, detection type, health cause, satellite level
 * and two bit masks. It can be written out as JSON or as a dash-joined string.
 */
package app.guard;

import org.json.JSONObject;

import app.logging.Logger;

public class GuardState {
    public long time;
    public int type;
    public int gnssError;
    public int satellite;
    public int dev;
    public int auth;

    /**
     * Auth comes before dev here, unlike the order in which the fields are declared.
     */
    public GuardState(long time, int type, int gnssError, int satellite, int auth, int dev) {
        this.time = time;
        this.type = type;
        this.gnssError = gnssError;
        this.satellite = satellite;
        this.auth = auth;
        this.dev = dev;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("time", time);
            result.put("type", type);
            result.put("gnssError", gnssError);
            result.put("satellite", satellite);
            result.put("auth", auth);
            result.put("dev", dev);
        } catch (Exception e) {
            // A failed put is logged, and the object is returned with whatever keys were already
            // added.
            Logger.logError(e);
        }
        return result;
    }

    /**
     * Time is left out; type 200, health 1, level 6, auth 10, dev 7 gives "200-1-6-10-7".
     */
    public String describe() {
        return type + "-" + gnssError + "-" + satellite + "-" + auth + "-" + dev;
    }
}
