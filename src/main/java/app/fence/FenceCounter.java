/*
 * Tracks which of a set of rectangles a stream of points falls in, with debounced entry and exit.
 * Entry counts once threshold consecutive points land in one fence and is reported once. Leaving
 * before that resets quietly, while leaving afterwards takes exitLimit consecutive outside points
 * and is reported too.
 */
package app.fence;

import app.logging.Logger;
import app.stats.StatsReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FenceCounter {
    private final String name;
    private final List<FenceBounds> fences = new CopyOnWriteArrayList();
    private FenceBounds currentFence;
    private int threshold;
    private final int initialThreshold;
    private int insideCount = 0;
    private int exitLimit;
    private int outsideCount;

    public void reset() {
        this.insideCount = 0;
        this.outsideCount = 0;
        this.currentFence = null;
        this.threshold = this.initialThreshold;
    }

    public FenceBounds getCurrentFence() {
        return this.currentFence;
    }

    public FenceCounter(String name, int threshold, int exitThreshold) {
        this.name = name;
        this.threshold = threshold;
        this.exitLimit = exitThreshold;
        this.initialThreshold = threshold;
    }

    /**
     * True only once the threshold is reached and the point is inside; a point in the exit grace
     * (4) gives false.
     */
    public boolean isInside(double x, double y) {
        int result = evaluate(x, y);
        return result == 2 || result == 3;
    }

    public int evaluate(double x, double y) {
        if (this.fences.size() == 0) {
            return 0;
        }
        int result;
        // A 0 here means the point left before the threshold and the state was reset, so the other
        // fences may start a new count.
        if (this.currentFence != null) {
            result = updateState(x, y);
            if (result != 0) {
                return result;
            }
            for (FenceBounds bounds : this.fences) {
                if (bounds.contains(x, y)) {
                    this.currentFence = bounds;
                    return updateState(x, y);
                }
            }
        } else {
            for (FenceBounds f: this.fences) {
                if (f.contains(x, y)) {
                    this.currentFence = f;
                    return updateState(x, y);
                }
            }
        }
        return 0;
    }

    /**
     * Only while no fence is current; the next inside point then reports entry at once, until
     * reset restores initialThreshold.
     */
    public void lowerThreshold() {
        if (this.currentFence == null) {
            this.threshold = 1;
        }
    }

    // Returns 0 no fence, 1 inside below threshold, 2 threshold just reached, 3 inside beyond threshold,
    // 4 outside but not yet left, 5 left the fence.
    public int updateState(double x, double y) {
        FenceBounds cur = this.currentFence;
        if (cur == null) {
            return 0;
        }
        if (cur.contains(x, y)) {
            this.outsideCount = 0;
            if (this.insideCount < Integer.MAX_VALUE) {
                this.insideCount++;
            }
            if (this.insideCount > this.threshold) {
                return 3;
            }
            if (this.insideCount == this.threshold) {
                StatsReporter.report(110138, (this.name + ":" + this.currentFence + "").getBytes());
                return 2;
            }
            return 1;
        }
        // With threshold 3 and exitLimit 2, three inside points give 1, 1, 2 and a fourth gives 3;
        // one outside point then gives 4, and a second gives 5 and resets.
        this.outsideCount++;
        if (this.insideCount < this.threshold) {
            reset();
            return 0;
        }
        if (this.outsideCount < this.exitLimit) {
            return 4;
        }
        StatsReporter.report(110138, (this.name + " out").getBytes());
        reset();
        return 5;
    }

    public void setFences(List<? extends FenceBounds> fenceList) {
        try {
            // Counting state is kept, so a current fence no longer listed still drives updateState
            // until a reset; a null list leaves no fences, with the error logged.
            this.fences.clear();
            this.fences.addAll(fenceList);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Threshold and exitLimit of 1 make the first inside point report entry and the first outside
     * point report exit.
     */
    public FenceCounter(String name) {
        this.name = name;
        this.threshold = 1;
        this.exitLimit = 1;
        this.initialThreshold = 1;
    }
}
