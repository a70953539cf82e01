/*
 * Supplies network request parameters as strings by passing a fully qualified class name and a
 * method name to k.a. Any exception is swallowed, so each getter returns its fallback instead of
 * failing. Non-null results are converted with String.valueOf. The fallback differs by getter:
 * null, a fixed channel name, or an empty string.
 */
package app.location.gnss.support;

import com.amap.location.support.util.k;

public class NetworkParams {
    public static String getSession() {
        Object s = null;
        try {
            s = k.a("com.amap.bundle.network.request.param.NetworkParam", "getSession");
        } catch (Exception e) {
        }
        // Session and spm return null when nothing is obtained, unlike the other getters.
        return s == null ? null : String.valueOf(s);
    }

    public static String getSpm() {
        Object s = null;
        try {
            s = k.a("com.amap.bundle.network.request.param.NetworkParam", "getSpm");
        } catch (Exception e) {
        }
        return s == null ? null : String.valueOf(s);
    }

    public static String getAosChannel() {
        Object ret = null;
        try {
            ret = k.a("com.autonavi.server.aos.serverkey", "getAosChannel");
        } catch (Exception e) {
        }
        // This getter falls back to a fixed channel string instead of null or an empty string.
        return ret == null ? "amap7a" : String.valueOf(ret);
    }

    public static String getDip() {
        Object dip = null;
        try {
            dip = k.a("com.amap.bundle.network.request.param.NetworkParam", "getDip");
        } catch (Exception e) {
        }
        // This getter and the ones after it map a null result to an empty string.
        return dip == null ? "" : String.valueOf(dip);
    }

    public static String getDiv() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getDiv");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getDibv() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getDibv");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getDic() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getDic");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getMac() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getMac");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getIsn() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getIsn");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getCifa() {
        Object value = null;
        try {
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getCifa");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getTaobaoId() {
        Object value = null;
        try {
            // The method name string must match the target's exact spelling, getTaobaoID, which
            // differs in case from this getter's name.
            value = k.a("com.amap.bundle.network.request.param.NetworkParam", "getTaobaoID");
        } catch (Exception e) {
        }
        return value == null ? "" : String.valueOf(value);
    }

    public static String getAdiu() {
        Object s = null;
        try {
            s = k.a("com.amap.bundle.network.request.param.NetworkParam", "getAdiu");
        } catch (Exception e) {
        }
        return s == null ? "" : String.valueOf(s);
    }
}
