/*
 * Groups a device flag, token and user info. The vals have no constructor and start as null.
 */
package com.dalmevel.sx.union.model

class AuthBackUserInfo{
    val newDeviceFlag: Boolean? = null
    val token: String? = null
    val userInfo:UserInfo? = null
}
