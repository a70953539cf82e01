/*
 * Zero-argument callback that shows the activity's camera-denied message when invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class VideoRationaleRetryHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showCameraDenied()
    }
}
