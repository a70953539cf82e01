/*
 * A permanent camera denial shows the same showCameraDenied notice.
 */
package com.dalmevel.sx.union.module.news_detail

fun NewsDetailActivity.OpenCameraNeverAskAgainAction() {
    showCameraDenied()
}
