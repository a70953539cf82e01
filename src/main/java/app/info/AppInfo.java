/*
 * Read access to app and device identity values, such as keys, versions, hardware and network
 * type; only appKey, appVersion and imei have setters.
 */
package app.info;

public interface AppInfo {
    String getAppKey();

    void setAppKey(String appKey);

    String getAppVersion();

    void setAppVersion(String appVersion);

    String getImei();

    void setImei(String imei);

    String getSdkVersion();

    String getModel();

    String[] getPermissions();

    String getOsVersion();

    String getPackageName() ;

    String getTid();

    long getBootTime();

    int getNetworkType();

    String getBrand();

    String getManufacturer();

    String getDeviceId();

    String getSerial();


}
