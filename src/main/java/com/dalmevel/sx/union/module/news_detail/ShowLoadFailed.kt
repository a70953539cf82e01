/*
 * Any error gives the same fixed toast; error is not read.
 */
package com.dalmevel.sx.union.module.news_detail

import com.custom.baselib.network.CustomException

fun NewsDetailActivity.showLoadFailed(error: CustomException) {
    toastNormal("加载失败!")
}
