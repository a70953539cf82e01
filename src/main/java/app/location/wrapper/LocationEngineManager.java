/*
 * Holds one static Engine: start creates and refreshes it only if none exists, so later starts are
 * ignored, stop halts it but keeps the field set, and update refreshes it if present.
 */
package app.location.wrapper;

import app.handler.ThreadLooper;
import app.core.config.Engine;

public class LocationEngineManager {

    private static volatile Engine engine;

    public static void start(boolean needSetLstCacheUp, ThreadLooper looper) {
        if (engine == null) {
            engine = new Engine(needSetLstCacheUp, looper);
            engine.refresh();
        }
    }

    public static void stop() {
        if (engine != null) {
            engine.halt();
        }
    }


    public static void update() {
        if (engine != null) {
            engine.refresh();
        }
    }
}
