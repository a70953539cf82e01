package com.dalmevel.sx.union.model

/**
 * 商城 考证 审核返回
 */
class ShoppingMallCheckModel {
    /**
     * Both fields keep their defaults of 0 and empty text when the response leaves them out.
     */
    var hotNumKey: Int = 0
    var hotUrlKey: String = ""
}
