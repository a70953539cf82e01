/*
 * Holds the home screen payload as Gson decodes it from JSON: a root class with nullable sections
 * and lists, plus nested item classes for banners, service icons, activities, news and messages.
 * Root properties stay null when their key is absent, while the nested classes default strings to
 * empty and most flags to 0. @SerializedName maps server keys onto differently named properties,
 * for example serviceHallIcons onto homeColumnList and waistBanner onto beltBanner. HomeColumn,
 * HomePoint and HomeSearch share the same id, name, itemFlag, url and loginFlag fields, and
 * ServiceHallIconsInfo nests HomeColumn items in children.
 */
package com.dalmevel.sx.union.model

import com.google.gson.annotations.SerializedName

class HomeModel {

    var topBanner: MutableList<HomeBanner>? = null
    var neckBanner: MutableList<HomeBanner>? = null

    @SerializedName(value = "serviceHallIcons")
    var homeColumnList: MutableList<ServiceHallIconsInfo>? = null

    var homeSearch: HomeSearch? = null //首页搜索

    var homePoint: HomePoint? = null //工会积分

    var homeColumnInfoMoreInfo: HomeColumn? = null //首页常用服务更多信息


    @SerializedName(value = "mapActivityIcons")
    var homeColumnSecondList: MutableList<HomeColumn>? = null //地图活动跳转图标


    @SerializedName("waistBanner")
    var beltBanner: MutableList<HomeBanner>? = null //轮播以下banner


    @SerializedName("myMessage")
    var myMessageList: MutableList<MyMessageListItem>? = null  //首页列表


    @SerializedName("activityAllUrl")
    var activityAllUrlList: MutableList<ServiceHallIconsInfo>? = null //全部活动跳转图标


    @SerializedName("hotViews")
    var columnInfoList: MutableList<HomeColumnInfo>? = null //资讯,专栏



    @SerializedName(value = "activityList")
    var activityList: MutableList<ActivityListItem>? = null //活动列表

    @SerializedName(value = "todayNewsList")
    var todayNewsList: MutableList<ToDayNewsListItem>? = null  //今日速报



    class HomeBanner {
        var id: String = ""
        /**
         * The server key here is snake_case jump_url, while the other keys in this class are
         * camelCase.
         */
        @SerializedName(value = "jump_url")
        var detailUrl: String = ""
        var cover: String = ""
        var title: String = ""
    }

    class HomeColumn {
        var id: String = ""
        var name: String = ""
        var logo: String = ""
        var itemFlag: Int = 0
        var loginFlag: Int = 0
        var url: String = ""

    }



    class ToDayNewsListItem {
        var id: String = ""
        var title: String = ""
        var jumpUrl: String = ""

    }


    class MyMessageListItem {
        var id: String = ""
        var name: String = ""
        var url: String = ""
        var loginFlag: Int = 0
        var jumpFlag: Int = 0
        var unRead: Boolean = false

    }

    class HomeColumnInfo {
        var id: String = ""
        var name: String = ""
        var url: String = ""
    }

    class HomePoint {
        /**
         * itemFlag : 1
         * url :
         * loginFlag : 1
         */

        var id: String = ""
        var name: String = ""
        var itemFlag: Int = 0
        var url: String = ""
        var loginFlag: Int = 0
    }

    class HomeSearch {
        var id: String = ""
        var name: String = ""
        var itemFlag: Int = 0
        var url: String = ""
        var loginFlag: Int = 0

    }

    class ActivityListItem {
        var id: String = ""
        var activityName: String = ""
        var activityStartDate: String = ""
        var activityEndDate: String = ""
        var remark: String = ""
        var timeShow: String = ""
        var activityCover: String = ""
        /**
         * Typed Any? so Gson keeps whatever JSON type arrives; for example, a number becomes a
         * Double and an object becomes a map.
         */
        var activityStatus: Any? = null
        /**
         * Nullable Ints separate a missing key, which stays null, from an explicit 0.
         */
        var inventory: Int? = null
        var loginFlag: Int = 0
        var path: String = ""
        var activityType: Int? = null
        var status: Int? = null
        var hideFlag: Int? = null
        var sort: Int? = null
        var delFlag: Int? = null

    }

    class ServiceHallIconsInfo {


        var id: String = ""
        var pid: String = ""
        var name: String = ""
        var logo: String = ""
        var weUrl: String = ""
        var url: String = ""
        var sort: Int? = null
        /**
         * Nullable here, unlike MyMessageListItem.unRead, which defaults to false.
         */
        var unRead: Boolean? = null
        var type: Int? = null
        var homeFlag: Int? = null
        var homeTabFlag: Int? = null
        var loginFlag: Int = 0
        var jumpFlag: Int = 0
        var thirdFlag: Int? = null
        var itemFlag: Int? = null
        /**
         * Sub-entries reuse HomeColumn, so each child carries its own url and loginFlag.
         */
        var children: MutableList<HomeColumn>? = null

        var logoBak: Any? = null


    }


}
