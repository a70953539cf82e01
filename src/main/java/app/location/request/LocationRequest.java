/*
 * Holds everything needed to send one location request: the fingerprint, a prebuilt body, history,
 * options and a set of flags read by the URL and body builders. Each instance gets a fresh random
 * session id at construction. The builders send that id as "csid", and the callback copies it into
 * the server trace id.
 */
package app.location.request;

import app.device.DeviceInfo;
import app.download.HttpRequest;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.protocal.HistoryLocation;

import java.util.List;
import java.util.UUID;

/**
 * Location API request container
 * Extends HttpRequest
 */
public class LocationRequest extends HttpRequest {

    private AmapFps fps;
    private byte[] locationBody;
    private List<HistoryLocation> history;
    private RequestOptions options;
    private boolean useLocationCache;
    /**
     * Defaults to true, so the builders' serviceV2 argument is on unless turned off.
     */
    private boolean useEncryption = true;
    private boolean sendLanguage;
    private int locationRetryCount;
    private String sessionId;
    private String channel;
    /**
     * ApsLocationRequest parses this into the protocol version and appends it to the URL;
     * PreviewLocationRequest ignores it and sends "5.9".
     */
    private String version = "5.5";
    private boolean cacheEnabled;
    private int timeout;
    private boolean keepAlive;
    private boolean testMode = false;
    /**
     * Passed to the APS filler; the preview builder does not use it.
     */
    private int priority = 0;

    /**
     * The body array and history list are stored as given, not copied, so later changes by the
     * caller show up in the request.
     */
    public LocationRequest(AmapFps fps, byte[] body, List<HistoryLocation> history, RequestOptions options) {
        this.fps = fps;
        this.locationBody = body;
        this.history = history;
        this.options = options;
        this.sessionId = generateUuid();
    }

    /**
     * Returns "unknow" if UUID generation throws, so the session id is never null.
     */
    public static String generateUuid() {
        String s = "unknow";
        try {
            s =UUID.randomUUID().toString();
        } catch (Throwable th) {

        }
        return s;
    }

    // Cache flag
    public void setUseCache(boolean useCache) {
        this.useLocationCache = useCache;
    }

    public void setSendLanguage(boolean sendLanguage) {
        this.sendLanguage = sendLanguage;
    }

    // Encryption flag
    public void setUseEncryption(boolean useEncryption) {
        this.useEncryption = useEncryption;
    }

    // Getters
    public AmapFps getFps() { return fps; }

    public byte[] getBody() {
        return locationBody;
    }

    public List<HistoryLocation> getHistory() { return history; }

    public RequestOptions getOptions() { return options; }

    public boolean isUseCache() { return useLocationCache; }

    /**
     * True when either this request asked for it or DeviceInfo forces the language, so a forced
     * setting cannot be switched off per request.
     */
    public boolean isSendLanguage() { return sendLanguage || DeviceInfo.isLanguageForced(); }

    public boolean isUseEncryption() { return useEncryption; }

    public int getRetryCount() { return locationRetryCount; }

    public String getSessionId() { return sessionId; }

    public String getChannel() {
        return channel;
    }

    public void setRetryCount(int retryCount) {
        this.locationRetryCount = retryCount;
    }

    /**
     * This is separate from useLocationCache, and isUseCache() is what the body builders read.
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getVersion() {
        return version;
    }

    public int getPriority() {
        return priority;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
