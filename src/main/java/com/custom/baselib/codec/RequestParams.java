/*
 * Prepares encrypted request bodies: buildRequestBody creates a signed JSON payload and encrypts
 * it through encode, and decode reverses the encryption for incoming bodies. encode and decode use
 * the same key with AesCipher, log their output, and return "" for null or empty input or whenever
 * AesCipher fails.
 */
package com.custom.baselib.codec;

import com.custom.baselib.model.MessageInfo;

import java.util.UUID;

/**
 * 上传参数处理
 * map 转 json string 上传前需要加密
 */
public class RequestParams {

    /** 解密 */
    public static String decode(String body){
        if (body == null || body.isEmpty()) {
            return "";
        }
        final String deCodeData = AesCipher.decrypt(body, "REPLACE_WITH_KEY");
        LogUtils.INSTANCE.logInfo("deCodeData:" + deCodeData);
       return deCodeData;
    }

    /**
     * 加密
     */
    public static String encode(String body){
        if (body == null || body.isEmpty()) {
            return "";
        }
        String encrypt =  AesCipher.encrypt(body, "REPLACE_WITH_KEY");
        LogUtils.INSTANCE.logInfo("backEnCodeParams:" + encrypt);
        return encrypt;
    }

    /**
     * 生成签名后的请求参数并加密
     */
    public static String buildRequestBody(String token) {
        long timestamp = System.currentTimeMillis();
        final String requestIdentifier = UUID.randomUUID().toString();
        // The UUID text is followed directly by the millisecond timestamp, for example a
        // 36-character UUID plus 13 digits.
        final String requestId = requestIdentifier + timestamp;
        String param = "appId=YOUR_APP_ID"
                + "&requestId=" + requestId
                + "&timestamp=" + timestamp
                + "&secret=REPLACE_WITH_KEY";
        // The secret takes part only in this hashed string, never in the JSON; the sign depends on
        // the exact field order and text of param, so changing either changes the signature.
        String sign = Md5Utils.INSTANCE.md5(param);
        String jsonString =  JsonHelper.toJsonString(
                new MessageInfo("appId", "YOUR_APP_ID"),
                new MessageInfo("requestId", requestId),
                new MessageInfo("sign", sign),
                new MessageInfo("platform", "android"),
                new MessageInfo("timestamp", timestamp + ""),
                new MessageInfo("token", token));
        // The whole JSON string is encrypted, so the receiver must decrypt before it can read the
        // sign or token.
        return encode(jsonString);
    }
}
