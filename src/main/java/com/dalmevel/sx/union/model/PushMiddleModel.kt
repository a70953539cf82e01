package com.dalmevel.sx.union.model

/**
 * 推送中间页
 */
class PushMiddleModel {
}
