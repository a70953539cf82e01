// Stand-in for orhanobut Logger (com.orhanobut.logger): debug and pretty-printed JSON logs through the added adapters.
package com.orhanobut.logger;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Logger {
    private static final String TAG = "PRETTY_LOGGER";
    private static final List<LogAdapter> adapters = new ArrayList<>();

    public static void addLogAdapter(LogAdapter adapter) { adapters.add(adapter); }

    /**
     * Primitive arrays fall to String.valueOf here and print as a type and hash, unlike Logger,
     * which prints their elements.
     */
    public static void d(Object object) {
        log(Log.DEBUG, object instanceof Object[] ? Arrays.deepToString((Object[]) object) : String.valueOf(object));
    }

    public static void json(String json) {
        try {
            String s = json == null ? "" : json.trim();
            log(Log.DEBUG, s.startsWith("[") ? new JSONArray(s).toString(2) : new JSONObject(s).toString(2));
        } catch (JSONException e) {
            log(Log.ERROR, "Invalid Json");
        }
    }

    private static void log(int priority, String message) {
        for (LogAdapter a : adapters) if (a.isLoggable(priority, TAG)) a.log(priority, TAG, message);
    }
}
