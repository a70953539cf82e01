/*
 * Owns one LocationWorker built on the given looper and passes start and stop straight to it; both
 * calls only queue messages on the worker's handler.
 */
package app.location.scheduler;

import android.os.Looper;

import app.location.scheduler.worker.LocationWorker;

public class LocationScheduler {

    private LocationWorker worker;

    public LocationScheduler(Looper looper) {
        worker = new LocationWorker(looper);
    }

    private void startWorker() {
        worker.start();
    }

    private void stopWorker() {
        worker.stop();
    }

    public void start() {
        startWorker();
    }

    public void stop() {
        stopWorker();
    }
}
