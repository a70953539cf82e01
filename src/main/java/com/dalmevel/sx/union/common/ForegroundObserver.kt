/*
 * Tells a listener when the app as a whole comes to the front or goes to the back. It keeps the
 * started activities in a set. onFront fires when the set grows from empty to one entry, and
 * onBack fires when the last entry is removed.
 */
package com.dalmevel.sx.union.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ForegroundObserver {
    private val started = HashSet<Activity>()

    /**
     * Each call registers new callbacks that share one set.
     */
    fun observe(app: Application, listener: ForegroundListener) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // add returns false for an activity already in the set. For example, A starts
                // (size 1, onFront), B starts (size 2), A stops, then B stops (size 0, onBack).
                if (started.add(activity) && started.size == 1) listener.onFront()
            }

            override fun onActivityStopped(activity: Activity) {
                if (started.remove(activity) && started.isEmpty()) listener.onBack()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    interface ForegroundListener {
        fun onFront()
        fun onBack()
    }
}
