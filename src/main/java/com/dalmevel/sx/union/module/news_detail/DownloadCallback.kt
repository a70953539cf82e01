/*
 * OkHttp callback for a download, where unsuccessful responses and network failures both dismiss
 * the loading dialog and show a save-failed toast on the UI thread.
 */
package com.dalmevel.sx.union.module.news_detail

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Saves a downloaded body to a file; type is passed through unchanged to saveDownloadedImage.
 */
internal class DownloadCallback(
    private val activity: NewsDetailActivity,
    private val type: Int
) : Callback {
    companion object {
        private fun showSaveFailed(activity: NewsDetailActivity) {
            activity.dismissLoadingDialog()
            activity.toastNormal("保存失败")
        }
    }

    override fun onFailure(
        call: Call,
        e: IOException
    ) {
        // OkHttp runs enqueued callbacks off the main thread, so the dialog and toast work is
        // posted with runOnUiThread.
        activity.runOnUiThread {
            showSaveFailed(activity)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // A null body returns silently, with neither a save nor a failure message.
        val body = response.body() ?: return
        val inputStream = body.byteStream()
        if (response.isSuccessful) {
            // This method does not close the stream on this path.
            activity.saveDownloadedImage(inputStream, type)
        } else {
            // The body is closed here because its stream is not handed on.
            body.close()
            activity.runOnUiThread {
                showSaveFailed(activity)
            }
        }
    }
}
