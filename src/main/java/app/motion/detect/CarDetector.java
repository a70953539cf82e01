/*
 * Decides from a sliding buffer of location fixes whether the device is moving like a car,
 * answering through isActive. Each addLocation appends a fix and, when more than 20 s of fix time
 * have passed since the last verdict, takes up to four spaced samples from the newest end whose
 * subtype-3 status matches the buffer's majority. It judges them by hop distances between samples.
 * The verdict holds until a new judgement or reset.
 */
package app.motion.detect;

import app.ServiceLocator;
import app.logging.Logger;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 判断是否在车里
 */
public class CarDetector implements MotionDetector
{
    /**
     * Last verdict; false after construction or reset.
     */
    private boolean res;
    private int windowMillis;
    private int minIntervalMs;
    private int minCount;
    private final LinkedList<AmapLocation> buffer;
    private long lastDetectTime;

    public CarDetector()
    {
        this.windowMillis = 120_000;
        this.minIntervalMs = 20_000;
        this.minCount = 4;
        this.buffer = new LinkedList<>();
        this.lastDetectTime = 0L;
    }

    @Override
    public boolean isActive()
    {
        return this.res;
    }

    @Override
    public synchronized void reset()
    {
        this.buffer.clear();
        this.lastDetectTime = 0L;
        this.res = false;
    }

    @Override
    public synchronized void addLocation(AmapLocation loc)
    {
        long now = loc.getLocationUtcTime();
        if (this.buffer.size() > 0)
        {
            long last = this.buffer.peekLast().getLocationUtcTime();
            // A gap of more than 2 minutes from the newest fix discards the buffer, so an
            // evaluation never spans a break.
            if (now - last > windowMillis)
            {
                this.buffer.clear();
            }
        }
        // Caps the buffer at 30 by dropping the oldest fix.
        if (this.buffer.size() >= 30)
        {
            this.buffer.poll();
        }
        this.buffer.add(loc);
        long interval = now - this.lastDetectTime;
        // lastDetectTime starts at 0, so the first check passes on time; it also needs more than
        // 10 fixes covering more than 60 s.
        if (interval > minIntervalMs && this.buffer.size() > 10 && (this.buffer.peekLast().getLocationUtcTime() - this.buffer.peekFirst().getLocationUtcTime()) > 60_000)
        {
            int size = this.buffer.size();
            int count = 0;
            for (AmapLocation l : this.buffer)
            {
                if (l.getSubType() == 3)
                {
                    count++;
                }
            }
            // Example: 8 subtype-3 fixes out of 12 gives 0.67 and true; 7 out of 12 gives 0.58 and
            // false.
            boolean mostlySubType3 = (float)count / size > 0.6;

            // pick up to minCount samples, newest first, spaced at least minIntervalMs apart
            ArrayList<AmapLocation> selected = new ArrayList<>();
            // Walks from newest and stops at index 2, so the two oldest fixes are never picked.
            // Spacing is measured against the last sample picked.
            for (int i = this.buffer.size() - 1; i > 1; i--)
            {
                if ((selected.size() > 0 && selected.get(selected.size() - 1).getLocationUtcTime() - this.buffer.get(i).getLocationUtcTime() < minIntervalMs))
                {
                    continue;
                }
                if ((this.buffer.get(i).getSubType() == 3 ? 1 : 0) == (mostlySubType3 ? 1 : 0))
                {
                    selected.add(this.buffer.get(i));
                }
                if (selected.size() >= this.minCount)
                {
                    break;
                }
            }

            // With minCount 4 only exactly four samples pass; fewer leaves res and lastDetectTime
            // unchanged, so the next fix re-evaluates.
            if (selected.size() > 3)
            {
                size = selected.size();
                boolean allStatic = true;
                int moveCount = 0;
                for (int i = 1; i < size; i++)
                {
                    // Hops between consecutive samples, newest to oldest.
                    double dis = selected.get(i).distanceTo(selected.get(i - 1));
                    if (dis > 200.0f)
                    {
                        moveCount++;
                    }
                    else if (size > 3 && mostlySubType3 && dis < 30.0f)
                    {
                        // A hop under 30 m, when most fixes are subtype 3, cancels every hop
                        // already counted.
                        moveCount = 0;
                        break;
                    }
                }
                // Example: hops of 250, 220 and 40 m give moveCount 2, at least 4 / 2, so the
                // result is true.
                if (moveCount >= size / 2)
                {
                    this.res = true;
                }
                else if (selected.size() >= 3)
                {
                    // allStatic stays true only if every hop is at least 50 m.
                    for (int i = 1; i < size; i++)
                    {
                        double d = selected.get(i).distanceTo(selected.get(i - 1));
                        if (d < 50.0f)
                        {
                            allStatic = false;
                        }
                    }
                    if (allStatic)
                    {
                        int len = size - 1;
                        // derivA[i] is the distance of sample i+1 from the newest sample;
                        // derivB[i] is the hop from sample i to i+1, with derivB[0] left 0 and
                        // unused.
                        double[] derivA = new double[len];
                        for (int i = 0; i < len; i++)
                        {
                            derivA[i] = selected.get(i + 1).distanceTo(selected.get(0));
                        }
                        double[] derivB = new double[len];
                        for (int i = 1; i < len; i++)
                        {
                            derivB[i] = selected.get(i + 1).distanceTo(selected.get(i));
                        }
                        boolean ok = true;
                        // Distances from the newest sample must never shrink and each must be at
                        // least the matching hop. Example: hops of 120, 80 and 60 m along a
                        // straight road give derivA 120, 200 and 260, so the result is true; a
                        // path that turns back fails.
                        for (int i = 1; i < len; i++)
                        {
                            boolean cond = derivA[i] < derivA[i - 1];
                            if (derivA[i] < derivB[i])
                            {
                                allStatic = false;
                            }
                            if (cond || !allStatic)
                            {
                                ok = false;
                                break;
                            }
                        }
                        allStatic = ok;
                    }
                    this.res = allStatic;
                }
                else
                {
                    this.res = false;
                }
                if (ServiceLocator.debug)
                {
                    Logger.debug("osdForCar", "res:" + res);
                }
                // Only a completed verdict stamps the time, from this fix's UTC time.
                this.lastDetectTime = loc.getLocationUtcTime();
            }
        }
    }
}
