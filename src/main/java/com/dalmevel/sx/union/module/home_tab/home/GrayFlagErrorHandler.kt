/*
 * Error callback that takes a CustomException and does nothing with it.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.custom.baselib.network.CustomException

object GrayFlagErrorHandler : (CustomException) -> Unit {
    override fun invoke(it: CustomException) {
    }
}
