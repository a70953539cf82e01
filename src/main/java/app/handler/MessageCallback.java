/*
 * Handles a delivered message's what code, two ints and object.
 */
package app.handler;

public interface MessageCallback {
    void onMessage(int what, int arg1, int arg2, Object obj);
}
