/*
 * Suspending call that builds an ApiService through RetrofitClient and returns its black-flag
 * response holding an Int.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.custom.baselib.model.BaseResponse
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.network.ApiService

suspend fun fetchAppBlackFlag(): BaseResponse<Int> {
    return RetrofitClient.createService(ApiService::class.java).getAppBlackFlag()
}
