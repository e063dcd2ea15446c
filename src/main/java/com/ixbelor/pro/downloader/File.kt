/*
 * A snapshot of one system download: its progress as a percentage and the local file it was
 * written to.
 */
package com.ixbelor.pro.downloader

import android.app.DownloadManager
import android.net.Uri

/**
 * A download as the system's download manager reports it.
 */
class File(
    val id: Long,
    val title: String,
    localUri: String?,
    private val status: Int,
    private val bytesDone: Long,
    private val totalBytes: Long
) {
    /**
     * The stored local URI is parsed and its path is taken as the file, so a download with no URI
     * yet has no file.
     */
    val localFile: java.io.File? = localUri?.let { Uri.parse(it).path }?.let { java.io.File(it) }

    val isFileExists: Boolean
        get() = localFile?.exists() == true

    /**
     * Gives 100 on success, -1 on failure, 0 while the size is unknown, and otherwise the
     * whole-number share done; 2,500,000 of 10,000,000 bytes gives 25.
     */
    fun percentage(): Int = when {
        status == DownloadManager.STATUS_SUCCESSFUL -> 100
        status == DownloadManager.STATUS_FAILED -> -1
        // The total is not positive while the size is unknown, and this case also avoids dividing
        // by zero.
        totalBytes <= 0 -> 0
        else -> (bytesDone * 100 / totalBytes).toInt()
    }
}
