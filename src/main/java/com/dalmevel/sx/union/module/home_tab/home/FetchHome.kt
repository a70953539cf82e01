/*
 * Suspending request for home-page data as a JsonObject, sent through a Retrofit ApiService.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.custom.baselib.model.BaseResponse
import com.custom.baselib.network.RetrofitClient
import com.google.gson.JsonObject
import com.dalmevel.sx.union.network.ApiService

suspend fun fetchHome(): BaseResponse<JsonObject> {
    // The parameters are fixed, so every call sends the same version code and platform values.
    val params: MutableMap<String, String> = mutableMapOf(
        "appVersionCode" to "1",
        "paltform" to "android",
    )
    return RetrofitClient.createService(ApiService::class.java).getHome(params)
}
