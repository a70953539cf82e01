/*
 * Sends a fire-and-forget analytics record for a business type. It launches in the caller's scope
 * and runs the request on the IO dispatcher. It logs only when the response code is 0, and
 * exceptions reach an error handler whose body is empty.
 */
package com.dalmevel.sx.union.network

import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnalyzeHelper(private val scope: CoroutineScope) {




    fun addAnalyze(businessType : String){
        scope.launch(CoroutineErrorHandler {

        }) {
            val result = withContext(Dispatchers.IO){
                RetrofitClient.createService(ApiService::class.java).addAnalyze(businessType= businessType)
            }
            if(result.code == 0){
                    LogUtils.logObject("add analyze success   $businessType")
            }
        }
    }
}
