/*
 * Rewrites each outgoing request so its parameters travel encoded inside a single params field,
 * then stamps it with did, timestamp, sign, token and app identification headers. intercept first
 * replaces the query string or body, then calls buildSignature on the rewritten request, so the
 * signature covers the encoded params value rather than the original fields. buildSignature
 * lowercases parameter names, adds timestamp and did, sorts by name and hashes the joined values
 * with a salt. readBody turns a body into UTF-8 text for signing, encoding and logging, and
 * encodeQueryParams handles the GET case.
 */
package com.custom.baselib.network

import com.custom.baselib.BaseApplication
import com.custom.baselib.codec.JsonHelper
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.codec.RequestParams
import com.custom.baselib.codec.UiUtils
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * @描述: header头加签名拦截器
 */
class SignInterceptor : Interceptor {

    /**
     * Collects name/value pairs from the URL for GET or from the body for POST and PUT, chosen by
     * body type; any other method contributes no pairs, so only timestamp and did are signed. Only
     * values enter the hashed string, in the order of their sorted names.
     */
    @Throws(IOException::class)
    private fun buildSignature(request: Request, timestamp: String): String {

        val builder = StringBuilder()
        val method = request.method()
        val keys: ArrayList<String> = ArrayList()
        val params: HashMap<String, String> = HashMap()
        method?.let {
            when (it) {
                "GET" -> {
                    //获取所有的key

                    for (key in request.url().queryParameterNames()) {
                        // queryParameterNames is a set, so a name repeated in the query is listed
                        // once here.
                        keys.add(key.lowercase(Locale.CHINA))
                    }
                    //获取键值对
                    keys.let {
                        for (x in 0 until it.size) {
                            val name = request.url().queryParameterName(x)
                            val key = name.lowercase(Locale.CHINA)
                            val value = request.url().queryParameterValue(x)
                            params[key] = value
                        }
                    }

                }
                "POST" -> {
                    val body = request.body()
                    if (body is FormBody) {
                        with(body) {
                            //获取所有的key
                            with(keys) {
                                // encodedName keeps percent-encoding, so a signed name is its
                                // encoded form, lowercased.
                                for (x in 0 until size()) {
                                    add(encodedName(x).lowercase(Locale.CHINA))
                                }
                            }
                            //获取键值对
                            with(params) {
                                for (x in 0 until keys.size) {
                                    val name = encodedName(x)
                                    val key = name.lowercase(Locale.CHINA)
                                    // value(x) is the decoded value, unlike the encoded names used
                                    // as keys.
                                    val value = body.value(x)
                                    put(key, value)
                                }
                            }
                        }
                    } else if (body is MultipartBody) {
                        val parts = body.parts()
                        for (part in parts) {
                            // Parts without headers cannot name a field and are skipped.
                            val headers = part.headers() ?: continue
                            for (x in 0 until headers.names().size) {
                                val string = headers.value(x)
                                // Any header value containing "file" is ignored. A plain field is
                                // found from a value such as form-data; name="age", which yields
                                // the key age, with the part body read as text.
                                if (!string.contains("file")) {
                                    if (string.contains("form-data; name=")) {
                                        val name = string.replace("form-data; name=", "").replace("\"".toRegex(), "")
                                        if (!name.contains("filename=")) {
                                            val key = name.lowercase(Locale.CHINA)
                                            keys.add(key)
                                            params[key] = readBody(part.body())
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other body is treated as JSON text; an empty or non-JSON body throws
                        // JSONException and contributes no pairs.
                        val bodyStr: String = readBody(request.body())
                        try {
                            val jsonObject = JSONObject(bodyStr)
                            with(keys) {
                                val iterator = jsonObject.keys()
                                while (iterator.hasNext()) {
                                    add(iterator.next())
                                }
                            }
                            with(keys) {
                                for (x in 0 until size) {
                                    val key = get(x).lowercase(Locale.CHINA)
                                    val value = jsonObject.optString(get(x))
                                    params[key] = value
                                }
                                // keys is rebuilt from the map, so it holds exactly the lowercased
                                // names in params, with names that lowercase to the same text
                                // merged into one.
                                clear()
                                addAll(params.keys)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                "PUT" -> {
                    val body = request.body()
                    if (body is FormBody) {
                        with(body) {
                            //获取所有的key
                            with(keys) {
                                for (x in 0 until size()) {
                                    add(encodedName(x).lowercase(Locale.CHINA))
                                }
                            }
                            //获取键值对
                            with(params) {
                                for (x in 0 until keys.size) {
                                    val name = encodedName(x)
                                    val key = name.lowercase(Locale.CHINA)
                                    val value = body.value(x)
                                    put(key, value)
                                }
                            }
                        }
                    } else if (body is MultipartBody) {
                        val parts = body.parts()
                        for (part in parts) {
                            val headers = part.headers() ?: continue
                            for (x in 0 until headers.names().size) {
                                val string = headers.value(x)
                                if (!string.contains("file")) {
                                    if (string.contains("form-data; name=")) {
                                        val name = string.replace("form-data; name=", "").replace("\"".toRegex(), "")
                                        val key = name.lowercase(Locale.CHINA)
                                        keys.add(key)
                                        params[key] = readBody(part.body())
                                    }
                                }
                            }
                        }
                    } else {
                        val bodyStr: String = readBody(request.body())
                        try {
                            val jsonObject = JSONObject(bodyStr)
                            with(keys) {
                                val iterator = jsonObject.keys()
                                while (iterator.hasNext()) {
                                    add(iterator.next())
                                }
                            }
                            with(keys) {
                                for (x in 0 until size) {
                                    // In this branch names keep their original case in both keys
                                    // and params.
                                    val key = get(x)
                                    val value = jsonObject.optString(get(x))
                                    params[key] = value
                                }
                                clear()
                                addAll(params.keys)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        }
        // The timestamp equals the header value passed in. If the request already carried a
        // timestamp or did parameter, that name appears twice in keys, and both slots read this
        // overriding value.
        keys.add("timestamp")
        params["timestamp"] = timestamp
        keys.add("did")
        params["did"] = UiUtils.generateUuid()


        // Sorting uses natural String order. For example, names did, params and timestamp with
        // values D, P and T give D-P-T- followed by the salt, and its MD5 becomes the sign header.
        keys.sort()
        for (x in 0 until keys.size) {
            builder.append(params[keys[x]]).append("-")
        }

        builder.append("SIGN_SALT_PLACEHOLDER")
        return Md5Utils.md5(builder.toString());

    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response? {

        // request is replaced after each rewrite, while builder accumulates the same changes, so
        // the final builder.build() carries both the new URL or body and the headers added below.
        var request = chain.request()
        val builder = request.newBuilder()
        val method = request.method()

        LogUtils.logInfo("请求方式 : $method")
        var isMultipartBody = false
        // Methods other than GET, POST and PUT keep their URL and body and only receive the
        // headers.
        when {
            "GET" == method -> {
                request = builder.url(encodeQueryParams(request)).build()
            }
            method == "POST" || method == "PUT" -> {
                val body = request.body()

                if (body is FormBody) {
                    val builder1 = FormBody.Builder()
                    val map = HashMap<String, String>()
                    // Encoded names and values go into the map, so percent-encoding is kept, and a
                    // repeated name keeps only its last value.
                    for (x in 0 until body.size()) {
                        val encodedName = body.encodedName(x)
                        val encodedValue = body.encodedValue(x)
                        map[encodedName] = encodedValue
                    }
                    val addParamsHashMap = JsonHelper.mapToJson(map)
                    //加参数加密
                    //请求参数加密
                    val backEnCodeParams = RequestParams.encode(addParamsHashMap)
                    // addEncoded stores the text as given. The form now has the single field
                    // params, which is what buildSignature later reads.
                    builder1.addEncoded("params", backEnCodeParams)
                    val body1 = builder1.build()
                    if (method == "POST") {
                        request = builder.post(body1).build()
                    } else if (method == "PUT") {
                        request = builder.put(body1).build()
                    }
                } else if (body is MultipartBody) {
                    val oldParts = body.parts()
                    //使用原有的 parts 构建新的 MultipartBody
                    val builder1 = MultipartBody.Builder()
                    // The parts are copied unchanged into a form-data body. The flag set below
                    // makes the token header go out without RequestParams.buildRequestBody.
                    builder1.setType(MultipartBody.FORM)

                    for (part in oldParts) {
                        builder1.addPart(part)
                    }

                    if (method == "POST") {
                        request = builder.post(builder1.build()).build()
                    } else if (method == "PUT") {
                        request = builder.put(builder1.build()).build()
                    }
                    isMultipartBody = true
                } else {
                    // Other bodies must be JSON objects, and they are replaced by {"params":
                    // encoded JSON} sent as application/json. An empty or non-JSON body throws
                    // JSONException and is sent unchanged.
                    val bodyStr: String = readBody(request.body())
                    try {
                        val jsonObject = JSONObject(bodyStr)
                        val defaultHashMap = JSONObject()
                        //请求参数加密
                        val backEnCodeParams = RequestParams.encode(jsonObject.toString())
                        defaultHashMap.put("params", backEnCodeParams)
                        //构建参数
                        val requestBody = RequestBody.create(
                            MediaType.parse("application/json; charset=UTF-8"),
                            defaultHashMap.toString()
                        )
                        if (method == "POST") {
                            request = builder.post(requestBody).build()
                        } else if (method == "PUT") {
                            request = builder.put(requestBody).build()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        //请求头配置
        var token = ""
        // With no user the token is empty. A user whose token is null yields the text "null", and
        // auid below likewise becomes "null" when there is no user.
        if (BaseApplication.baseApp.getUserInfo() != null)
            token = "" + BaseApplication.baseApp.getUserInfo()?.token

        val timestamp = System.currentTimeMillis().toString()
        // did is generated here and again inside buildSignature; the sign matches this header only
        // if UiUtils.generateUuid returns the same value on each call.
        builder.addHeader("did", UiUtils.generateUuid())
        builder.addHeader("timestamp", timestamp)
        // Must come after the URL and body rewrites above, since it reads the final request.
        builder.addHeader("sign", buildSignature(request, timestamp))
        builder.addHeader(
            "token", if (isMultipartBody) token else RequestParams.buildRequestBody(token)
        )
        builder.addHeader("auid", "${BaseApplication.baseApp.getUserInfo()?.uid}")
        builder.addHeader("appVersionCode", "1")
        builder.addHeader("platform", "android")
        builder.addHeader("appId", "APP_ID_PLACEHOLDER")
        LogUtils.logInfo("请求最终参数 : " + readBody(request.body()))

        // Reapplies the rewritten body under the original method; for GET and other bodiless
        // requests the body is null.
        builder.method(method, request.body())

        return chain.proceed(builder.build())
    }

    @Throws(IOException::class)
    private fun readBody(body: RequestBody?): String {
        // A null body yields an empty string; otherwise the body is written into a fresh buffer
        // and read back whole as UTF-8.
        val buffer = okio.Buffer()
        body?.writeTo(buffer)
        return buffer.readUtf8()
    }


    /**
     * Replaces the query string with one params parameter holding RequestParams.encode of the
     * query converted by JsonHelper.queryToJson. For example, ?a=1&b=2 leaves only
     * params=<encoded> on the path.
     */
    private fun encodeQueryParams(request: Request): HttpUrl {
        val builder = request.url().newBuilder()
        val queryParameterNames = request.url().queryParameterNames()
        val urlPath: String = request.url().toString()
        LogUtils.logInfo("handGetParams 请求地址 : " + request.url())
        // URLs containing this host fragment keep their original parameters, and params is
        // appended next to them.
        if (!urlPath.contains("api.weixin.qq")) {
            for (queryParameterName: String in queryParameterNames) {
                builder.removeAllQueryParameters(queryParameterName)
            }
        }

        // Built from the original URL, not from builder, so the stripped parameters still feed the
        // JSON. An empty result leaves the URL with no query parameters, or with its originals for
        // the excluded host.
        val jsonString: String = JsonHelper.queryToJson(request.url().query())
        LogUtils.logInfo("handGetParams jsonString:" + jsonString)

        if (jsonString.isNotEmpty()) {
            val backEnCodeParams = RequestParams.encode(jsonString)
            LogUtils.logInfo("handGetParams backEnCodeParams:" + backEnCodeParams)
            return builder.addQueryParameter("params", backEnCodeParams).build()
        }

        return builder.build()
    }


}
