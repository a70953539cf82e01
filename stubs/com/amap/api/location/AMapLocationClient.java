// Stand-in for AMap's AMapLocationClient: no GPS here; the fix comes from system property "amap.location"="lat,lon,adCode", else errorCode 12.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static boolean privacyShown, privacyContained, privacyAgreed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliver = this::deliver;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) throws Exception {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    /**
     * Posts one fix whatever the option says; AMap's client keeps sending fixes at the option's
     * interval unless onceLocation is set.
     */
    public void startLocation() {
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stopLocation() {
        handler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver() {
        AMapLocation location = new AMapLocation("lbs");
        String[] parts = System.getProperty("amap.location", "").split(",");
        if (!privacyAgreed || !privacyShown || !privacyContained) {
            location.setErrorCode(555570);
            location.setErrorInfo("privacy not agreed");
        } else if (parts.length == 3) {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setAdCode(parts[2].trim());
            location.setTime(System.currentTimeMillis());
        } else {
            location.setErrorCode(12);
            location.setErrorInfo("no location permission or source");
        }
        if (listener != null) listener.onLocationChanged(location);
    }
}
