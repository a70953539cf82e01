/*
 * Open Serializable holder of token and uid, so it can be saved with Storage.put.
 */
package com.custom.baselib.model

import java.io.Serializable

open class BaseUserInfo : Serializable {
    var token: String? = null
    var uid: String? = null
}
