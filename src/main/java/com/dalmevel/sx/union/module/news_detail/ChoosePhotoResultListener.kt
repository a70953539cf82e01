/*
 * Receives media picked in the picture selector, turns each item into a file Uri and delivers the
 * whole array to the activity's pending filePathCallback, then closes the photo popup if it is
 * showing. The activity's filePathCallback, fileChosen and photoPop fields are the state shared
 * with the rest of the screen.
 */
package com.dalmevel.sx.union.module.news_detail

import android.net.Uri
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import java.io.File
import java.util.ArrayList

internal class ChoosePhotoResultListener(
    private val activity: NewsDetailActivity
) : OnResultCallbackListener<LocalMedia> {
    override fun onResult(result: MutableList<LocalMedia>?) {
        if (result != null) {
            // With no waiting callback the result is dropped and fileChosen is left unchanged.
            if (activity.filePathCallback == null) return
            activity.fileChosen = true
            val uris = ArrayList<Uri>()
            var i = 0
            val size = result.size
            while (i < size) {
                val media = result[i]
                // Path order per item: compressPath if compressed, else androidQToPath when
                // non-empty, else the plain path.
                val path = if (media.isCompressed) {
                    media.compressPath
                } else {
                    val androidQToPath = media.androidQToPath
                    if (androidQToPath.isNullOrEmpty()) {
                        media.path
                    } else {
                        media.androidQToPath
                    }
                }
                uris.add(Uri.fromFile(File(path)))
                i++
            }
            if (activity.filePathCallback != null) {
                activity.filePathCallback!!.onReceiveValue(uris.toTypedArray())
            }
            // Dismisses only when the popup exists and isShow is true.
            if (!(activity.photoPop == null
                        || !activity.photoPop!!.isShow)
            ) activity.photoPop?.dismiss()
        }
    }

    override fun onCancel() {
    }
}
