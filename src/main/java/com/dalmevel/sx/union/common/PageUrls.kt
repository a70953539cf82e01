/*
 * Builds the front-end page URLs from a base URL, which is read from App once, when the object is
 * first used.
 */
package com.dalmevel.sx.union.common

import com.dalmevel.sx.union.App

/**
 * @description: 常用url地址
 */
object PageUrls {
    private val baseUrl = App.getInstance().getFrontUrl()
    //会员认证
    val memberCertificationUrl = "$baseUrl/pages/initiate/memberCertification?token={0}"
    //工会会员信息声明
    val statementUrl = "$baseUrl/pages/signIn/statement"
    //隐私政策url
    val privacyPolicyUrl = "$baseUrl/pages/privacyPolicy/index"

    val cancellationUrl = "$baseUrl/pages/myInfo/cancellation?token={0}"

    val safetyVerificationUrl = "$baseUrl/pages/modifyMobile/safetyVerification?token={0}"

    val bankStatementUrl = "$baseUrl/pages/bank/statement"

    val bankAccountInfoUrl = "$baseUrl/bank/accountInfo?stationCard="
    val mapUrl = "$baseUrl/subPackages/map/index?token={0}"

}
