package com.custom.baselib.network

//环境
enum class DoMainEnum {
    LOCAL_ENV, //开发环境
    CLOSE_BETA, //beta环境
    OFFICIAL //正式环境
}
