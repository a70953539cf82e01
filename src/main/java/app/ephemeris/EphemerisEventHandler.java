/*
 * Delivers ephemeris events from EphemerisManager to one EphemerisListener. Only event 100 with an
 * array of path, version and a fresh flag is acted on. A replay with fresh false reaches the
 * listener only if it has not yet had a delivery.
 */
package app.ephemeris;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.logging.Logger;

import com.amap.location.support.util.StringUtil;

public class EphemerisEventHandler extends ListenerEntry<EphemerisListener>
{
    /**
     * True until the first delivery to this entry. It lets the manager replay its cached file to
     * new listeners without repeating it to listeners already served.
     */
    private boolean firstUpdate;

    public EphemerisEventHandler(EphemerisListener obj, ThreadLooper looper)
    {
        super(obj, looper);
        this.firstUpdate = true;
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, Object obj)
    {
        if (obj == null || what != 100)
        {
            return;
        }
        try
        {
            Object[] objs = (Object[]) obj;
            if (objs.length < 3)
            {
                Logger.warn("Ephemeris", "objs size:" + objs.length);
                return;
            }
            // A null or empty path or version drops the event without a log.
            String path = "";
            if (objs[0] != null)
            {
                path = (String)objs[0];
            }
            if (StringUtil.isEmpty(path))
            {
                return;
            }
            String version = "";
            if (objs[1] != null)
            {
                version = (String)objs[1];
            }
            if (StringUtil.isEmpty(version))
            {
                return;
            }
            boolean fresh = false;
            if (objs[2] != null)
            {
                // Unboxes a Boolean; any other type throws ClassCastException, which the catch
                // below logs.
                fresh = (boolean) objs[2];
            }
            EphemerisListener target = this.getTarget();
            if (target == null)
            {
                return;
            }
            // Example: the manager replays after a second listener registers; this entry already
            // had a fresh file, so firstUpdate is false and it returns here.
            if (!fresh && !this.firstUpdate)
            {
                return;
            }
            target.onEphemerisReady(path, version);
            this.firstUpdate = false;
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }
}
