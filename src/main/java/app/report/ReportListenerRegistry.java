/*
 * Holds one process-wide report listener in a volatile static field; setting a listener replaces
 * the previous one, and setting null clears it.
 */
package app.report;

public class ReportListenerRegistry {
    private static volatile ReportListener listener = null;

    public static ReportListener getListener() {
        return listener;
    }

    public static void setListener(ReportListener lis) {
        listener = lis;
    }
}
