/*
 * Zero-argument callback that, when invoked, shows the activity's storage-denied message.
 */
package com.dalmevel.sx.union.module.news_detail

internal class AudioRationaleHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showStorageDeniedMessage()
    }
}
