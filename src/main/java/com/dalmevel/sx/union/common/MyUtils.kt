/*
 * Groups helpers for screens: two coroutine wrappers that post JSON bodies through RetrofitClient,
 * an HTML parser, a WeChat share popup built on ShareBottomPop and JShare, and a WeChat
 * mini-program launcher. The network helpers launch on the caller's scope and run the request on
 * Dispatchers.IO. They then invoke the success callback on the scope's own dispatcher, and any
 * exception reaches the error callback through CoroutineErrorHandler. Both requests build their
 * body with buildJsonBody.
 */
package com.dalmevel.sx.union.common

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.PlatActionListener
import cn.jiguang.share.android.api.Platform
import cn.jiguang.share.android.api.ShareParams
import cn.jiguang.share.wechat.Wechat
import cn.jiguang.share.wechat.WechatMoments
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.weight.ShareBottomPop
import com.lxj.xpopup.XPopup
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import es.dmoral.toasty.Toasty
import android.graphics.BitmapFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

object MyUtils {

    /**
     * 发送验证码
     */
    fun getMobileCode(
        scope: CoroutineScope,
        mobile: String,
        type: Int,
        success: () -> Unit,
        error: (msg: String) -> Unit
    ) {
        // The response is not read, so reaching success() only means sendUserAuthCode returned
        // without throwing. The type travels as a string: 2 becomes "2".
        scope.launch(CoroutineErrorHandler { error(it.msg) }) {
            val parmas = HashMap<String, String>()
            parmas["mobile"] = mobile
            parmas["type"] = "$type"
            withContext(Dispatchers.IO){
                RetrofitClient.createService(ApiService::class.java)
                    .sendUserAuthCode(buildJsonBody(parmas))
            }
            success()
        }
    }

    fun updateUserInfo(scope: CoroutineScope,
        map: HashMap<String, String>,
        value: String,
        successCall: (msg:String,value: String) -> Unit,
        error: (msg: String) -> Unit
    ) {

        scope.launch(
            CoroutineErrorHandler{
                error(it.msg)
            }
        ) {
            // The server's msg is passed on together with the caller's value, which is handed back
            // untouched.
            val result = withContext(Dispatchers.IO) {
                RetrofitClient.createService(ApiService::class.java)
                    .updateUser(buildJsonBody(map))
            }
            successCall(result.msg,value)

        }
    }

    fun parseHtml(text: String): Spanned {
        // On API 24 and later, FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument
        // overload used on older devices.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }

    // 构造参数
    fun buildJsonBody(array: HashMap<String, String>): RequestBody {
        // Every value is written as a JSON string, so an empty map yields {} and numbers arrive
        // quoted.
        val jsonObject = JSONObject()
        array.keys.forEach {
            jsonObject.put(it, array[it])
        }
        return RequestBody.create(
            MediaType.parse("application/json; charset=UTF-8"),
            jsonObject.toString()
        )
    }

    /**
     * @param shareTitle 分享标题
     * @param shareDesc  分享描述
     * @param shareUrl   分享链接
     * @param sharePicUrl  分享图
     */
    fun showSharePop(
        context: Context,
        shareTitle:String,
        shareDesc: String,
        shareUrl: String,
        sharePicUrl: String,
        callBack: (result: Boolean) -> Unit
    ) {
        val xPopupBuilder = XPopup.Builder(context)
        // The popup's click lambda receives the chosen target: 0 shares to a WeChat chat, and any
        // other value shares to WeChat Moments.
        val sharePop = ShareBottomPop(context) {
            val shareParams = ShareParams()
            // 网页分享
            shareParams.shareType = 3
            shareParams.title = shareTitle
            shareParams.text = shareDesc
            shareParams.url = shareUrl
            if (sharePicUrl.isNotEmpty()) {
                shareParams.imageData = BitmapFactory.decodeResource(context.resources,R.drawable.new_share_icon)
            } else {
                shareParams.imageData = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.new_share_icon
                )
            }
            JShareInterface.share(
                if (it == 0) {
                    Wechat.Name
                } else {
                    WechatMoments.Name
                },
                shareParams,
                object : PlatActionListener {
                    // Only a completed share reports true. Errors and cancellation both report
                    // false, so callers cannot tell them apart.
                    override fun onComplete(
                        platform: Platform?,
                        action: Int,
                        data: HashMap<String, Any>?
                    ) {
                        callBack(true)
                    }

                    override fun onError(platform: Platform?, action: Int, errorCode: Int, error: Throwable?) {
                        callBack(false)
                    }

                    override fun onCancel(platform: Platform?, action: Int) {
                        callBack(false)
                    }

                })
        }
        // The builder applies its popup settings to sharePop here, which has to happen before
        // show().
        xPopupBuilder.asCustom(sharePop)

        sharePop.show()
    }

    /**
     * 微信小程序跳转
     * @param originalId 小程序ID
     * @param path 跳转路径
     * @param miniprogramType min_program_release：发布版本
     * min_program_test：开发测试版本
     */
    fun launchMiniProgram(context: Context, originalId: String, path: String, miniprogramType: Int) {
        // When WeChat is missing, an error toast replaces the launch. Otherwise a fresh WXAPI
        // sends a request carrying the given mini program id, path and version type.
        if (isWeChatInstalled(context)) {
            val api = WXAPIFactory.createWXAPI(context, "")
            val req = WXLaunchMiniProgram.Req()
            req.userName = originalId  // 填小程序原始id
            req.path = path  // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType =
                miniprogramType   // 可选打开 开发版，体验版和正式版 min_program_release：发布版本 min_program_test：开发测试版本
            api.sendReq(req)
        } else {
            Toasty.error(context, "").show()
        }
    }


    // 判断 用户是否安装微信客户端
    private fun isWeChatInstalled(context: Context): Boolean {
        val api: IWXAPI //IWXAPI 是第三方app和微信通信的openapi接口
        // A new API instance is created on every check, and nothing is cached.
        api = WXAPIFactory.createWXAPI(context, "")
        return api.isWXAppInstalled
    }
}
