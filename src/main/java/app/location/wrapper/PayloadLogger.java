/*
 * Stats sink that forwards each call to a sink from SinkFactory. For reportImmediate and the
 * three-argument report it also logs "event@payload" under the tag "upwrap", after the forwarded
 * call.
 */
package app.location.wrapper;

import app.logging.Logger;
import app.location.stats.SinkFactory;
import app.core.stats.StatsSink;

public class PayloadLogger implements StatsSink {
    private final StatsSink sink = SinkFactory.create();

    /**
     * A null or empty payload prints as "null", so event 110131 with no bytes gives "110131@null";
     * other bytes are decoded with the platform default charset.
     */
    private String formatPayload(int event, byte[] extra) {
        String msg = "null";
        if (extra != null) {
            if (extra.length > 0) {
                try {
                    msg = new String(extra);
                } catch (Exception ignored) {
                }
            }
        }
        return String.valueOf(event) + "@" + msg;
    }

    @Override
    public void reportEvent(int event) {
        sink.reportEvent(event);
    }

    @Override
    public void reportImmediate(int event, byte[] extra) {
        sink.reportImmediate(event, extra);
        Logger.logWithoutExtra("upwrap", formatPayload(event, extra));
    }

    @Override
    public void report(int event, byte[] extra) {
        sink.report(event, extra);
    }

    @Override
    public void flush() {
        sink.flush();
    }

    @Override
    public void report(int event, byte[] extra, int i) {
        sink.report(event, extra, i);
        Logger.logWithoutExtra("upwrap", formatPayload(event, extra));
    }
}
