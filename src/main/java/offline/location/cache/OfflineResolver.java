/*
 * Turns cached cell and Wi-Fi keys into a position by querying the offline engine, preferring the
 * Wi-Fi answer over the cell answer. When a cell position is found, it goes into the Wi-Fi query
 * as a longitude,latitude hint along with the cell's accuracy. Both answers are stored back on the
 * CellFix and WifiScan so later logging can print them, and stats counters track how far each
 * lookup got.
 */
package offline.location.cache;

import location.engine.core.app.ServiceLocator;
import app.logging.Logger;
import location.engine.core.app.stats.StatsReporter;

import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.util.n;

class OfflineResolver {
    static AmapLocationNetwork resolve(CellFix cell, WifiScan wifi, int motionType) {
        AmapLocationNetwork result = null;
        AmapLocationNetwork cellLoc = resolveCell(cell);
        AmapLocationNetwork wifiLoc = resolveWifi(cellLoc, wifi, motionType, cell.accuracy);
        cell.network = cellLoc;
        wifi.network = wifiLoc;
        if (wifiLoc != null) {
            result = wifiLoc;
        } else if (cellLoc != null) {
            result = cellLoc;
        }

        if (!n.a(cell.cellKey)) {
            StatsReporter.count(100501);
            // The cell counters nest, so each counts a subset of the one before: valid cells, then
            // valid cells with a resolved position.
            if (cell.valid) {
                StatsReporter.count(100503);
                if (cell.network != null) {
                    StatsReporter.count(100505);
                }
            }
        }

        if (wifi.wifiCount > 0) {
            StatsReporter.count(100502);
            if (wifi.cellCount > 0) {
                // Example: a cellCount of 2 with a motionType of 3 is counted under 100514 instead
                // of 100504.
                if (wifi.cellCount >= motionType) {
                    StatsReporter.count(100504);
                } else {
                    StatsReporter.count(100514);
                }

                if (wifi.network != null) {
                    StatsReporter.count(100506);
                }
            }
        }

        if (result != null) {
            // Retype is set on whichever result is returned, from Wi-Fi or from the cell.
            result.setRetype("1");
        }

        return result;
    }

    private static AmapLocationNetwork resolveCell(CellFix cell) {
        AmapLocationNetwork result = null;
        if (cell.valid && cell.quality > 60) {
            try {
                // The reply is parsed as longitude, latitude, accuracy; a short or malformed reply
                // throws, is logged, and leaves the result null.
                String cellLoc = ServiceLocator.offlineEngine().queryCell(cell.cid, cell.lac, cell.accuracy);

                // Result format: longitude,latitude,accuracy
                if (cellLoc != null) {
                    String[] cellLocs = cellLoc.split(",");
                    AmapLocationNetwork parsed = new AmapLocationNetwork();
                    parsed.setLocationUtcTime(ServiceLocator.clock().currentUtcMillis());
                    parsed.setCoord(String.valueOf(0));
                    parsed.setCacheType("file");
                    parsed.setLongitude(Double.parseDouble(cellLocs[0]));
                    parsed.setLatitude(Double.parseDouble(cellLocs[1]));
                    parsed.setAccuracy(Integer.parseInt(cellLocs[2]));
                    result = parsed;
                }
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }

        return result;
    }

    private static AmapLocationNetwork resolveWifi(AmapLocationNetwork cell, WifiScan wifi, int motionType, int cellAccuracy) {
        AmapLocationNetwork result = null;
        // The engine is queried only when wifiKeys has content.
        if (wifi.wifiKeys.length() > 0) {
            String wifiKeys = wifi.wifiKeys.toString();
            // Example hint: a cell at longitude 116.4, latitude 39.9 is sent as "116.4,39.9"; with
            // no cell position the hint is null.
            String cellLocStr = cell == null ? null : cell.getLongitude() + "," + cell.getLatitude();

            try {
                String wifiStr = ServiceLocator.offlineEngine().queryWifi(wifiKeys, wifi.cellCount, motionType, cellLocStr, cellAccuracy);

                if (wifiStr != null) {
                    String[] wifiLocs = wifiStr.split(",");
                    AmapLocationNetwork parsed = new AmapLocationNetwork();
                    parsed.setLocationUtcTime(ServiceLocator.clock().currentUtcMillis());
                    parsed.setCoord(String.valueOf(0));
                    // The same longitude,latitude,accuracy parsing as the cell path, but tagged
                    // "wifioff" instead of "file".
                    parsed.setCacheType("wifioff");
                    parsed.setLongitude(Double.parseDouble(wifiLocs[0]));
                    parsed.setLatitude(Double.parseDouble(wifiLocs[1]));
                    parsed.setAccuracy(Integer.parseInt(wifiLocs[2]));
                    result = parsed;
                }
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }

        return result;
    }
}
