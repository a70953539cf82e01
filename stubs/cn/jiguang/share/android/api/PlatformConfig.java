// Stand-in for JShare's PlatformConfig: the platform keys handed to JShareInterface.init.
package cn.jiguang.share.android.api;

public class PlatformConfig {
    String wechatAppId;

    public PlatformConfig setWechat(String appId, String appSecret) {
        wechatAppId = appId;
        return this;
    }
}
