/*
 * Zero-argument callback that shows the activity's storage-denied message when invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class AudioNeverAskHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showStorageDeniedMessage()
    }
}
