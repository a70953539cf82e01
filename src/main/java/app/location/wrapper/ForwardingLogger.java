/*
 * Log printer that hands error, info, warning and three-argument log calls to the wrapped printer,
 * while debug calls are dropped here and never reach it.
 */
package app.location.wrapper;

import app.logging.LogPrinter;

public class ForwardingLogger implements LogPrinter {
    private final LogPrinter delegate;

    public ForwardingLogger(LogPrinter logPrinter) {
        this.delegate = logPrinter;
    }

    @Override
    public void d(String tag, String message) {

    }

    @Override
    public void e(String tag, String message) {
        this.delegate.e(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        this.delegate.i(tag, message);
    }

    @Override
    public void log(String tag, String message, String extra) {
        this.delegate.log(tag, message, extra);
    }

    @Override
    public void w(String tag, String message) {
        this.delegate.w(tag, message);
    }
}
