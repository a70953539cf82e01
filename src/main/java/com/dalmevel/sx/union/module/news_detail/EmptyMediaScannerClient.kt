/*
 * A MediaScannerConnection client whose connect and scan-complete callbacks both do nothing.
 */
package com.dalmevel.sx.union.module.news_detail

import android.media.MediaScannerConnection
import android.net.Uri

class EmptyMediaScannerClient : MediaScannerConnection.MediaScannerConnectionClient {
    override fun onMediaScannerConnected() {}
    override fun onScanCompleted(s: String?, uri: Uri?) {}
}
