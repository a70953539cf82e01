/*
 * File helpers: choose a directory for pictures, copy an image file into the shared gallery, and
 * compute a file's MD5 as hex.
 */
package com.dalmevel.sx.union.utils

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.security.MessageDigest

object FileUtils {
    fun externalStorageDir(context: Context): String =
        (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir).absolutePath

    fun insertToGallery(context: Context, path: String, displayName: String) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "$displayName.png")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // A failed insert returns without copying anything and without reporting an error.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // The display name gets ".png" appended, for example "photo" becomes "photo.png", whatever
        // the source file's real format.
        context.contentResolver.openOutputStream(uri)?.use { out -> File(path).inputStream().use { it.copyTo(out) } }
    }

    fun md5Of(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
