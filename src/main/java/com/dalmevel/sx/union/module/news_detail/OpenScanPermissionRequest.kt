/*
 * Forwards the scan permission request unchanged to proceedPermission, as camera does.
 */
package com.dalmevel.sx.union.module.news_detail

import permissions.dispatcher.PermissionRequest

fun NewsDetailActivity.OpenScanPermissionRequest(request: PermissionRequest) {
    proceedPermission(request)
}
