/*
 * Measures and clears the app's internal and external cache directories. getCacheSize sums file
 * lengths through a recursive walk and hands the byte total to formatSize, while clearCache
 * deletes each tree depth-first. The object keeps no state, so the calls can come in any order.
 */
package com.dalmevel.sx.union.common

import android.content.Context
import java.io.File
import java.math.BigDecimal

object CacheUtils {

    /**
     * 清除缓存
     */
    fun clearCache(context: Context){
        // The results of both deletions are ignored; externalCacheDir may be null, which
        // deleteFile just turns into false.
        deleteFile(context.cacheDir)
        deleteFile(context.externalCacheDir)
    }

    /**
     * 获取缓存大小
     */
    fun getCacheSize(context: Context): String {
        var size = 0L
        size += getFileSize(context.cacheDir)
        size += getFileSize(context.externalCacheDir)
        return formatSize(size.toDouble())

    }

    /**
     * 删除方法，目录会连同其内容一起删除
     * @param file file对象
     * @return 成功返回true 否则返回false
     */
    private fun deleteFile(file: File?): Boolean {
        // Children go before their directory, because a non-empty directory cannot be deleted. The
        // first child that fails stops the walk and returns false, leaving the rest of the tree in
        // place.
        if (file != null && file.isDirectory) {
            val files = file.list()
            if (files != null) {
                for (i in files.indices) {
                    val isSuccess = deleteFile(File(file, files[i]))
                    if (!isSuccess) {
                        return false
                    }
                }
            }
        }
        return file != null && file.delete()
    }

    /**
     * 获取文件大小（递归统计目录）
     */
    private fun getFileSize(file: File?): Long {
        // Only the contents of the directory are summed. A plain file passed in has no listing, so
        // it yields 0, as do null and a missing path.
        var sizes: Long = 0

        if (file != null && file.exists()) {
            val fileList = file.listFiles()
            if (fileList != null) {
                for (mFile in fileList) {
                    sizes += if (mFile.isDirectory) {
                        getFileSize(mFile)
                    } else {
                        mFile.length()
                    }
                }
            }
        }
        return sizes
    }

    /**
     * Formatted assigned unit
     *
     * @param size      File size
     */
    private fun formatSize(size: Double): String {
        val kiloByte = size / 1024
        // Sizes below 1024 bytes take this early return. Otherwise each step divides by 1024, and
        // the first unit under 1 is rounded half-up to two places: 1536 bytes is 1.5 KB and gives
        // "1.50".
        if (kiloByte < 1) {
            return ""
        }

        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            return BigDecimal(kiloByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + ""
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            return BigDecimal(megaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + ""
        }

        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            return BigDecimal(gigaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + ""
        }
        return BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + ""

    }
}
