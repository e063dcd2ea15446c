/*
 * Background work that fetches a package name from the config.url address, stores it in the shared
 * saver, and posts an update notification when it differs from this app's package.
 */
package com.ixbelor.pro.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixbelor.pro.ext.components
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import team.androider.search.utils.DownloaderImpl
import timber.log.Timber

/**
 * Reads the package the users should move to from the config address (the system property
 * "config.url"), saves it, and tells the user when it is another app. Retries while it can't be read.
 */
class NotificationWorker(private val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val packageName = try {
            // The fetch blocks, so it runs on the IO dispatcher. A missing property, a failed
            // request or a non-success status all throw and end in a retry, leaving the stored
            // name unchanged.
            withContext(Dispatchers.IO) {
                DownloaderImpl.getInstance().get(System.getProperty("config.url") ?: error("no config address set")).trim()
            }
        } catch (e: Exception) {
            Timber.e(e)
            return Result.retry()
        }
        context.components.sharedSaver.activePackageName = packageName
        if (packageName != context.packageName) context.components.notificationManager.showUpdate(packageName)
        return Result.success()
    }
}
