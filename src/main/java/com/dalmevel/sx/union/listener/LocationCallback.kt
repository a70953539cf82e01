/*
 * Receives the result of a one-shot location request from LocationHelper.
 */
package com.dalmevel.sx.union.listener

import com.amap.api.location.AMapLocation

interface LocationCallback {
    fun onLocationReceived(location: AMapLocation?)
    fun onLocationFailed()
}
