/*
 * Subclass of the JPush JCommonService that adds no behaviour.
 */
package com.dalmevel.sx.union.jpush

import cn.jpush.android.service.JCommonService

class JPushService: JCommonService() {
}
