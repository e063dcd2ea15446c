/*
 * Gathers context-bound helpers: a network check, an alert dialog builder, an event log line and
 * store-page links. LazyManager records every Resettable it creates, so one reset call makes all
 * of them compute again on their next read. The network check relies on that: its value is kept
 * until someone calls lazyManager.reset().
 */
package com.ixbelor.pro.components

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import kotlin.reflect.KProperty
import timber.log.Timber

class Utils(private val context: Context) {

    /** Values that a network change makes be computed afresh. */
    val lazyManager = LazyManager()

    /**
     * Computed on first read and then kept, so it reflects the network at that moment until the
     * next reset.
     */
    val isNetworkAvailable: Boolean by lazyManager.lazy {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        manager.activeNetworkInfo?.isConnected == true
    }

    /** Stand-in for an analytics service, which this build has none of: the event goes to the log. */
    fun analyticsLogger(from: String, data: String) {
        Timber.i("analytics: $from -> $data")
    }

    /**
     * A dialog needs an activity's context, so one is passed in rather than using the application
     * context this class holds.
     */
    fun createAlertDialog(message: String, title: String, context: Context, onOk: () -> Unit, cancelable: Boolean) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .show()
    }

    /** Opens the store page of packageName. */
    fun goToNewApp(packageName: String) {
        // The stored context is the application's, so the new-task flag is required.
        context.startActivity(storeIntent(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        /**
         * The package name becomes the id parameter of the store's details page.
         */
        fun storeUrl(packageName: String) = "https://play.google.com/store/apps/details?id=$packageName"

        fun storeIntent(packageName: String) = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(packageName)))
    }
}

class LazyManager {
    private val values = mutableListOf<Resettable<*>>()

    /**
     * Registration is locked because values may be created from several threads.
     */
    fun <T> lazy(init: () -> T) = Resettable(init).also { synchronized(values) { values.add(it) } }

    /**
     * After this, each value runs its init again on its next read.
     */
    fun reset() = synchronized(values) { values.forEach { it.reset() } }

    class Resettable<T>(private val init: () -> T) {
        /**
         * Volatile makes a reset on one thread visible to readers on others; each Lazy locks its
         * own computation by default.
         */
        @Volatile
        private var value: Lazy<T> = lazy(init)

        fun reset() {
            // A fresh Lazy is swapped in rather than the old one being cleared, so a reader
            // already inside the old computation still finishes it.
            value = lazy(init)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value.value
    }
}
