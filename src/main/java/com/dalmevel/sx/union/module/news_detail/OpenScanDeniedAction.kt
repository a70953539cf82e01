/*
 * A denied scan permission shows the same notice as camera denial.
 */
package com.dalmevel.sx.union.module.news_detail

fun NewsDetailActivity.OpenScanDeniedAction() {
    showCameraDenied()
}
