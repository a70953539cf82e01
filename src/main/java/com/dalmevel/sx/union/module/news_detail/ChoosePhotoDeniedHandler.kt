/*
 * Zero-argument callback that shows the activity's storage-denied prompt when invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class ChoosePhotoDeniedHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showStorageDeniedPrompt()
    }
}
