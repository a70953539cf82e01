// Stand-in for orhanobut Logger's AndroidLogAdapter (com.orhanobut.logger): writes to android.util.Log.
package com.orhanobut.logger;

import android.util.Log;

public class AndroidLogAdapter implements LogAdapter {
    @Override
    public boolean isLoggable(int priority, String tag) { return true; }

    @Override
    public void log(int priority, String tag, String message) { Log.println(priority, tag, message); }
}
