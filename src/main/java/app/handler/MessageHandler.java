/*
 * Abstracts a message queue tied to a looper. Messages keyed by an int what, with two int
 * arguments and an optional object, can be sent now, after a delay or at a given time. Runnables
 * can be posted, and pending work can be queried or removed.
 */
package app.handler;

public interface MessageHandler {
    boolean sendMessage(int what, int arg1, int arg2);

    boolean sendMessageWithObject(int what, int arg1, int arg2, Object obj);

    boolean sendMessageWithData(int what, Object obj);

    boolean sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delay);

    boolean sendMessageAtTime(int what, long time);

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delay);

    boolean hasMessages(int what);

    boolean hasPending(int what);

    Object getLooper();

    void removeMessages(int what);

    void removeCallbacks(Runnable runnable);

    ThreadLooper getThreadLooper();

    void setToken(Object token);
}
