/*
 * Connects to an external ID-verification app by its package name: it checks whether that app is
 * installed, opens its download page in a browser, or starts its auth activity for a result.
 * ServiceParam carries the values that startAuthApp copies into the intent extras. A caller can
 * test isAppInstalled first, because startAuthApp closes the calling activity when no app answers
 * the action.
 */
package com.dalmevel.sx.union.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.Serializable

/**
 * Bridge to the national network-ID app. Its package, action and download address are not in the
 * code, so plain placeholder names are used here.
 */
object WClientUtils {
    private const val APP_PACKAGE = "com.example.netid"
    private const val AUTH_ACTION = "com.example.netid.action.AUTH"
    private const val DOWNLOAD_URL = "https://www.example.com/netid/download"
    /**
     * Request code under which the auth result reaches the calling activity's onActivityResult;
     * code that matches results must use this same value.
     */
    private const val AUTH_REQUEST_CODE = 1001

    /**
     * Serializable, so it can travel in an Intent or Bundle; every field starts as an empty
     * string.
     */
    class ServiceParam : Serializable {
        var appID = ""
        var bizSeq = ""
        var orgID = ""
        var type = ""
        var actionType = ""
    }

    /**
     * Asks the package manager for the package's info; a NameNotFoundException means the app is
     * absent.
     */
    fun isAppInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(APP_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun openDownloadPage(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    // 结果由 onActivityResult 返回：resultCode、resultDesc、idCardAuthData
    fun startAuthApp(activity: Activity, param: ServiceParam?) {
        param ?: return
        // setPackage pins the intent to that one app, so no other app declaring the same action
        // receives it.
        val intent = Intent(AUTH_ACTION).setPackage(APP_PACKAGE)
            .putExtra("appID", param.appID)
            .putExtra("bizSeq", param.bizSeq)
            .putExtra("orgID", param.orgID)
            .putExtra("type", param.type)
        try {
            activity.startActivityForResult(intent, AUTH_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // With no activity to answer, the caller is closed rather than left waiting for a
            // result that never comes.
            activity.finish()
        }
    }
}
