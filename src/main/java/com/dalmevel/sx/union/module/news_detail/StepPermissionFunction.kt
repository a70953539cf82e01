package com.dalmevel.sx.union.module.news_detail

import permissions.dispatcher.PermissionRequest

/**
 * Hands the pending request to the activity's requestPermission.
 */
fun NewsDetailActivity.StepPermissionFunction(request: PermissionRequest) =
    requestPermission(request)
