/*
 * Mutable entry whose fields default to empty text, zero, true, or -1 for logoRes.
 */
package com.dalmevel.sx.union.model

class MyColumnModel {
    var id: String = ""
    var name: String = ""
    var logo: String = ""
    var url: String = ""

    var loginFlag: Int = 0
    var itemFlag: Int = 0
    var type: Int = 0
    var unRead: Boolean = true

    var logoRes: Int = -1

}
