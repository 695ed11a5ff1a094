/*
 * Helpers for a file browser that list a folder's visible entries, open a file through a
 * FileProvider content URI with a MIME type guessed from its extension, and format timestamps and
 * byte counts for display. getDirSize totals a folder's size by walking it breadth-first.
 */
package com.selrira.lockphotovideo.hide_folder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList

private const val AUTHORITY = "com.selrira.lockphotovideo.provider"
/**
 * Keeps only non-hidden entries; outside the external storage root the parent folder comes first
 * so the list can navigate up, and when listFiles returns null only that parent is returned.
 */
fun getFilesList(selectedItem: File): List<File> {


    val filesInsideFolder = selectedItem.listFiles()?.let {
        it.filter { !it.isHidden }
    }
    return if (selectedItem == Environment.getExternalStorageDirectory()) {
        filesInsideFolder?.toList() ?: emptyList()
    } else {
        listOf(selectedItem.parentFile) + (filesInsideFolder?.toList()
                ?: emptyList())
    }
}

fun openFile(activity: Activity, selectedItem: File) {
    val uri = FileProvider.getUriForFile(
        activity.applicationContext, AUTHORITY, selectedItem
    )
    val mimeType = getMimeType(uri.toString())
    Intent(Intent.ACTION_VIEW).apply {
        // The read grant lets the app that handles the intent open the provider URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setDataAndType(uri, mimeType)

    }.also {
        activity.startActivity(it)
    }
}

fun getMimeType(url: String): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    // An unknown or missing extension falls back to text/plain.
    return type ?: "text/plain"
}

fun getFileTime(lastUpdatedTime: Long): String {
    val date = Date(lastUpdatedTime)
    @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("dd MMM yyyy HH:mm")
    return format.format(date)
}

fun getSizeInText(size: Long): String {
    val df = DecimalFormat("0.00")
    val sizeKb = 1024.0f
    val sizeMb = sizeKb * sizeKb
    val sizeGb = sizeMb * sizeKb
    val sizeTerra = sizeGb * sizeKb
    val size= size.toFloat()
    return when {
        // Thresholds are powers of 1024 and anything under 1 MB shows as KB, so 512 bytes gives
        // "0.50 KB" and 1572864 gives "1.50 MB"; 1 TB or more gives "-".
        size < sizeMb -> df.format(size / sizeKb) + " KB"
        size < sizeGb -> df.format(size / sizeMb) + " MB"
        size < sizeTerra -> df.format(size / sizeGb) + " GB"
        else -> "-"
    }
}

fun getDirSize(dir: File?): Long {
    var size: Long = 0
    if (dir != null && dir.exists()) {
        // 判断 dir 本身是否是文件
        if (!dir.isDirectory) {
            return dir.length()
        }
        val queue = LinkedList<File>()
        queue.add(dir)
        // Breadth-first walk where every entry's length is added, directories included, and
        // folders that are missing, empty or unreadable are skipped.
        while (queue.isNotEmpty()) {
            val dirTmp = queue.removeAt(0)
            if (!dirTmp.exists()) {
                //如果目录不存在，继续下一个循环
                continue
            }
            val files = dirTmp.listFiles()
            if (files.isNullOrEmpty()) {
                continue
            }
            for (file in files) {
                size += file.length()
                if (file.isDirectory) {
                    queue.add(file)
                }
            }
        }
    }
    return size
}
