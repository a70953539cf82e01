/*
 * Pairs each tracked business area with its label string in value.
 */
package com.dalmevel.sx.union.network

enum class AnalyzeType(val value : String){
    SHOPPING("商城"),
    MEMBER_CARD("会员服务卡"),
    SERVICE_MAP("服务地图")
}
