// Stand-in for JPush's JPushInterface: registers once (id kept in the SDK's prefs) and hands the id to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static boolean debugMode;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE);
    }

    /**
     * Only stored in this stub; JPush uses it to turn on debug logs.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences sp = prefs(app);
        String id = sp.getString("registration_id", null);
        if (id == null) {
            // The id is made here at random, not issued by the JPush server as in the real SDK.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            sp.edit().putString("registration_id", id).apply();
        }
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("type", "register").putExtra("registration_id", id));
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean("smart_push", enable).apply();
    }

    public static void setLbsEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean("lbs", enable).apply();
    }

    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK) {
        Set<String> opened = new HashSet<>(prefs(context).getStringSet("opened", new HashSet<>()));
        opened.add(msgId + ":" + whichPushSDK);
        prefs(context).edit().putStringSet("opened", opened).apply();
    }
}
