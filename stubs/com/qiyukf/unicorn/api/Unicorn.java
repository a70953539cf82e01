// Stand-in for NetEase Qiyu's Unicorn: there is no chat service here, so opening a chat only records the session.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

public class Unicorn {
    private static String appKey;
    private static boolean init;
    private static ConsultSource session;

    public static boolean config(Context context, String key, YSFOptions options, UnicornImageLoader imageLoader) {
        appKey = key;
        return key != null && !key.isEmpty();
    }

    public static void initSdk() {
        init = appKey != null;
    }

    public static boolean isInit() {
        return init;
    }

    public static void logout() {
        session = null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        if (!init) {
            Log.w("Unicorn", "openServiceActivity before initSdk");
            return;
        }
        session = source;
        ProductDetail card = source.productDetail;
        Log.i("Unicorn", "no chat service here: " + title + " from " + source.sourceTitle + (card == null ? "" : ", product card " + card.title + " " + card.url));
    }
}
