/*
 * A message loop that can be queried, quit, or unwrapped.
 */
package app.handler;

public interface ThreadLooper {
    boolean isRunning();

    void quit();

    Object getLooperHandle();
}
