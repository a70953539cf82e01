/*
 * Receives every message from Logger, with one method per level plus a three-argument log.
 */
package app.logging;

public interface LogPrinter {
    void d(String tag, String message);

    void e(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void log(String tag, String message, String extra);
}
