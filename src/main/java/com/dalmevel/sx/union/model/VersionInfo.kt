/*
 * Holds app update data; forceUpdate is an Int flag that defaults to 0, like versionCode.
 */
package com.dalmevel.sx.union.model

class VersionInfo {
    var forceUpdate: Int = 0
    var versionCode: Int = 0
    var versionName: String = ""
    var detail: String = ""
    var url: String = ""

}
