package app.ephemeris;

import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.logging.Logger;

import com.amap.location.support.util.StringUtil;

public class EphemerisEventHandler extends ListenerEntry<EphemerisListener>
{
    /**
     * True until this listener receives its first file.
     */
    private boolean firstUpdate;

    public EphemerisEventHandler(EphemerisListener obj, ThreadLooper looper)
    {
        super(obj, looper);
        this.firstUpdate = true;
    }

    @Override
    public void onEvent(int what, int toWho, int subtype, Object obj)
    {
        if (obj == null || what != 100)
        {
            return;
        }
        try
        {
            Object[] objs = (Object[]) obj;
            // Expects {path, version, Boolean fresh}. An empty path or version drops the event.
            if (objs.length < 3)
            {
                Logger.warn("Ephemeris", "objs size:" + objs.length);
                return;
            }
            String str1 = "";
            if (objs[0] != null)
            {
                str1 = (String)objs[0];
            }
            if (StringUtil.isEmpty(str1))
            {
                return;
            }
            String str2 = "";
            if (objs[1] != null)
            {
                str2 = (String)objs[1];
            }
            if (StringUtil.isEmpty(str2))
            {
                return;
            }
            boolean arg2 = false;
            if (objs[2] != null)
            {
                // A non-Boolean third element throws and is logged below.
                arg2 = (boolean) objs[2];
            }
            EphemerisListener target = this.getTarget();
            if (target == null)
            {
                return;
            }
            // Replays of the cached file (third element false) reach a listener only before its
            // first delivery, so a late listener gets it once.
            if (!arg2 && !this.firstUpdate)
            {
                return;
            }
            target.onEphemerisReady(str1, str2);
            this.firstUpdate = false;
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }
}
