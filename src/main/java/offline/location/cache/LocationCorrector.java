/*
 * Compares cached cell and Wi-Fi positions with a server fix flagged as correct, and invalidates
 * every cache entry that lies outside the combined accuracy radius, reporting those entries to
 * stats. correctCell and correctWifi pass updates straight to the shared CacheStore singleton.
 * correctAll decodes each entry's stored keys into degrees and converts them with transformCoord
 * into the context's coordinate system. It then measures their distance to the server location.
 */
package offline.location.cache;

import location.engine.core.app.ServiceLocator;
import location.engine.core.app.stats.StatsReporter;

import location.engine.core.locate.LocationContext;
import location.engine.core.locate.offline.store.CacheStore;
import location.engine.core.locate.util.LocationFormatter;

import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LocationCorrector {
    public static void correctCell(CellFix cell) {
        CacheStore.getInstance().updateCell(cell);
    }

    public static void correctWifi(WifiScan wifi) {
        CacheStore.getInstance().updateWifis(wifi);
    }

    public static void correctAll(LocationContext context,
                                  CellFix cell,
                                  WifiScan wifi,
                                  AmapLocationNetwork serverLoc,
                                  String logStr) {
        // Nothing is checked unless the server fix is flagged correct; cell and wifi are used
        // without null checks, so both must be non-null.
        if (serverLoc != null && serverLoc.isCorrect()) {
            // Only valid cells with quality above 60 are compared, the same threshold
            // OfflineResolver uses before answering from a cell.
            if (cell.valid && cell.quality > 60) {
                try {
                    // Here cid decodes to longitude and lac to latitude; dividing by 1000000 turns
                    // the decoded integer into degrees, e.g. 116397000 becomes 116.397.
                    double x = ServiceLocator.offlineEngine()
                            .decodeCoordinate(cell.cid);
                    double y = ServiceLocator.offlineEngine()
                            .decodeCoordinate(cell.lac);
                    x /= 1000000;
                    y /= 1000000;

                    AmapLocationNetwork tmp = new AmapLocationNetwork();
                    tmp.setLongitude(x);
                    tmp.setLatitude(y);
                    tmp.setAccuracy(cell.accuracy);
                    tmp = transformCoord(context, tmp);
                    if (tmp != null) {
                        double distance = serverLoc.distanceTo(tmp);
                        // Cached cell position disagrees with the server fix
                        if (distance > serverLoc.getAccuracy() + cell.accuracy) {
                            CacheStore.getInstance().invalidateCell(cell);
                            String serverLocStr = LocationFormatter.format(serverLoc);
                            String cellLocStr = cell.toString();
                            StatsReporter.report(100038, ("cellCorrect: "
                                    +logStr + "," + serverLocStr + "," + distance + "," + cellLocStr)
                                    .getBytes());
                        }
                    }
                } catch (Exception e) {}
            }

            // rmList and distances stay index-aligned, so the report pairs each removed entry with
            // its own distance.
            List<WifiEntry> rmList = new ArrayList();
            List<Double> distances = new ArrayList();
            Iterator entryIterator = wifi.wifis.values().iterator();

            // The outer loop runs only once: the inner loop visits every Wi-Fi entry, then the
            // report is built and break exits.
            while(true) {
                while(entryIterator.hasNext()) {
                    WifiEntry entry = (WifiEntry)entryIterator.next();
                    if (entry.valid && entry.quality > 60)
                        try {
                            double x = ServiceLocator.offlineEngine().decodeCoordinate(entry.lonKey);
                            double y = ServiceLocator.offlineEngine().decodeCoordinate(entry.latKey);
                            x /= 1000000;
                            y /= 1000000;

                            AmapLocationNetwork tmp = new AmapLocationNetwork();
                            tmp.setLongitude(x);
                            tmp.setLatitude(y);
                            tmp.setAccuracy(entry.accuracy);
                            tmp = transformCoord(context, tmp);
                            // An entry whose coordinates cannot be converted is skipped without
                            // being compared.
                            if (tmp == null) {
                                continue;
                            }
                            double distance = serverLoc.distanceTo(tmp);
                            if (distance > serverLoc.getAccuracy() + entry.accuracy) {
                                CacheStore.getInstance().invalidateWifi(entry);
                                distances.add(distance);
                                rmList.add(entry);
                            }

                        } catch (Exception e) {
                        }
                }

                // One stats event covers all invalidated Wi-Fi entries, each written as
                // [distance,entry].
                if (rmList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(logStr);
                    sb.append(",");
                    sb.append(LocationFormatter.format(serverLoc));
                    sb.append(",");

                    for(int i = 0; i < rmList.size(); ++i) {
                        sb.append("[");
                        sb.append(distances.get(i));
                        sb.append(",");
                        sb.append(rmList.get(i).toString());
                        sb.append("],");
                    }

                    StatsReporter.report(100038, ("wifiCorrect: " + sb.toString()).getBytes());
                }
                break;
            }
        }
    }

    /**
     * Type 4 runs the latitude/longitude pair through coordTransformer, and any other type returns
     * the input unchanged. For type 4 the result is null when there is no transformer or it yields
     * fewer than two values, which makes callers skip that entry. The converted copy carries only
     * latitude and longitude, not accuracy.
     */
    private static AmapLocationNetwork transformCoord(LocationContext ctx, AmapLocationNetwork loc) {
        if (loc == null) {
            return loc;
        } else {
            int provider = ctx.coordType;
            AmapLocationNetwork tmp = null;
            switch(provider) {
                case 4:
                    if (ctx.coordTransformer == null) {
                        break;
                    }
                    double[] pair = ctx.coordTransformer.transform(new double[]{loc.getLatitude(), loc.getLongitude()});
                    if (pair != null && pair.length >= 2) {
                        tmp = new AmapLocationNetwork();
                        tmp.setLatitude(pair[0]);
                        tmp.setLongitude(pair[1]);
                    }
                    break;
                default:
                    tmp = loc;
            }

            return tmp;
        }
    }
}
