/*
 * Zero-argument callback that shows the activity's location-denied message when invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class StartLocationFailedHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showLocationDenied()
    }
}
