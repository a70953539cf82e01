/*
 * Cross-checks GPS fixes against the most recent NMEA GGA sentence when the nmea_gga config
 * enables it. start must run first: it stores the looper later used to register the NMEA listener
 * and subscribes to config updates. onLocation listens to NMEA only while fix accuracy is above
 * 30, then uses GGA fields to set the fix's subtype, satellite count and hodp, and reports it with
 * the raw GGA and RMC text when the two positions are 100 or more apart.
 */
package app.gnss.gpsloss;

import app.ServiceLocator;
import app.config.ConfigListener;
import app.config.ConfigManager;
import app.handler.ThreadLooper;
import app.logging.Logger;
import app.provider.listener.NmeaListener;
import app.stats.StatsReporter;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.d;
import com.amap.location.support.util.h;
import com.amap.location.support.util.n;

import org.json.JSONObject;

public class LocationInsDetector {

    private static volatile LocationInsDetector instance;
    private static Object lock = new Object();
    private NmeaSentenceCache nmeaCache = new NmeaSentenceCache();
    private ThreadLooper looper;
    /**
     * True while the NMEA cache is registered with the provider manager; keeps it from being added
     * or removed twice.
     */
    private boolean active;

    /**
     * Static and false until a config update turns it on, so onLocation does nothing before that.
     */
    private static boolean enabled;

    private LocationInsDetector() {
    }

    public static LocationInsDetector getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationInsDetector();
                }
            }
        }
        return instance;
    }

    private void startListening() {
        if (!active) {
            ServiceLocator.getLocationService().getProviderManager().addListener(nmeaCache, looper);
        }
        active = true;
    }

    public void stopListening() {
        if (active) {
            ServiceLocator.getLocationService().getProviderManager().removeListener(nmeaCache);
        }
        active = false;
    }

    public void start(ThreadLooper looper) {
        this.looper = looper;

        ConfigManager.getConfigManager().registerListener(new ConfigListener("nmea_gga") {
            @Override
            public void onUpdate() {
                updateConfig(ConfigManager.getConfigManager().getConfig("nmea_gga", new JSONObject()));
            }

            @Override
            public void onFailure() {

            }
        }, this.looper);
    }

    public void onLocation(AmapLocation location) {
        if (!enabled || location == null) {
            return;
        }

        if (!"gps".equals(location.getProvider())) {
            return;
        }

        if (h.b() || h.a()) {
            return;
        }

        // 根据本地定位精度，动态调整NMEA连接状态
        if (location.getAccuracy() > 30) {
            startListening();
        } else {
            stopListening();
        }

        // With accuracy of 30 or better listening has just stopped, so nothing more is done.
        if (!active) {
            return;
        }

        try {
            String[] gga = nmeaCache.getParsedGga(location.getLocationUtcTime());
            // Fields up to index 8 are needed; without a recent sentence or with fewer fields the
            // fix gets subtype 771.
            if (gga == null || gga.length < 9) {
                location.setSubType(771);
                return;
            }

            // Each field is parsed in its own try, so one malformed field only skips that field.
            // Field 6 is GGA fix quality: 6 (estimated) sets 770, 0 (no fix) sets 769, other
            // values leave the subtype.
            try {
                int ggaSysMode = Integer.parseInt(gga[6]);
                if (ggaSysMode == 6) {
                    location.setSubType(770);
                } else if (ggaSysMode == 0) {
                    location.setSubType(769);
                }
            } catch (Exception ignored) {
            }

            try {
                int ggaSatCount = Integer.parseInt(gga[7]);
                // The GGA satellite count is used only when the fix carries none.
                if (location.getOptAttrInt("satelliteCount", 0) <= 0) {
                    location.putOptAttr("satelliteCount", ggaSatCount);
                }
            } catch (Exception ignored) {
            }

            try {
                double ggaHodp = Double.parseDouble(gga[8]);
                location.putOptAttr("hodp", ggaHodp);
            } catch (Exception ignored) {
            }

            // Fields 2 to 5 are latitude, N/S, longitude and E/W in NMEA degree-minute form,
            // converted to signed degrees before d.b is applied with the fix's position; 100 or
            // more is reported as 100816 with the n.a text of the fix, the GGA and RMC sentences
            // and the value to one decimal, joined by #.
            try {
                double ggaLat = Double.parseDouble(gga[2]);
                String ggaLatMode = gga[3];
                double dggaLat = convertNmea(ggaLat, ggaLatMode);

                double ggaLon = Double.parseDouble(gga[4]);
                String ggaLonMode = gga[5];
                double dggaLon = convertNmea(ggaLon, ggaLonMode);
                double distance = d.b(dggaLat, dggaLon, location.getLatitude(), location.getLongitude());

                //dis >= 100时上报
                if (distance >= 100) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(n.a(location)).append("#")
                            .append(nmeaCache.gga).append("#")
                            .append(nmeaCache.rmc).append("#")
                            .append(String.format("%.1f", distance));

                    StatsReporter.report(100816, sb.toString().getBytes());
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        } catch (Exception e) {
            Logger.logException("LocationInsDetector", e);
        }

    }

    /**
     * Converts ddmm.mmmm to degrees; the cast binds to t before dividing, so 12130.0 gives de =
     * 121, mf = 30, and with W gives -(121 + 30 / 60) = -121.5.
     */
    private double convertNmea(double t, String direct) {
        int de = (int) t / 100;
        double mf = t - de * 100;

        if ("S".equals(direct) || "W".equals(direct)) {
            return -(de + mf / 60d);
        }
        return de + mf / 60d;
    }

    private void updateConfig(JSONObject json) {
        if (json != null) {
            // A config without enable keeps the previous value.
            enabled = json.optBoolean("enable", enabled);
        }
    }

    private class NmeaSentenceCache implements NmeaListener {

        public String gga = "";
        public String rmc = "";
        private long ggaTime;

        /**
         * Returns null when the n.a check passes on the cached sentence or it was stored more than
         * 1000 from the requested time. String.split drops trailing empty fields, hence the
         * callers' length check; index 0 is the sentence id, so indexes match the GGA layout.
         */
        public String[] getParsedGga(long time) {
            if (n.a(gga) ||
                    Math.abs(time - ggaTime) > 1000) {
                return null;
            }

            return gga.split(",");
        }

        @Override
        public void onNmeaReceived(long time, String nmea) {
            if (n.a(nmea)) {
                return;
            }

            // Substring matching accepts any talker prefix; each new GGA or RMC overwrites the
            // last, and only GGA records a time.
            if (nmea.contains("GGA")) {
                gga = nmea;
                ggaTime = time;
            }

            if (nmea.contains("RMC")) {
                rmc = nmea;
            }
        }
    }
}
