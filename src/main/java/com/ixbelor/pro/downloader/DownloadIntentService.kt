/*
 * Looks up the download whose id rides in the intent built by create and, if the download manager
 * has it, shows a finished notification for it on the service's worker thread.
 */
package com.ixbelor.pro.downloader

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.ixbelor.pro.ext.components

import timber.log.Timber

class DownloadIntentService : IntentService("DownloadIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        Timber.d("onHandleIntent")

        intent ?: return
        val id = intent.getLongExtra(DOWNLOAD_BUNDLE,-1)
        // -1 is the fallback when the extra is absent, so intents not built by create stop here.
        if(id == -1L) return
        val file = components.downloadManager.get(id)
        file?.let {
             components.notificationManager.showFinished(id.toInt(),it)
        }
    }

    companion object{
        private const val DOWNLOAD_BUNDLE = "com.vidmedia.allvideodownloader.download_bundle"
        fun create(context: Context,id: Long): Intent
            = Intent(context,DownloadIntentService::class.java).apply {
                this.putExtra(DOWNLOAD_BUNDLE,id)
            }
    }
}
