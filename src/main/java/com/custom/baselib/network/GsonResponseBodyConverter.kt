/*
 * Turns a response body into the target type. It reads the whole body as text and logs it, then
 * tries RequestParams.decode. If the decoded text is non-empty it is parsed as a JSON object,
 * otherwise the raw text is. It then checks the code field: codes 200, 0 and 210 are handed to
 * Gson, and any other code throws CustomException with the msg text.
 */
package com.custom.baselib.network

import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.RequestParams
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.lang.reflect.Type

/**
 * 自定义ResponseBodyConverter
 */
class GsonResponseBodyConverter<T>(private var gson: Gson, private var type: Type) :
    Converter<ResponseBody, T> {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T? {

        val response: String = value.string().also {
            LogUtils.logInfo("接口请求返回数据:$it")
        }
        val decodeResponse = RequestParams.decode(response)
        val jo: JsonObject = if (decodeResponse.isEmpty()) {
            JsonParser().parse(response).asJsonObject
        } else {
            JsonParser().parse(decodeResponse).asJsonObject
        }

        var showData = ""
        if (jo.has("data")) {
            // When data is a JSON null it is removed from the object before Gson maps it; a data
            // field with a value is left in place.
            if (jo["data"].isJsonNull) {

                if (jo["data"] != null) {
                    showData = jo["data"].toString()
                }
                jo.remove("data")
            }
        }
        LogUtils.logInfo("处理showData:$showData")
        // A missing code or msg field makes these calls throw before any code check is made.
        val code = jo.getAsJsonPrimitive("code").asInt
        val msg = jo["msg"].asString

        // 200、0、210 视为请求成功
        if (200 == code || 0 == code || 210 == code) {
            try {
                // The whole object, code and msg included, is serialized again, so the target type
                // maps the full envelope, not only data.
                return gson.fromJson(jo.toString(), type)
            } catch (e: Exception) {
                //解析失败时以showData作为异常信息
                throw CustomException(code, showData)
            }
        } else {
            throw CustomException(code, msg)
        }
    }
}
