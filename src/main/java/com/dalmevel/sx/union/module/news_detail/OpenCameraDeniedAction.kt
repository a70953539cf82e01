package com.dalmevel.sx.union.module.news_detail

/**
 * Shared with the scan denial, which also calls openCameraDenied.
 */
fun NewsDetailActivity.OpenCameraDeniedAction() {
    openCameraDenied()
}
