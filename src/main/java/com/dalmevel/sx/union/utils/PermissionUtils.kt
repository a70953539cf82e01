/*
 * Chooses the runtime permissions for image storage and camera by SDK level, and tells whether an
 * activity still lacks any permission in a given set.
 */
package com.dalmevel.sx.union.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {
    val STORAGE_PERMISSIONS = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA) + STORAGE_PERMISSIONS

    /**
     * Returns true when activity is null or any permission is not granted; an empty array with a
     * non-null activity gives false.
     */
    fun hasMissingPermissions(activity: Activity?, permissions: Array<String>): Boolean =
        activity == null || permissions.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
}
