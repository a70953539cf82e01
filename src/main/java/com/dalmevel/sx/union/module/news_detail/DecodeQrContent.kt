package com.dalmevel.sx.union.module.news_detail

import cn.bertsir.zbar.utils.QRUtils

/**
 * Reads and decodes an image file, so scanQrImage runs it on the background dispatcher.
 */
fun NewsDetailActivity.decodeQrContent(path: String) =
    QRUtils.getInstance().decodeQRcode(path)
