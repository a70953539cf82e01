/*
 * Handles the image picked from the scanner's album: a cancel sends an empty string to the page,
 * and a result decodes a QR code from the first image.
 */
package com.dalmevel.sx.union.module.news_detail

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

fun NewsDetailActivity.albumResultListener() = object : OnResultCallbackListener<LocalMedia> {
    override fun onCancel() = runJsCallbackOnUi("")
    override fun onResult(list: MutableList<LocalMedia>?) {
        list?.run {
            // Prefers androidQToPath when it is non-empty.
            val path =
                if (!get(0).androidQToPath.isNullOrEmpty())
                    get(0).androidQToPath
                else
                    get(0).path
            this@albumResultListener.scanQrImage(path)
        }
    }

}
