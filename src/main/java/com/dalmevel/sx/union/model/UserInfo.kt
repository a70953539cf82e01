/*
 * Extends BaseUserInfo with account and profile fields as plain strings, plus an optional nested
 * MemberInfo for membership data. Gson annotations map JSON keys onto some differently named
 * MemberInfo properties.
 */
package com.dalmevel.sx.union.model

import com.custom.baselib.model.BaseUserInfo
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserInfo : BaseUserInfo() {

    var account: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var sex: String = ""
    /**
     * Nullable with a null default, so callers must handle a user without membership data.
     */
    var memberInfo: MemberInfo? = null
    var realName: String = ""
    var payPoints: String = ""
    var weChatId: String = ""
    var selfStationFlag: String = ""
    var stationFlag: String = ""
    var stationUrl: String = ""

    var certId: String = ""


    override fun toString(): String {
        // Lists only some fields, leaving out weChatId, certId and the station fields.
        return "UserInfo(account='$account', nickname='$nickname', avatar='$avatar', sex='$sex', realName='$realName', payPoints='$payPoints', memberInfo=$memberInfo)"
    }

    /**
     * Serializable, so a MemberInfo can be written out by Java serialization.
     */
    class MemberInfo : Serializable {
        var stationCard: String = ""
        var name: String = ""
        var sex: String = ""
        var mobile: String = ""
        var deptName: String = ""
        var deptId: String = ""

        /**
         * The JSON key certificateNum fills cardNo, and epocketNum fills ePocketNum below.
         */
        @SerializedName("certificateNum")
        var cardNo: String = ""
        @SerializedName("epocketNum")
        var ePocketNum: String = ""
        @SerializedName("secondaryOrgDeptId")
        var secondaryOrgDeptId: String = ""
        @SerializedName("secondaryOrgDeptName")
        var secondaryOrgDeptName: String = ""


        override fun toString(): String {
            return "MemberInfo(stationCard='$stationCard', name='$name', sex='$sex', mobile='$mobile', deptName='$deptName', deptId='$deptId', cardNo='$cardNo', ePocketNum='$ePocketNum', secondaryOrgDeptId='$secondaryOrgDeptId', secondaryOrgDeptName='$secondaryOrgDeptName')"
        }
    }

}
