/*
 * Common contract for detectors fed location fixes, queried for a verdict and resettable.
 */
package app.motion.detect;

import com.amap.location.support.bean.location.AmapLocation;

public interface MotionDetector
{
    boolean isActive();

    void reset();

    void addLocation(AmapLocation location);
}
