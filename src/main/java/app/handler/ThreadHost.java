/*
 * A startable thread that exposes its looper and liveness.
 */
package app.handler;

public interface ThreadHost {
    void start();

    boolean isAlive();

    ThreadLooper getLooper();
}
