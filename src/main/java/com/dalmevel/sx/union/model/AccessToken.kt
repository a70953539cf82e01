/*
 * Holds a token response read by Gson. Each @SerializedName maps a JSON key onto a camelCase
 * property, and a missing key leaves the empty or zero default.
 */
package com.dalmevel.sx.union.model

import com.google.gson.annotations.SerializedName

@Suppress("PropertyName")
class AccessToken {

    @SerializedName("access_token")
    var accessToken: String = ""
    /**
     * Stays 0 when the response has no expires_in key.
     */
    @SerializedName("expires_in")
    var expiresIn: Int = 0
    @SerializedName("openid")
    var openId: String = ""
    @SerializedName("refresh_token")
    var refreshToken: String = ""
    @SerializedName("scope")
    var scope: String = ""
    @SerializedName("unionid")
    var unionId: String = ""
}
