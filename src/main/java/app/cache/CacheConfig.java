/*
 * Holds process-wide scan cache limits and the fresh switch as mutable statics that the caches
 * read on each call and load rewrites.
 */
package app.cache;

import org.json.JSONObject;

public class CacheConfig {
    public static int wifiMaxAge = 60000;
    public static int wifiMaxSize = 1000;
    public static int cellMaxAge = 600000;
    public static int cellMaxSize = 100;

    public static boolean freshEnabled = true;

    public static void load(JSONObject obj) {
        if (obj != null) {
            // Any exception is swallowed, and fields assigned before it keep their new values; a
            // missing "fresh" key keeps the current flag.
            try {
                wifiMaxAge = obj.optInt("", wifiMaxAge);
                wifiMaxSize = obj.optInt("", wifiMaxSize);
                cellMaxAge = obj.optInt("", cellMaxAge);
                cellMaxSize = obj.optInt("", cellMaxSize);
                freshEnabled = obj.optBoolean("fresh", freshEnabled);
            } catch (Throwable e) {
            }
        }
    }
}
