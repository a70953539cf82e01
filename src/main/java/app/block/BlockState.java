/*
 * Keeps a process-wide block status and code in volatile static fields, starting at status 2 with
 * no code. The report listener is notified only when a change is applied with callback requested.
 */
package app.block;

import app.report.ReportListenerRegistry;

public class BlockState {
    private static volatile int blockStatus = 2;
    private static volatile int blockCode = -1;

    public static int getBlockStatus() {
        return blockStatus;
    }

    /**
     * The stored code is exposed only while status is 1; every other status reads as -1.
     */
    public static int getBlockCode() {
        if (blockStatus == 1) {
            return blockCode;
        } else {
            return -1;
        }
    }

    public static void setStatus(int status, boolean callback) {
        setStatusWithCode(status, -1, callback);
    }

    public static void setStatusWithCode(int status, int code, boolean callback) {
        boolean changed = blockStatus != status || blockCode != code;
        blockStatus = status;
        // The listener gets the requested code even when -1 is stored here, as happens for any
        // status other than 1.
        blockCode = (status == 1) ? code : -1;
        if (callback && changed && ReportListenerRegistry.getListener() != null) {
            ReportListenerRegistry.getListener().onStatusChanged("block", status, code, null);
        }
    }
}
