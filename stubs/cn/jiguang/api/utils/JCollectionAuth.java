// Stand-in for JCore's JCollectionAuth: keeps the data-collection and wake-up switches.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static void put(Context context, String key, boolean value) {
        context.getApplicationContext().getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }

    /**
     * Only stores the flag in preferences that nothing shown reads, so nothing changes with it;
     * JCore uses it to stop or allow its data collection.
     */
    public static void setAuth(Context context, boolean auth) {
        put(context, "auth", auth);
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        put(context, "auto_wakeup", enable);
    }

    public static void enableAppTerminate(Context context, boolean enable) {
        put(context, "app_terminate", enable);
    }
}
