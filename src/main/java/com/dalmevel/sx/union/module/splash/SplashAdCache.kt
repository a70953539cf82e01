/*
 * Keeps the splash ad image cached under filesDir/sx_ad. queryAd asks the server for
 * app/getCoopen. On code 200 it stores the data object as ad_data and downloads the cover when the
 * expected file is missing or its MD5 differs from "sign". On code 201 it deletes the directory. A
 * download first clears the directory, then streams the body to <id><suffix> and deletes the
 * result if its MD5 does not match. Every OkHttp call is asynchronous, so this work runs on OkHttp
 * callback threads.
 */
package com.dalmevel.sx.union.module.splash

import com.custom.baselib.BaseApplication
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.OkHttpUtil
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.utils.FileUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object SplashAdCache {

    /**
     * 删除广告资源文件夹, 及其下资源
     */
    private fun clearAdDirectory() {
        val adFile = File(App.getInstance().filesDir, "sx_ad")
        deleteRecursively(adFile)
    }

    /**
     * Deletes children before their directory, because File.delete cannot remove a non-empty
     * directory.
     */
    private fun deleteRecursively(file: File) {
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else {
                file.listFiles()?.forEach { deleteRecursively(it) }
                file.delete()
            }
        }
    }

    /**
     * 下载开始
     */
    private fun downloadAdImage(id: String, url: String, md5: String) {
        // The old image is removed before the request starts, so a failed download leaves the ad
        // directory empty.
        clearAdDirectory()
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AdImageCallback(id, url, md5))
    }

    class AdImageCallback(private val id: String, private val url: String, private val md5: String) : Callback {
        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(call: Call, response: Response) {
            val responseBody = response.body()
            // A response without a body is dropped.
            responseBody ?: return
            val inputStream = responseBody.byteStream()
            if (response.isSuccessful) {
                // saveAdStream closes the stream, and on a non-success response the body is closed
                // here instead.
                saveAdStream(inputStream, buildAdPath(id, url), md5)
            } else {
                responseBody.close()
            }
        }
    }

    private fun saveAdStream(stream: InputStream, path: String, md5: String) {
        val pathFile = File(path)
        // A path that resolves outside the ad directory is refused, and the stream is closed
        // unread.
        if (!isInAdDirectory(pathFile)) {
            stream.close()
            return
        }
        val parent = pathFile.parentFile
        if (!parent.exists()) {
            // mkdir creates only sx_ad itself, which works because filesDir already exists.
            parent.mkdir()
        }
        pathFile.createNewFile()
        val buffer = ByteArray(1024)
        var len = 0
        // FileOutputStream truncates any existing file. The use blocks close both streams, and the
        // copy moves up to 1024 bytes per read until read returns -1.
        val fos = FileOutputStream(pathFile)
        fos.use {
            stream.use {
                while (true) {
                    len = stream.read(buffer)
                    if (-1 != len) {
                        fos.write(buffer, 0, len)
                    } else {
                        break
                    }
                }
            }
        }
        // 校验 md5
        val fileMd5 = FileUtils.md5Of(pathFile)
        // The MD5 is checked only after the file is fully written and closed. A mismatch leaves no
        // file, so the next query tries again.
        if (md5 != fileMd5) {
            pathFile.delete()
        }
    }

    private fun isInAdDirectory(file: File): Boolean {
        val adDir = File(App.getInstance().filesDir, "sx_ad").canonicalFile
        // Canonical paths resolve "..", "." and symlinks. An id or suffix that climbs out of sx_ad
        // or into a subfolder produces a different parent and is rejected.
        return file.canonicalFile.parentFile == adDir
    }

    private fun buildAdPath(id: String, url: String): String {
        val filesPath = App.getInstance().filesDir.absolutePath
        // The suffix runs from the last '.' to the end: id "7" with "…/b.jpg" gives "sx_ad/7.jpg",
        // and "b.jpg?v=2" gives "7.jpg?v=2". A URL with no '.' makes substring throw.
        val suffix = url.substring(url.lastIndexOf('.'), url.length)
        return "$filesPath/sx_ad/$id$suffix"
    }

    /**
     * 查询接口
     */
    fun queryAd() {
        LogUtils.logObject("广告:queryAd")
        val client = OkHttpUtil.getClient()
        val request = Request.Builder().url(BaseApplication.baseApp.getServerUrl() + "app/getCoopen").build()
        client.newCall(request).enqueue(AdQueryCallback())
    }

    class AdQueryCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            LogUtils.logObject("广告:e:$e")
        }

        override fun onResponse(call: Call, response: Response) {
            // string() reads the whole body and closes it.
            val body = response.body()?.string()
            body ?: return
            try {
                val json = JSONObject(body)
                LogUtils.logObject("广告 body:$body")
                // A missing code reads as 0, so neither branch runs.
                if (json.optInt("code") == 200) {
                    val data = json.optJSONObject("data")
                    data?.let {
                        // ad_data is saved before the path check, so click data stays current even
                        // when the image is rejected.
                        KeyValueStore.putString("ad_data", data.toString())
                        val id = it.optString("id")
                        val cover = it.optString("cover")
                        val sign = it.optString("sign")
                        val adFilePath = buildAdPath(id, cover)
                        val adFile = File(adFilePath)
                        if (!isInAdDirectory(adFile)) {
                            return@let
                        }
                        // A file whose MD5 already matches "sign" is kept, and no download
                        // happens.
                        if (adFile.exists()) {
                            if (sign != FileUtils.md5Of(adFile)) {
                                downloadAdImage(id, cover, sign)
                            }
                        } else {
                            downloadAdImage(id, cover, sign)
                        }
                    }
                } else if (json.optInt("code") == 201) {
                    // 清空当前广告
                    clearAdDirectory()
                }
            } catch (e: Exception) {
                // JSON errors and the substring exception from buildAdPath end up here and are
                // only printed.
                e.printStackTrace()
            }
        }
    }
}
