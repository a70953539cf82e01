/*
 * Forwards the camera permission request unchanged to proceedPermission.
 */
package com.dalmevel.sx.union.module.news_detail

import permissions.dispatcher.PermissionRequest

fun NewsDetailActivity.OpenCameraPermissionRequest(request: PermissionRequest) {
    proceedPermission(request)
}
