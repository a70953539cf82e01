/*
 * Named group; Gson fills childList from the JSON "children" array, otherwise it stays null.
 */
package com.dalmevel.sx.union.model

import com.google.gson.annotations.SerializedName

class ServiceModel {
    var name: String = ""
    @SerializedName("children")
    var childList: List<MyColumnModel>? = null

}
