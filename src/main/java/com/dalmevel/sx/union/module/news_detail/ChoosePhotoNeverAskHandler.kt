/*
 * Zero-argument callback that shows the activity's storage-denied prompt each time it is invoked.
 */
package com.dalmevel.sx.union.module.news_detail

internal class ChoosePhotoNeverAskHandler(
    private val activity: NewsDetailActivity
) : () -> Unit {
    override fun invoke() {
        activity.showStorageDeniedPrompt()
    }
}
