/*
 * Popup advert parsed by Gson: the JSON field "cover" fills url, and loading carries gray mode.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.google.gson.annotations.SerializedName

class PopupInfo {
    @SerializedName("cover")
    var url: String = ""
    var title: String = ""
    var jumpUrl: String = ""
    // 灰色模式
    var loading: Boolean = false
}
