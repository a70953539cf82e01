/*
 * Pairs a target with a handler made on the given looper; forward and forwardExtended send
 * messages through it, and listener, given to createHandler, passes each delivered message to
 * onEvent.
 */
package app.listener;

import app.ServiceLocator;
import app.handler.MessageCallback;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;

public abstract class ListenerEntry<T> {
    private MessageCallback listener = new MessageCallback() {
        @Override
        public void onMessage(int what, int arg1, int arg2, Object obj) {
           ListenerEntry.this.onEvent(what, arg1, arg2, obj);
        }
    };
    private T target;
    private MessageHandler handle;

    public ListenerEntry(T target, ThreadLooper looper) {
        this.target = target;
        // Made once in the constructor, so each entry keeps its own handler.
        handle = ServiceLocator.getInstance().createHandler(looper, listener);
    }

    public abstract void onEvent(int what, int arg1, int arg2, Object obj);

    protected void forward(int what, Object obj) {
        handle.sendMessageWithData(what, obj);
    }

    public T getTarget() {
        return target;
    }

    protected void forwardExtended(int what, int arg1, int arg2, Object obj) {
        handle.sendMessageWithObject(what, arg1, arg2, obj);
    }
}
