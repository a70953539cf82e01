/*
 * Zero-argument callback that shows the activity's location-denied message each time it is
 * invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class StartLocationFailedRetryHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showLocationDenied()
    }
}
