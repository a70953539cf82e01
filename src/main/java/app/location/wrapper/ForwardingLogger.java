package app.location.wrapper;

import app.logging.LogPrinter;

/**
 * Forwards every level to the delegate except debug, which is dropped.
 */
public class ForwardingLogger implements LogPrinter {
    private final LogPrinter delegate;

    /**
     * The delegate must be non-null for every level except debug.
     */
    public ForwardingLogger(LogPrinter logPrinter) {
        this.delegate = logPrinter;
    }

    @Override
    public void d(String s, String s1) {

    }

    @Override
    public void e(String s, String s1) {
        this.delegate.e(s, s1);
    }

    @Override
    public void i(String s, String s1) {
        this.delegate.i(s, s1);
    }

    @Override
    public void log(String s, String s1, String s2) {
        this.delegate.log(s, s1, s2);
    }

    @Override
    public void w(String s, String s1) {
        this.delegate.w(s, s1);
    }
}
