/*
 * Queues downloads with Android's download manager and keeps the library in step. download saves a
 * library row under the system id, builds a DownloadWorker chain for that id and posts
 * queueNewDownload. get reads a download's state back as a File. retryDownload fetches the stream
 * again and calls download, so a retry gets a new id. DownloadCompleteReceiver turns the system's
 * completion broadcast into a DownloadIntentService start.
 */
package com.ixbelor.pro.downloader

import android.app.DownloadManager.Query
import android.app.DownloadManager.Request
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.ext.fetchStreamInfo
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.workers.DownloadWorker
import team.androider.library.NotificationCenter
import android.app.DownloadManager as SystemDownloadManager

/**
 * Downloads through Android's download manager, whose ids are the ids of the library's files.
 */
class DownloadManager(private val context: Context) {
    private val system = context.getSystemService(Context.DOWNLOAD_SERVICE) as SystemDownloadManager

    /** The progress work of the download queued last; LibraryModel.enqueueWorkerRequest enqueues it. */
    lateinit var continuation: WorkContinuation
        /**
         * It is lateinit, so reading it before the first download throws; each download replaces
         * it.
         */
        private set

    /** Queues url to the public Downloads folder and adds it to the library. */
    fun download(title: String, videoId: String, description: String, type: SavedFileType, url: String): Long {
        // Every character other than a letter or digit (\w here covers ASCII only), underscore,
        // space, dot or hyphen becomes an underscore, and the type picks the extension; "My Song:
        // Live!" as music becomes "My Song_ Live_.m4a".
        val name = title.replace(Regex("[^\\w .-]"), "_") + if (type == SavedFileType.MUSIC) ".m4a" else ".mp4"
        // The id the system returns becomes the library row's fileId and the worker's input.
        val id = system.enqueue(
            Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        )
        // The row is saved before the event is posted, so the refresh that follows the event
        // already finds it.
        context.components.database.filesDao().insert(SavedFile(id, title, videoId, description, type))
        // beginWith only builds the chain; no work runs until it is enqueued.
        continuation = WorkManager.getInstance(context).beginWith(
            OneTimeWorkRequestBuilder<DownloadWorker>()
                .setInputData(workDataOf(DownloadWorker.ID to id))
                .addTag("download")
                .build()
        )
        // The arguments are posted as id first, then type; LibraryFragment reads args[1] as the
        // type.
        NotificationCenter.post(Events.queueNewDownload, id, type)
        return id
    }

    /**
     * use closes the cursor even on the early return below, because use is inline and closes in a
     * finally block.
     */
    fun get(id: Long): File? = system.query(Query().setFilterById(id)).use {
        // An id the system no longer knows gives null.
        if (!it.moveToFirst()) return null
        File(
            id,
            it.getString(it.getColumnIndexOrThrow(SystemDownloadManager.COLUMN_TITLE)),
            it.getString(it.getColumnIndexOrThrow(SystemDownloadManager.COLUMN_LOCAL_URI)),
            it.getInt(it.getColumnIndexOrThrow(SystemDownloadManager.COLUMN_STATUS)),
            it.getLong(it.getColumnIndexOrThrow(SystemDownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
            it.getLong(it.getColumnIndexOrThrow(SystemDownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        )
    }

    fun getDetails(id: Long) = get(id)

    /**
     * Finds the stream again, the audio one for music and the one of the resolution in description for
     * a video, and queues it. Blocks on the network.
     */
    fun retryDownload(title: String, videoId: String, description: String, type: SavedFileType) {
        // Blocks on the network, so it must not be called on the main thread.
        val info = fetchStreamInfo(videoId)
        // For a video, the first stream whose resolution string equals description is chosen, and
        // first throws when none matches. This works because downloadVideo stores the resolution
        // as the description.
        val url = if (type == SavedFileType.MUSIC) info.audioStreams.first().url
        else (info.videoStreams + info.videoOnlyStreams).first { it.resolution == description }.url
        // download makes a new id and a new row; this method leaves the earlier row as it is.
        download(title, videoId, description, type, url)
    }
}

/** Hands each finished download to DownloadIntentService. */
class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the default when the extra is missing, and such broadcasts are ignored.
        val id = intent.getLongExtra(SystemDownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id != -1L) context.startService(DownloadIntentService.create(context, id))
    }
}
