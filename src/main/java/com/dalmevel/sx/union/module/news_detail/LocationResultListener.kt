/*
 * Reports location results to the web page through its JavaScript navtiveCallback with code "15",
 * sending the area code on success and "000000" on failure.
 */
package com.dalmevel.sx.union.module.news_detail

import com.amap.api.location.AMapLocation
import com.dalmevel.sx.union.listener.LocationCallback

internal class LocationResultListener(
    private val activity: NewsDetailActivity
) : LocationCallback {
    override fun onLocationReceived(it: AMapLocation?) {
        // A null location sends nothing; a null adCode is passed on as it is.
        it?.let {
            val code: String? = it.adCode
            activity.agentWeb?.jsAccessEntrace?.quickCallJs("navtiveCallback", "15", code)
        }
    }

    override fun onLocationFailed() {
        activity.agentWeb?.jsAccessEntrace?.quickCallJs("navtiveCallback", "15", "000000")
    }
}
