package com.custom.baselib.codec

import android.util.Log
import com.orhanobut.logger.Logger

object LogUtils {
    private var enabled: Boolean = true

    /**
     * This flag gates every method here; the application enables it at startup in debuggable builds.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun logInfo(msg: Any) {
        if (enabled) {
            Log.i("AppLog", "$msg")
        }
    }

    fun logWithTag(tag: Any, msg: Any) {
        if (enabled) {
            // The tag is appended to "AppLog", e.g. tag "Net" logs under "AppLogNet".
            Log.i("AppLog$tag", "$msg")
        }
    }

    fun logObject(`object`: Any) {
        if (enabled) {
            Logger.d(`object`)
        }
    }

    fun logJson(json: String) {
        if (enabled) {
            Logger.json(json)
        }
    }
}
