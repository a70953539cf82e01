/*
 * Function object taking a PermissionRequest and handing it unchanged to the activity's
 * proceedPermission, with no other logic.
 */
package com.dalmevel.sx.union.module.news_detail

import permissions.dispatcher.PermissionRequest

internal class DownloadPermissionRequestHandler(
    private val activity: NewsDetailActivity
) : (PermissionRequest) -> Unit {
    override fun invoke(request: PermissionRequest) {
        activity.proceedPermission(request)
    }
}
