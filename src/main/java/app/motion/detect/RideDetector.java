/*
 * Flags riding-style movement from a short history of fixes kept only when far enough from the
 * previous kept fix, with limits read once from configuration. After each fix it searches for four
 * consecutive kept fixes whose distance from the first keeps growing. The first fix of the four
 * must be no older than 10 minutes by the clock. active holds the latest result until reset.
 */
package app.motion.detect;

import app.ServiceLocator;
import app.config.ConfigManager;
import app.logging.Logger;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.LinkedList;

public class RideDetector implements MotionDetector
{
    private final LinkedList<AmapLocation> history = new LinkedList<>();
    private boolean active;
    private int maxSize = 10;
    private int minDistance = 76;
    private boolean configLoaded;

    public RideDetector()
    {
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public synchronized void reset()
    {
        active = false;
        history.clear();
    }

    @Override
    public synchronized void addLocation(AmapLocation loc)
    {
        // Read once on the first fix, from "osdsize" and "osdmindis"; later configuration changes
        // are not picked up.
        if (!configLoaded)
        {
            maxSize = ConfigManager.getInstance().getInt("osdsize", maxSize);
            minDistance = ConfigManager.getInstance().getInt("osdmindis", minDistance);
            configLoaded = true;
        }
        // Trimming happens before adding, so with maxSize 10 the history can reach 11 fixes.
        if (this.history.size() > maxSize)
        {
            this.history.poll();
        }

        AmapLocation last = history.peekLast();
        // A fix within minDistance metres (76 by default) of the last kept fix is dropped, though
        // the search below still runs.
        if (last == null || loc.distanceTo(last) > minDistance)
        {
            this.history.add(loc);
        }
        long ts = ServiceLocator.getClock().now() - 600_000;

        boolean hasPeak = false;
        if (this.history.size() > 3)
        {
            // look for four recent points whose spread keeps growing from the first one
            for (int i = 0; i < this.history.size() - 3; i++)
            {
                // Compares the fix's UTC time with the clock's now minus 600000 ms.
                if (this.history.get(i).getLocationUtcTime() >= ts)
                {
                    double d1 = this.history.get(i + 3).distanceTo(this.history.get(i + 2));
                    double d2 = this.history.get(i + 3).distanceTo(this.history.get(i));
                    double d3 = this.history.get(i + 2).distanceTo(this.history.get(i + 1));
                    double d4 = this.history.get(i + 1).distanceTo(this.history.get(i));
                    double d5 = this.history.get(i + 2).distanceTo(this.history.get(i));
                    // Example: fixes 100 m apart on a line give d4 100, d3 100, d5 200, d1 100 and
                    // d2 300, which is a peak; back-and-forth movement keeps d5 small and fails.
                    if (d5 > d4 && d5 > d3 && d2 > d5 && d2 > d1)
                    {
                        hasPeak = true;
                        break;
                    }
                }
            }
            this.active = hasPeak;
        }
        else
        {
            this.active = false;
        }
        if (ServiceLocator.debug)
        {
            Logger.debug("osdForRide", "res:" + active);
        }
    }
}
