package app.listener;

import app.ServiceLocator;
import app.handler.MessageCallback;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;

public abstract class ListenerEntry<T> {
    private MessageCallback listener = new MessageCallback() {
        @Override
        public void onMessage(int i, int i2, int i3, Object obj) {
           ListenerEntry.this.onEvent(i, i2, i3, obj);
        }
    };
    private T target;
    private MessageHandler handle;

    public ListenerEntry(T t, ThreadLooper looper) {
        this.target = t;
        handle = ServiceLocator.getInstance().createHandler(looper, listener);
    }

    public abstract void onEvent(int i, int i2, int i3, Object obj);

    protected void forward(int what, Object obj) {
        handle.sendMessageWithData(what, obj);
    }

    public T getTarget() {
        return target;
    }

    protected void forwardExtended(int type, int i, int i2, Object obj) {
        handle.sendMessageWithObject(type, i, i2, obj);
    }
}
