/*
 * Declares the backend HTTP endpoints as Retrofit suspend functions. They cover login,
 * registration, auth codes, profile updates, version checks, home and service content, third-party
 * binding, file download and analytics records. All return the shared BaseResponse wrapper except
 * the WeChat token call and file download, which return a raw ResponseBody. Paths that begin with
 * a slash resolve from the host root of the base URL. Relative paths append to the base URL's
 * path, which matters when that URL has a path segment.
 */
package com.dalmevel.sx.union.network

import com.custom.baselib.model.BaseResponse
import com.dalmevel.sx.union.model.AppIconModel
import com.dalmevel.sx.union.model.ServiceModel
import com.dalmevel.sx.union.model.UserInfo
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * @ClassName: ApiService
 */
interface ApiService {

    @POST("user/action/user/login")
    suspend fun login(@Body request: RequestBody): BaseResponse<JsonObject>

    /**
     * The leading slash drops any path segment of the base URL, while the relative paths nearby
     * keep it.
     */
    @POST("/user/loginSelfCertified")
    suspend fun loginSelfCertified(@Body request: RequestBody): BaseResponse<Any>

    @POST("user/thirdAppLogin")
    suspend fun loginThirdApp(@Body request: RequestBody): BaseResponse<UserInfo>

    @GET("user/getAppUser")
    suspend fun getAppUser(): BaseResponse<UserInfo>


    @POST("user/register")
    suspend fun register(@Body request: RequestBody): BaseResponse<Any>

    @POST("user/action/user/getAuthCode")
    suspend fun sendUserAuthCode(@Body request: RequestBody): BaseResponse<Any>

    @POST("/user/alter/getAuthCode")
    suspend fun sendAlterAuthCode(@Body request: RequestBody): BaseResponse<Any>

    @PUT("user/action/user/forget/password")
    suspend fun resetPassword(@Body request: RequestBody): BaseResponse<Any>

    @Multipart
    @PUT("user/upload/head")
    suspend fun uploadHead(@Part file: MultipartBody.Part): BaseResponse<String>

    @PUT("user/update")
    suspend fun updateUser(@Body requestBody: RequestBody): BaseResponse<Any>


    /**
     * deviceType defaults to 0 when omitted, so a call with versionCode 12 requests
     * app/version?versionCode=12&deviceType=0.
     */
    @GET("app/version")
    suspend fun checkUpdate(
        @Query("versionCode") versionCode: Long,
        @Query("deviceType") deviceType: Int = 0
    ): BaseResponse<JsonObject>


    @GET("app/service")
    suspend fun getServices(): BaseResponse<List<ServiceModel>>
    /**
     * Each map entry becomes one query parameter, so an empty map sends none.
     */
    @GET("app/home")
    suspend fun getHome(@QueryMap params: MutableMap<String, String>): BaseResponse<JsonObject>

    @GET("app/getItemUrl")
    suspend fun getItemUrl(@Query("id") id: String): BaseResponse<JsonObject>

    @GET("app/appIcon")
    suspend fun getAppIcons(): BaseResponse<List<AppIconModel>>

    @GET("app/getAdvert")
    suspend fun getAdvert(): BaseResponse<JsonObject>

    @GET("app/my")
    suspend fun getMyInfo(): BaseResponse<JsonObject>

    @GET("station/getStationInfo")
    suspend fun getStationInfo(@Query("orgId") orgId: String): BaseResponse<JsonObject>

    @GET("app/getAppShopCode")
    suspend fun getAppShopCode(): BaseResponse<String>

    @GET("app/getAppBlackFlag")
    suspend fun getAppBlackFlag(): BaseResponse<Int>

    @GET("app/getUnReadMsgCount")
    suspend fun getUnreadMsgCount(): BaseResponse<Int>

    @GET("user/setStationFlag")
    suspend fun setStationFlag(@Query("flag") flag: String): BaseResponse<Any>


    @POST("app/cert/getAppCertId")
    suspend fun getAppCertId(@Body requestBody: RequestBody): BaseResponse<String>

    @GET("app/cert/getBizSeq")
    suspend fun getBizSeq(@Query("platform") platform: String): BaseResponse<JsonObject>

    @POST("user/thirdAppBind")
    suspend fun bindThirdApp(@Body requestBody: RequestBody): BaseResponse<UserInfo>

    @POST("/user/action/user/checkDevice")
    suspend fun checkDevice(@Body requestBody: RequestBody): BaseResponse<Any>

    @POST("user/thirdAppLoginBind")
    suspend fun bindThirdAppLogin(@Body requestBody: RequestBody): BaseResponse<Any>

    @POST("user/thirdAppCancelBind")
    suspend fun unbindThirdApp(@Body requestBody: RequestBody): BaseResponse<Any>

    @GET
    suspend fun getWechatToken(
        @Url url: String,
        @Query("appid") appid: String,
        @Query("secret") secret: String,
        @Query("code") code: String,
        @Query("grant_type") grantType: String
    ): ResponseBody

    @GET
    @Streaming
    suspend fun downloadFile(@Url fileUrl: String): ResponseBody

    /**
     * Accepts a full or relative address and decodes the reply as a BaseResponse of JsonObject.
     */
    @GET
    suspend fun fetchJsonByUrl(@Url url: String): BaseResponse<JsonObject>

    @GET
    suspend fun fetchJsonObjectByUrl(@Url url: String): BaseResponse<JsonObject>

    @GET
    suspend fun fetchResultByUrl(@Url url: String): BaseResponse<Any>

    /**
     * sourceFrom defaults to android, and AnalyzeHelper passes only businessType, so every record
     * it sends carries that default.
     */
    @POST("gbs/sharding/record/save")
    suspend fun addAnalyze(@Query("businessType") businessType : String,@Query("sourceFrom") sourceType : String = "android"):BaseResponse<Any>
}
