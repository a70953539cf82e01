/*
 * Called by the album listener with the chosen image's path.
 */
package com.dalmevel.sx.union.module.news_detail

import com.custom.baselib.network.CoroutineErrorHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 在后台线程解析图片中的二维码，出错时提示加载失败
fun NewsDetailActivity.scanQrImage(path: String) =
    launch(CoroutineErrorHandler { showLoadFailed(it) }) {
        // decodeQrContent runs off the main thread, and its result goes to runJsCallbackOnUi
        // afterwards.
        withContext(ioDispatcher) {
            decodeQrContent(path)
        }.run {
            runJsCallbackOnUi(this)
        }
    }
