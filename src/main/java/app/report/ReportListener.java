/*
 * Receives category-tagged status changes and raw data reports with a time.
 */
package app.report;

import org.json.JSONObject;

public interface ReportListener {
    void onStatusChanged(String category, long time, long status, JSONObject info);

    void onDataReport(String category, long time, long type, byte[] data);
}
