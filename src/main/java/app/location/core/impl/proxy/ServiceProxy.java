/*
 * Lazily creates and caches one target per proxy with double-checked locking.
 */
package app.location.core.impl.proxy;

public abstract class ServiceProxy<T> {
    /**
     * volatile makes a target written inside the lock visible to threads that read it without
     * locking. A null from createTarget is not cached, so creation is tried again on the next
     * call.
     */
    private volatile T target;
    private final Object lock = new Object();

    public abstract T createTarget();

    public T getTarget() {
        if (this.target == null) {
            synchronized (this.lock) {
                if (this.target == null) {
                    this.target = createTarget();
                }
            }
        }
        return this.target;
    }
}
