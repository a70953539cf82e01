package com.dalmevel.sx.union.module.news_detail

/**
 * Shared with the scan denial, which also calls showCameraDenied.
 */
fun NewsDetailActivity.OpenCameraDeniedAction() {
    showCameraDenied()
}
