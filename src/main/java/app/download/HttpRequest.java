/*
 * Holds the URL, headers, body and flags for one HTTP call, plus static helpers that build version
 * and location tags for headers.
 */
package app.download;

import com.amap.location.support.util.n;

import app.device.DeviceInfo;
import app.encoding.BytesEncoder;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public String url;
    public int retryCount;
    public int timeoutMs;
    public Map<String, String> headers;
    public byte[] body;
    public boolean useCache;

    public static String getUserAgent() {
        return DeviceInfo.getProductVersion() + "*" + DeviceInfo.getSdkVersion();
    }

    public static String getLibraryTag() {
        return "lc_" + (int) DeviceInfo.getLocationCode();
    }

    public HttpRequest() {
        headers = new HashMap<>();
        useCache = true;
    }

    /**
     * A header whose key or value fails the n.a check is skipped silently; an accepted key
     * replaces any earlier value.
     */
    public void addHeader(String key, String value) {
        if (!n.a(key) && !n.a(value)) {
            headers.put(key, value);
        }
    }

    public void addCryptoHeaders() {
        // Unlike addHeader, these two puts bypass the n.a check.
        headers.put("aps_c_src", BytesEncoder.encode(getLibraryTag().getBytes(), 2));
        headers.put("aps_c_key", BytesEncoder.encode(getUserAgent().getBytes(), 2));
    }
}
