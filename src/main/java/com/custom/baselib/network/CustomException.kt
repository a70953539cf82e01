/*
 * Carries a numeric code and a mutable message, with shared error codes in the companion.
 */
package com.custom.baselib.network

class CustomException(var code: Int, var msg: String) : Exception() {
    companion object {
        const val CODE = 3000
        const val INNER_ERROR_CODE = 5000
    }
}
