/*
 * Builds the scanner's callbacks: a scan's content goes to runJsCallbackOnUi, and the album button
 * opens a one-image gallery picker in a four-column grid.
 */
package com.dalmevel.sx.union.module.news_detail

import cn.bertsir.zbar.Qr.ScanResult
import cn.bertsir.zbar.QrManager
import com.dalmevel.sx.union.common.GlideImageEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType

fun NewsDetailActivity.scanResultCallback() = object : QrManager.OnScanResultCallback {
    override fun onScanSuccess(result: ScanResult?) {
        // A null result returns early, so the page receives no callback at all.
        result ?: return
        runJsCallbackOnUi(result.content)
    }

    override fun openAlbum() {
        // Exactly one image is picked, and albumResultListener decodes the QR code in it.
        PictureSelector.create(this@scanResultCallback)
            .openGallery(PictureMimeType.ofImage())
            .loadImageEngine(GlideImageEngine.getInstance())
            .maxSelectNum(1)
            .minSelectNum(1)
            .imageSpanCount(4)
            .previewImage(true)
            .imageFormat(".png")
            .forResult(this@scanResultCallback.albumResultListener())
    }
}
