/*
 * Schedules one run of NotificationWorker thirty seconds after any broadcast reaches this
 * receiver; the intent's action is not checked, so each delivery enqueues another separate
 * request.
 */
package com.ixbelor.pro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixbelor.pro.workers.NotificationWorker;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("BootReceiver::onReceive");

        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .build();
        // Enqueue returns at once; WorkManager runs the request later, outside this brief
        // onReceive call.
        WorkManager.getInstance(context)
                .enqueue(req);
    }
}
