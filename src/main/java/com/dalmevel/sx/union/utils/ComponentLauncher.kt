/*
 * Starts an activity by class name only if the package manager can resolve it; otherwise it logs
 * the missing name and does nothing.
 */
package com.dalmevel.sx.union.utils

import android.app.Activity
import android.content.Intent
import com.custom.baselib.codec.LogUtils

object ComponentLauncher {
    fun launch(activity: Activity, className: String) {
        val intent = Intent().setClassName(activity, className)
        if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
        else LogUtils.logObject("launchNative: no page $className")
    }
}
