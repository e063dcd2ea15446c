/*
 * Posts the app's notifications on one channel: a finished download, keyed by its download id, and
 * an update prompt that opens a store page. On Android 8 and later, notifications without a
 * channel are not shown, so the channel is made in init before any notify call can run.
 */
package com.ixbelor.pro.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ixbelor.pro.R
import com.ixbelor.pro.downloader.File

class NotificationsManager(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Creating a channel whose id already exists makes no second channel, so building this
        // class again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
    }

    /** Tells that the download id has finished, naming its file. */
    fun showFinished(id: Int, file: File) = notify(
        id, context.getString(R.string.download_finished), file.title, android.R.drawable.stat_sys_download_done, null
    )

    /** Asks to move to packageName, opening its store page. */
    fun showUpdate(packageName: String) = notify(
        UPDATE_ID, context.getString(R.string.update_title), context.getString(R.string.update_message),
        android.R.drawable.stat_sys_warning,
        PendingIntent.getActivity(context, 0, Utils.storeIntent(packageName), PendingIntent.FLAG_IMMUTABLE)
    )

    /**
     * A notify with an id already showing replaces that notification. Auto-cancel removes it on
     * tap, and a null intent means tapping opens nothing.
     */
    private fun notify(id: Int, title: String, text: String, icon: Int, intent: PendingIntent?) {
        manager.notify(
            id, NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
        )
    }

    private companion object {
        const val CHANNEL = "downloads"
        /**
         * A fixed id, so a new update prompt replaces the earlier one instead of stacking.
         */
        const val UPDATE_ID = -1
    }
}
