/*
 * Receives photos picked or taken through the picker and passes them to filePathCallback as file
 * Uris, then hides photoPop if it is showing. fileChosen is set before the null check, so it is
 * true even when the list is null.
 */
package com.dalmevel.sx.union.module.news_detail

import android.net.Uri
import com.custom.baselib.codec.LogUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import java.io.File

class CameraResultListener(private val activity: NewsDetailActivity) :
    OnResultCallbackListener<LocalMedia> {
    override fun onResult(list: MutableList<LocalMedia>?) {
        activity.fileChosen = true
        list?.run {
            val results: MutableList<Uri> = arrayListOf()
            for (media in this) {
                // Compressed output wins; otherwise androidQToPath when non-empty, then path.
                val path =
                    if (media.isCompressed) {
                        media.compressPath
                    } else {
                        if (!media.androidQToPath.isNullOrEmpty())
                            media.androidQToPath
                        else
                            media.path
                    }
                LogUtils.logObject("文件 path:$path")
                results.add(
                    Uri.fromFile(File(path))
                )
            }
            activity.filePathCallback?.onReceiveValue(results.toTypedArray())
            activity.photoPop?.run {
                if (isShow)
                    dismiss()
            }
        }
    }

    override fun onCancel() {
    }
}
