/*
 * Checks a server for a newer build of the app, downloads the APK with a progress dialog, and
 * launches the system installer. checkUpdate gets the installed version code from getAppVersion
 * and queries ApiService on the IO dispatcher. It then either shows VersionUpdateDialog, whose
 * confirm action passes the download URL to confirmListener, or reports the server message through
 * callback. downloadApk streams the response into saveFile, which updates the shared
 * progressDialog on the main dispatcher and then calls installApk. Failures in either coroutine go
 * to its CoroutineErrorHandler.
 */
package com.dalmevel.sx.union.module.version

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.VersionInfo
import com.dalmevel.sx.union.network.ApiService
import com.google.gson.Gson
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateUtils constructor(
    context: Context,
    manager: FragmentManager
) {

    var context: Context = context
        private set

    var fragmentManager: FragmentManager = manager
        private set

    /**
     * Single instance shared by downloadApk and saveFile: it is shown when a download starts and
     * dismissed on completion or in the error handler.
     */
    private val progressDialog: ProgressDialogFragment = ProgressDialogFragment()

    fun checkUpdate(
        scope: CoroutineScope,
        confirmListener: (url: String) -> Unit,
        callback: (msg: String) -> Unit
    ) {
        scope.launch(CoroutineErrorHandler {
            LogUtils.logObject("检测版本更新失败")
        }) {
            // getAppVersion returns an empty string when the package lookup fails, so toLong
            // throws here and the error handler only logs.
            val versionCode = getAppVersion(context)!!.toLong()
            val response = withContext(Dispatchers.IO) {
                RetrofitClient.createService(ApiService::class.java)
                    .checkUpdate(versionCode)
            }

            response.data?.let {
                val versionInfo =
                    Gson().fromJson<VersionInfo>(it.getAsJsonObject("app").toString(), VersionInfo::class.java)
                // An update is offered only for a non-empty URL and a strictly higher server code.
                // For example, installed 12 and server 12 falls through to callback.
                if (versionInfo.url.isNotEmpty() && versionCode < versionInfo.versionCode) {
                    VersionUpdateDialog(context, R.style.MyDialogStyle, versionInfo) {
                        confirmListener(versionInfo.url)
                    }.show()
                } else {
                    callback.invoke(response.msg)
                }
            }
            // Covers only the null-data case, so each response reports its message through
            // callback at most once.
            response.data ?: callback.invoke(response.msg)
        }
    }

    fun downloadApk(scope: CoroutineScope, showUrl: String) {
        scope.launch(CoroutineErrorHandler {
            println("aaa->下载失败")
            Toasty.normal(context, "下载失败").show()
            progressDialog.dismiss()
        }) {
            Toasty.normal(context, "开始下载").show()
            progressDialog.show(fragmentManager, "progressDialog")
            withContext(Dispatchers.IO) {
                val responseBody = RetrofitClient
                    .createService(ApiService::class.java)
                    .downloadFile(showUrl)
                saveFile(responseBody.byteStream(), responseBody.contentLength())
            }
        }
    }

    private suspend fun saveFile(inputStream: InputStream, totalLength: Long) {
        // The millisecond timestamp gives each download its own file name.
        val targetFile =
            File("${context.externalCacheDir?.absolutePath}/${System.currentTimeMillis()}.apk")
        val parentFile = targetFile.parentFile
        // When the directory already exists, FileOutputStream below creates the file itself.
        if (!parentFile.exists()) {
            parentFile.mkdir()
            targetFile.createNewFile()
        }
        var curLength = 0L
        var percent = 0
        // Bytes per percent. For example, a total of 5,000,000 gives 50,000, so after 1,250,000
        // bytes currentProgress is 25.
        val progressStep = (totalLength / 100).toInt()
        val bytes = ByteArray(1024)
        FileOutputStream(targetFile).use { out ->
            inputStream.use {
                var len: Int = it.read(bytes)
                while (len != -1) {
                    out.write(bytes, 0, len)
                    curLength += len
                    // unknown or very small content length gives no progress steps
                    val currentProgress = if (progressStep > 0) (curLength / progressStep).toInt() else 0
                    if (currentProgress >= 1) {
                        // Posts only when the percentage rises, so there are at most about a
                        // hundred switches to the main thread.
                        if (currentProgress > percent) {
                            percent = currentProgress
                            withContext(Dispatchers.Main) {
                                progressDialog.updateProgress(percent)
                            }
                        }
                    }
                    len = it.read(bytes)
                }
            }
        }
        // saveFile runs on the IO dispatcher, so toast and dialog work must switch to Main.
        // Installation starts only after the dialog is gone.
        withContext(Dispatchers.Main) {
            Toasty.normal(context, "下载完成").show()
            progressDialog.dismiss()
        }
        installApk(targetFile)
    }

    private fun installApk(apkFile: File) {
        if (apkFile.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri: Uri
            // From Android N, file URIs passed to other apps raise FileUriExposedException. A
            // FileProvider content URI with a read grant is used instead, and its authority must
            // match a provider declared as the package name plus ".fileprovider".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //provider authorities
                uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    apkFile
                );
                //Granting Temporary Permissions to a URI
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(
                uri,
                "application/vnd.android.package-archive"
            )
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(intent)
        }
    }

    /**
     * Returns the version code as text, using versionCode before Android P and longVersionCode
     * from P on. Returns an empty string for a null context or a failed lookup, and never null.
     */
    fun getAppVersion(context: Context?): String? {
        var version = ""
        if (context != null) {
            try {
                val packageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    version += packageInfo.versionCode;
                } else {
                    version += packageInfo.longVersionCode;
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return version
    }
}
