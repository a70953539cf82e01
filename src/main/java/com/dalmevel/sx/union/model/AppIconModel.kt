/*
 * Gson model for one icon entry with id, begin time, end time and type strings. Every field is
 * nullable and starts empty.
 */
package com.dalmevel.sx.union.model

import com.google.gson.annotations.SerializedName

class AppIconModel {

    @SerializedName("id")
    var id: String? = ""

    @SerializedName("begainTime")
    var begainTime: String? = ""

    @SerializedName("endTime")
    var endTime: String? = ""

    @SerializedName("type")
    var type: String ? = ""

    /**
     * A field that Gson sets to null prints as the text null.
     */
    override fun toString(): String {
        return "AppIconModel(id=$id, begainTime=$begainTime, endTime=$endTime, type=$type)"
    }


}
