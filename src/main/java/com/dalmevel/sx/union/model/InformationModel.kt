/*
 * Holds one news or information entry decoded from JSON, with @SerializedName mapping server keys
 * onto renamed properties.
 */
package com.dalmevel.sx.union.model

import com.google.gson.annotations.SerializedName

class InformationModel {


    companion object {
        /**
         * The suffixes do not follow the values: SHOW_TYPE_02 is 3 and SHOW_TYPE_03 is 2, so match
         * on the constant, not its digit.
         */
        const val SHOW_TYPE_01 = 1
        const val SHOW_TYPE_02 = 3
        const val SHOW_TYPE_03 = 2
        const val SHOW_TYPE_04 = 0
        const val SHOW_TYPE_05 = 4
    }


    @SerializedName(value = "id")
    var newsId: String = ""

    @SerializedName(value = "templateType")
    var showType: Int = 0

    @SerializedName(value = "title")
    var newsTitle: String = ""

    @SerializedName(value = "covers")
    var newsCovers: Array<String>? = null

    @SerializedName(value = "thumbsUpNum")
    var newsZanCount: String = "" //赞

    @SerializedName(value = "browseNum")
    var newsLookCount: String = "" //浏览量

    /**
     * Counts arrive as strings, and only this one defaults to "0", so a missing commentNum reads
     * as 0 while a missing thumbsUpNum stays empty.
     */
    @SerializedName(value = "commentNum")
    var commentCount: String = "0"//评论数量


    @SerializedName(value = "jumpUrl")
    var newsDetailUrl: String = ""

    /**
     * type : 0文章  1专栏 2专题 3问卷 4活动 5直播 6投票
     */
    @SerializedName(value = "infoType")
    var infoType: Int = 0


    @SerializedName(value = "publishedTime")
    var updateTime: String = ""


}
