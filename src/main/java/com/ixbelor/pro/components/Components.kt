/*
 * Holds one lazily built instance of each shared service for the whole application. App creates it
 * once, and context.components reaches it from anywhere. Nothing is constructed until its property
 * is first read.
 */
package com.ixbelor.pro.components

import android.content.Context
import com.ixbelor.pro.database.AppDatabase
import com.ixbelor.pro.downloader.DownloadManager
import kotlinx.serialization.json.Json

/**
 * The app's shared parts, one set per application, reached as context.components.
 */
class Components(context: Context) {
    val utils by lazy { Utils(context) }
    /**
     * Unknown keys in decoded JSON are skipped instead of failing the decode.
     */
    val json by lazy { Json { ignoreUnknownKeys = true } }
    val downloadManager by lazy { DownloadManager(context) }
    val notificationManager by lazy { NotificationsManager(context) }
    val database by lazy { AppDatabase(context) }
    val adsLoader by lazy { AdsLoader(context) }
    val drawerOptions by lazy { DrawerOptions(context) }
    val sharedSaver by lazy { SharedSaver(context) }
}
