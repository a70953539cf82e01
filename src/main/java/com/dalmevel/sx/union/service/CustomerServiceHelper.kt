/*
 * Wraps the Unicorn customer-service SDK. initUnicorn configures it with the application; initSdk
 * starts it. openProductService then opens the service screen with a product card built from JSON.
 */
package com.dalmevel.sx.union.service

import android.app.Application
import android.content.Context
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import org.json.JSONObject

object CustomerServiceHelper {

    fun initUnicorn(app: Application) {
        Unicorn.config(app, "YOUR_QIYU_APP_KEY", YSFOptions(), null)
    }

    // 同意隐私协议后再启动客服SDK
    fun initSdk() {
        // The isInit check makes repeated calls do nothing after the first start.
        if (!Unicorn.isInit()) {
            Unicorn.initSdk()
        }
    }

    fun logout() {
        Unicorn.logout()
    }

    fun openProductService(context: Context, json: String) {
        // Malformed JSON throws JSONException here, and optString gives an empty string for
        // missing keys.
        val obj = JSONObject(json)
        val source = ConsultSource(obj.optString("url"), obj.optString("title"), null)
        source.productDetail = ProductDetail.Builder()
            .setTitle(obj.optString("title"))
            .setDesc(obj.optString("desc"))
            .setPicture(obj.optString("picture"))
            .setUrl(obj.optString("url"))
            .setShow(1)
            .build()
        Unicorn.openServiceActivity(context, "在线客服", source)
    }
}
