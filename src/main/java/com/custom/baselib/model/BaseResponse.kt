/*
 * Generic response: a numeric code, a message text, and an optional payload of type T.
 */
package com.custom.baselib.model

class BaseResponse<T> {
    var code: Int = 0
    var msg: String = ""
    var data: T? = null
}
