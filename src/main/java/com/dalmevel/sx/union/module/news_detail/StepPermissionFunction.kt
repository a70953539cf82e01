package com.dalmevel.sx.union.module.news_detail

import permissions.dispatcher.PermissionRequest

/**
 * Hands the pending request to the activity's proceedPermission.
 */
fun NewsDetailActivity.StepPermissionFunction(request: PermissionRequest) =
    proceedPermission(request)
