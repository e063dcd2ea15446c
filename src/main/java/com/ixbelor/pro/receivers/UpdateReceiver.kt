/*
 * Schedules a NotificationWorker to run every 12 hours, but only on a connected network, whenever
 * this receiver gets a broadcast. The work is unique under WORK_TAG. KEEP means later broadcasts
 * leave an already scheduled request and its period untouched rather than restarting it.
 */
package com.ixbelor.pro.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.ixbelor.pro.workers.NotificationWorker

import java.util.concurrent.TimeUnit

import timber.log.Timber

class UpdateReceiver : BroadcastReceiver() {
    /**
     * Serves as both the request's tag and its unique work name.
     */
    private val WORK_TAG = "ChangePackageWork"
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("UpdateReceiverWorking")
        updateNotificationWork(context)
    }

    private fun updateNotificationWork(context: Context){
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val work = PeriodicWorkRequest.Builder(NotificationWorker::class.java,12,TimeUnit.HOURS)
            .addTag(WORK_TAG)
            .setConstraints(constraints)
            .build()
        WorkManager
            .getInstance(context)
            .enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.KEEP,work)
    }
}
