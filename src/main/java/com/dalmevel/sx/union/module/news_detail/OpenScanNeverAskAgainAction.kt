/*
 * Permanent scan denial also ends in showCameraDenied, like camera denials.
 */
package com.dalmevel.sx.union.module.news_detail

fun NewsDetailActivity.OpenScanNeverAskAgainAction() {
    showCameraDenied()
}
