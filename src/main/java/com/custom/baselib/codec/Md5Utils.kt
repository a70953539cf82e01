/*
 * Turns a string into its MD5 digest, written as 32 lowercase hex characters with two per byte, or
 * returns an empty string if MD5 is unavailable.
 */
package com.custom.baselib.codec

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Utils {

    /**
     * 对字符串进行MD5加密
     * @param text 明文字符串
     * @return 密文字符串
     */
    fun md5(text: String): String {
        try {
            val instance = MessageDigest.getInstance("MD5")
            val digest = instance.digest(text.toByteArray())
            val sb = StringBuffer()
            for (b in digest) {
                // Masking with 0xff reads the byte as unsigned, so -1 becomes 255 and prints as
                // ff.
                val i = b.toInt() and 0xff
                var hexString = Integer.toHexString(i)
                // Pads values below 16, so 10 gives a and is written as 0a.
                if (hexString.length < 2) {
                    hexString = "0" + hexString
                }
                sb.append(hexString)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            // 当加密算法不可用的时候抛出
            e.printStackTrace()
        }
        return ""
    }
}
