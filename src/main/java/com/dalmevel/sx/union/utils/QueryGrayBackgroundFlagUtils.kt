/*
 * Fetches a display flag from the server off the main thread, then renders the given view group
 * either fully gray or in normal color. The coroutine is launched in the caller's scope, so it is
 * cancelled with that scope, and it uses a CoroutineErrorHandler built with an empty lambda.
 */
package com.dalmevel.sx.union.utils

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QueryGrayBackgroundFlagUtils {
    fun queryAddGrayBackgroundFlag(scope: CoroutineScope, layout: ViewGroup) {
        scope.launch(CoroutineErrorHandler {}) {
            // The request runs on the IO dispatcher, and the result comes back to the launching
            // context, where the view is changed.
            var flag = withContext(Dispatchers.IO) {
                RetrofitClient.createService(ApiService::class.java)
                    .getAppBlackFlag()
            }
            // When data is null, the layout's layer is left as it was.
            flag.data?.let {
                // Only the value 1 selects gray. Any other non-null value applies saturation 1,
                // which restores normal colors and undoes an earlier gray filter.
                if (1 == it) {
                    val paint = Paint()
                    val cm = ColorMatrix()
                    cm.setSaturation(0f)
                    paint.colorFilter = ColorMatrixColorFilter(cm)  // 设置颜色过滤器
                    // A hardware layer drawn with this paint applies the color filter to the whole
                    // subtree when it is composited.
                    layout.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
                } else {
                    val paint = Paint()
                    val cm = ColorMatrix()
                    cm.setSaturation(1f)
                    paint.colorFilter = ColorMatrixColorFilter(cm)  // 设置颜色过滤器
                    layout.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
                }
            }
        }
    }
}
