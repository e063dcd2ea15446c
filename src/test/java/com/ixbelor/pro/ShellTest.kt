/*
 * Covers the app shell around search. Drawer items and row sharing must start the right intents
 * and dialogs, and the rate prompt must follow its start count. Permission and error events must
 * show their snackbars, a lost network must be reported, and a saved active package must redirect
 * the start. Boot and update broadcasts must enqueue NotificationWorker, and the worker's outcome
 * is checked. Ad and analytics calls are detected through log lines, and each check reads
 * Robolectric's recorded intents, dialogs and notifications.
 */
package com.ixbelor.pro

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.ui.MainActivity
import com.ixbelor.pro.ui.fragments.PolicyDialogFragment
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.workers.NotificationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import standin.VideoSiteStandIn
import team.androider.library.NotificationCenter
import timber.log.Timber

class ShellTest : AppTest() {
    /**
     * Store page link for this package, which share, rate and the row share must all carry.
     */
    private val store get() = "https://play.google.com/store/apps/details?id=${app.packageName}"

    /**
     * nextStartedActivity consumes the intent, so each call returns only what this item started,
     * or null.
     */
    private fun MainActivity.drawer(item: Int): Intent? {
        binding.mainNavigationView.menu.performIdentifierAction(item, 0)
        idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun `drawer items and the row share give their intents and dialogs`() {
        val activity = start()
        // Share must wrap an intent carrying the store link in a chooser.
        val share = activity.drawer(R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(store, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(store, activity.drawer(R.id.nav_rate)!!.dataString)
        assertEquals(app.getString(R.string.telegram_channel), activity.drawer(R.id.nav_channel)!!.dataString)
        activity.drawer(R.id.nav_privacy)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PolicyDialogFragment") is PolicyDialogFragment)
        activity.drawer(R.id.nav_download_path)
        assertEquals(app.getString(R.string.download_folder_path), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // With activity checking on, starting an unregistered activity fails, so the channel item
        // must fall back to the not-found snackbar. Checking is turned off again for the rest of
        // the test.
        shadowOf(app).checkActivities(true)
        activity.drawer(R.id.nav_channel)
        assertEquals(app.getString(R.string.telegram_not_found), activity.snackbar())
        shadowOf(app).checkActivities(false)

        activity.search("rock")
        waitUntil { activity.results().size == 1 }
        activity.clickRow(0, R.id.button_share)
        // The row share must give the same store link as the drawer share.
        assertEquals(store, shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `the rate dialog shows on the third start and not again once answered`() {
        // Starts 1 and 2 show nothing and the third shows the prompt. After Never, starts 4 to 6
        // show nothing even though 6 is a multiple of three.
        repeat(2) { start() }
        assertNull(ShadowDialog.getLatestDialog())
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Clears the recorded dialogs so the final assert sees only later ones.
        ShadowDialog.reset()
        repeat(3) { start() }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun `permission events ask, a denial offers to try again, a grant confirms`() {
        val activity = start()
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Posting checkPermission must make the activity ask for the storage permission.
        NotificationCenter.post(Events.checkPermission)
        assertTrue(permission[0] in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The result is fed by hand with request code 3. A denial must offer a snackbar whose
        // action asks again, which shows up as a new recorded request.
        activity.onRequestPermissionsResult(3, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.permission_try_message), activity.snackbar())
        val requests = shadowOf(activity).lastRequestedPermission
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertFalse(requests === shadowOf(activity).lastRequestedPermission)
        activity.onRequestPermissionsResult(3, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After a grant, idle(500) lets the confirmation snackbar replace the earlier one.
        idle(500)
        assertEquals(app.getString(R.string.permission_granted_message), activity.snackbar())
    }

    @Test
    fun `error events show their messages`() {
        val activity = start()
        // Each event is posted with its message string id, the same form MediaController uses for
        // extraction errors.
        mapOf(Events.streamingExtractionError to R.string.extraction_error, Events.timeoutError to R.string.timeout_error,
            Events.packageNameNotFoundException to R.string.telegram_not_found).forEach { (event, message) ->
            NotificationCenter.post(event, message)
            idle(500)
            assertEquals(app.getString(message), activity.snackbar())
        }
    }

    @Test
    fun `a lost network shows the snackbar and the network is read afresh`() {
        val activity = start()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertTrue(app.components.utils.isNetworkAvailable)
        connectivity.setActiveNetworkInfo(null)
        // Clearing the active network info leaves the flag true until the lost callback below
        // turns it false.
        assertTrue(app.components.utils.isNetworkAvailable)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals(app.getString(R.string.internet_connection_message), activity.snackbar())
        assertFalse(app.components.utils.isNetworkAvailable)
        // A new activity started while offline must show the snackbar straight away.
        assertEquals(app.getString(R.string.internet_connection_message), start().snackbar())
    }

    @Test
    fun `an installed active package is launched, a missing one is offered in the store`() {
        val other = ComponentName("com.other.app", "com.other.app.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = other.packageName })
            addActivityIfNotPresent(other)
            addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The saved active package is read on start. An installed one with a launcher activity
        // must be launched at once.
        app.components.sharedSaver.activePackageName = other.packageName
        start()
        assertEquals(other, shadowOf(app).nextStartedActivity.component)
        app.components.sharedSaver.activePackageName = "com.missing.app"
        // A missing package gets a dialog whose positive button opens its store page.
        start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.missing.app",
            shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun `receivers enqueue the notification work, and the worker saves the package or retries`() {
        start()
        val work = WorkManager.getInstance(app)
        // The three broadcasts must leave two entries tagged with the worker's class name and only
        // one under ChangePackageWork.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED)) }
        idle()
        assertEquals(2, work.getWorkInfosByTag(NotificationWorker::class.java.name).get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("ChangePackageWork").get().size)
        work.cancelAllWork()

        // The site is set to answer another package. The shared value is put back right after the
        // run so later tests see this app's own package.
        site.activePackage = "com.other.app"
        val request = OneTimeWorkRequestBuilder<NotificationWorker>().build()
        work.enqueue(request)
        waitUntil { work.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
        site.activePackage = app.packageName
        assertEquals("com.other.app", app.components.sharedSaver.activePackageName)
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.update_title), shadowOf(notification).contentTitle)

        // With a site object started and stopped, the fetch fails, and the work must come back
        // ENQUEUED after one attempt, as Result.retry gives.
        VideoSiteStandIn().start().stop()
        val retry = OneTimeWorkRequestBuilder<NotificationWorker>().build()
        work.enqueue(retry)
        waitUntil { work.getWorkInfoById(retry.id).get().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
    }

    @Test
    fun `ads and analytics reach their listeners without a crash`() {
        val logs = mutableListOf<String>()
        // Messages are gathered under a lock because logging may come from threads other than the
        // test's.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                synchronized(logs) { logs.add(message) }
            }
        })
        val activity = start()
        activity.search("lofi")
        waitUntil { activity.results().size == 23 }
        idle(50)
        // Passes once a banner log, an interstitial log and the analytics line for the lofi query
        // have each been seen.
        waitUntil(20) { synchronized(logs) { listOf("banner:", "interstitial:", "analytics: query_search -> lofi").all { p -> logs.any { it.startsWith(p) } } } }
    }
}
