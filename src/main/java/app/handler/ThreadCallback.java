/*
 * Called with the looper once a hosted thread is ready.
 */
package app.handler;

public interface ThreadCallback {
    void onThreadReady(ThreadLooper threadLooper);
}
