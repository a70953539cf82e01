/*
 * Wraps a nullable list of HomeModel.HomeColumn entries, null until assigned.
 */
package com.dalmevel.sx.union.model

class HomeColumnParent {

    var dataList: List<HomeModel.HomeColumn>? = null

}
