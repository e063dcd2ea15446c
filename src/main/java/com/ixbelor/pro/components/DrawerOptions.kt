/*
 * Carries out the navigation drawer's actions: open the channel link from resources, open the
 * app's store page, or share the store link. Each action starts an activity from a plain context.
 */
package com.ixbelor.pro.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixbelor.pro.R
import com.ixbelor.pro.utils.Events
import team.androider.library.NotificationCenter

class DrawerOptions(private val context: Context) {

    fun joinTelegram() {
        try {
            // When no installed app can open the link, an event with the message resource is
            // posted for a listener to show.
            start(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.telegram_channel))))
        } catch (e: ActivityNotFoundException) {
            NotificationCenter.post(Events.packageNameNotFoundException, R.string.telegram_not_found)
        }
    }

    fun rateApp() = start(Utils.storeIntent(context.packageName))

    fun shareGpURL() = start(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_message))
                .putExtra(Intent.EXTRA_TEXT, Utils.storeUrl(context.packageName)),
            ""
        )
    )

    /**
     * App builds Components, and so this class, with the application context, which has no task of
     * its own. Starting an activity from it therefore needs FLAG_ACTIVITY_NEW_TASK.
     */
    private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
