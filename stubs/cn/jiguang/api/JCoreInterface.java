// Stand-in for JCore's JCoreInterface: keeps the wake switch.
package cn.jiguang.api;

import android.content.Context;

public class JCoreInterface {
    public static void setWakeEnable(Context context, boolean enable) {
        context.getApplicationContext().getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE)
                .edit().putBoolean("wake", enable).apply();
    }
}
