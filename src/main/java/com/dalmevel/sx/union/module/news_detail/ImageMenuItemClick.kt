/*
 * Each menu choice passes imgUrl and its position to downloadFileToSdCard.
 */
package com.dalmevel.sx.union.module.news_detail

fun NewsDetailActivity.onImageMenuItemClick(
    position: Int,
    text: CharSequence,
    imgUrl: String
) {
    downloadFileToSdCard(imgUrl, position)
}
