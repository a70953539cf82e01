// Stand-in for JShare's JShareInterface: with no WeChat client here every share answers onError on the main looper.
package cn.jiguang.share.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;

public class JShareInterface {
    private static PlatformConfig config;

    public static void init(Context context, PlatformConfig platformConfig) {
        config = platformConfig;
    }

    public static void share(String name, ShareParams params, PlatActionListener listener) {
        Platform platform = Wechat.Name.equals(name) ? new Wechat() : WechatMoments.Name.equals(name) ? new WechatMoments() : new Platform(name);
        Throwable error = new Throwable(config == null || config.wechatAppId == null ? "JShare not initialised" : "WeChat not installed");
        // params is never read, so nothing reaches WeChat, unlike JShare, which hands the share to
        // the platform's client.
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(platform, 9, -1, error));
    }
}
