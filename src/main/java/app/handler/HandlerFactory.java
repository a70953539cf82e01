/*
 * Supplies loopers, threads and message handlers bound to a looper.
 */
package app.handler;

public interface HandlerFactory {
    ThreadLooper getLooper();

    Object getToken();

    ThreadHost createThread(String name, int priority, ThreadCallback callback);

    MessageHandler createHandler(ThreadLooper looper, MessageCallback callback);
}
