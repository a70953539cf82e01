/*
 * Routes fixes to a car or ride detector chosen by setMode and reports its verdict, false when
 * none is set. Only network fixes with locType 1 are forwarded. A type 0 fix after such fixes
 * resets the current detector.
 */
package app.motion.detect;

import app.logging.Logger;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

public class SwitchingDetector implements MotionDetector
{
    private MotionDetector delegate;
    private boolean usedNetworkFix;

    @Override
    public boolean isActive()
    {
        // Reading the field once keeps the null check and the call on the same detector if setMode
        // replaces it meanwhile.
        MotionDetector current = this.delegate;
        return current == null ? false : current.isActive();
    }

    @Override
    public void reset()
    {
        MotionDetector current = this.delegate;
        if (current == null)
        {
            return;
        }
        try
        {
            Logger.logWithoutExtra("osd", "reset");
            current.reset();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    public void setMode(int mode)
    {
        // Every call with 5 or 6 builds a new detector, discarding the previous buffer and
        // verdict. Any other mode clears the detector, logging only if one was set.
        if (mode == 5)
        {
            this.delegate = new CarDetector();
            Logger.logWithoutExtra("osd", "use car");
        }
        else if (mode == 6)
        {
            this.delegate = new RideDetector();
            Logger.logWithoutExtra("osd", "use ride");
        }
        else if (this.delegate != null)
        {
            this.delegate = null;
            Logger.logWithoutExtra("osd", "no use");
        }
    }

    @Override
    public void addLocation(AmapLocation loc)
    {
        MotionDetector current = this.delegate;
        if (current == null)
        {
            return;
        }
        // Repeated type 0 fixes reset only once, since the flag is cleared after the first.
        if (loc.getType() == 0)
        {
            if (this.usedNetworkFix)
            {
                this.reset();
            }
            this.usedNetworkFix = false;
            return;
        }
        // Fixes of other kinds are ignored and leave the flag unchanged.
        if (loc instanceof AmapLocationNetwork && ((AmapLocationNetwork)loc).getLocType() == 1)
        {
            this.usedNetworkFix = true;
            try
            {
                current.addLocation(loc);
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
    }
}
