/*
 * Receives each GuardState built by a guard check run.
 */
package app.guard;

public interface StateListener {
    void onStateChanged(GuardState state);
}
