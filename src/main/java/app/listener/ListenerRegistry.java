/*
 * Keeps registered targets in registration order, each wrapped by createEntry, and fans messages
 * out to them all. Every public method locks the registry, and register and unregister call
 * onChanged while holding that lock.
 */
package app.listener;

import app.handler.ThreadLooper;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ListenerRegistry<T> {
    private final Set<ListenerEntry<T>> listeners = new LinkedHashSet<ListenerEntry<T>>();
    protected volatile boolean active = false;

    private ListenerEntry<T> findEntry(T t) {

        if (t == null) {
            return null;
        }
        for (ListenerEntry entry : listeners) {
            // Matches by identity, so an equal but distinct object counts as a new target.
            if (entry.getTarget() == t) {
                return entry;
            }
        }
        return null;
    }




    public synchronized Set<T> snapshot() {
        // A new set, so callers may iterate it while the registry changes.
        LinkedHashSet<T> s = new LinkedHashSet<T>();
        for (ListenerEntry<T> entry: listeners) {
            s.add(entry.getTarget());
        }
        return s;
    }

    public synchronized int size() {
        return listeners.size();
    }

    public synchronized boolean register(T t, ThreadLooper looper) {
        boolean added = false;
        if (t != null) {
            if (findEntry(t) == null) {
                listeners.add(createEntry(t, looper));
                added = true;
            }
            // Called for every non-null target, even one already registered, though only a new one
            // is added.
            onChanged();
        }
        return added;
    }

    public abstract ListenerEntry<T> createEntry(T t, ThreadLooper looper);

    public synchronized void dispatch(int what, Object obj) {

        // Each entry forwards through its own handler, in registration order.
        for (ListenerEntry<T> entry : listeners) {
            entry.forward(what, obj);
        }
    }



    public synchronized boolean unregister(T t) {
        ListenerEntry<T> entry = findEntry(t);
        if (entry != null) {
            listeners.remove(entry);
            onChanged();
            return true;
        }
        return false;
    }

    public synchronized void dispatchExtended(int what, int arg1, int arg2, Object obj) {
        for (ListenerEntry<T> entry : listeners) {
            entry.forwardExtended(what, arg1, arg2, obj);
        }
    }

    public abstract void onChanged();
}
