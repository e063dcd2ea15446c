/*
 * Drives downloads end to end. A result row's music or video button must queue the stream URL with
 * DownloadManager, whose Robolectric shadow the test then edits to fake progress, success and
 * failure. The library tabs must mirror each state, and the completion broadcast must start
 * DownloadIntentService. Delete and retry must act on the file and on the queue. A second test
 * checks that without the storage permission nothing is queued.
 */
package com.ixbelor.pro

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.ixbelor.pro.downloader.DownloadIntentService
import com.ixbelor.pro.ext.fetchStreamInfo
import com.ixbelor.pro.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager

class DownloadTest : AppTest() {
    /**
     * The shadow is fetched fresh on each use. Ids 0, 1 and 2 are the requests in the order they
     * were queued.
     */
    private val system get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun request(id: Long) = Shadow.extract<ShadowDownloadManager.ShadowRequest>(system.getRequest(id))

    private fun uri(id: Long) = request(id).uri.toString()

    /** Texts of the rows of a library tab (1 Music, 2 Videos). */
    private fun MainActivity.library(tab: Int): List<String> {
        // Rows are read from the list's laid-out children after a short idle, each as title, a
        // space and the progress text.
        idle(20)
        val list = supportFragmentManager.findFragmentByTag("f$tab")!!.view!!.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.title).text.toString() + " " + it.findViewById<TextView>(R.id.progress).text
        }
    }

    /**
     * Always acts on the first row of the tab.
     */
    private fun MainActivity.clickLibraryRow(tab: Int, button: Int) =
        supportFragmentManager.findFragmentByTag("f$tab")!!.view!!.findViewById<RecyclerView>(R.id.list)
            .getChildAt(0).findViewById<android.view.View>(button).performClick()

    @Test
    fun `music and video downloads queue their streams, show progress, finish, delete and retry`() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        activity.search("rock")
        waitUntil { activity.results().size == 1 }
        activity.clickRow(0, R.id.button_music)
        waitUntil { system.requestCount == 1 }
        // The music button must queue the first audio stream of the chosen clip.
        assertEquals(fetchStreamInfo("clip0000001").audioStreams[0].url, uri(0))
        waitUntil(20) { activity.library(1) == listOf("Rock anthem live at the stadium M4A · 0%") }

        val request = request(0)
        // 50 of 200 bytes must read as 25%. Success then reads 100% whatever the byte counts are.
        request.totalSize = 200
        request.bytesSoFar = 50
        waitUntil(20) { activity.library(1) == listOf("Rock anthem live at the stadium M4A · 25%") }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitUntil(20) { activity.library(1) == listOf("Rock anthem live at the stadium M4A · 100%") }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        // Robolectric records started services without running them. The test therefore checks the
        // extras against DownloadIntentService.create and then runs the service by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadIntentService.create(app, 0).extras!!.toString(), started.extras!!.toString())
        Robolectric.buildService(DownloadIntentService::class.java, started).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.allNotifications.size == 1 }
        assertEquals("Rock anthem live at the stadium",
            shadowOf(notifications.allNotifications[0]).contentText)

        // A real file is written at the request's destination so the delete button can be shown to
        // remove it, not just the row.
        val local = java.io.File(Uri.parse(request.destination.toString()).path!!)
        local.parentFile!!.mkdirs()
        local.writeText("song")
        activity.clickLibraryRow(1, R.id.button_delete)
        waitUntil(20) { activity.library(1).isEmpty() && !local.exists() }

        activity.search("piano")
        waitUntil { activity.results().size == 2 }
        activity.clickRow(1, R.id.button_video)
        // Item 1 of the quality list is 720p, since SearchTest shows the order 360p, 720p, 1080p.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil { system.requestCount == 2 }
        val video = fetchStreamInfo("clip0000006").videoStreams.first { it.resolution == "720p" }.url
        assertEquals(video, uri(1))
        waitUntil(20) { activity.library(2) == listOf("Morning yoga with piano music 720p · 0%") }
        // Retry must queue the same URL as a third request while the tab still holds one row.
        activity.clickLibraryRow(2, R.id.button_retry)
        waitUntil(20) { system.requestCount == 3 && activity.library(2).size == 1 }
        assertEquals(video, uri(2))
        // Failing request 1 and removing request 2 must let every download-tagged work finish, so
        // no worker outlives the test.
        request(1).status = DownloadManager.STATUS_FAILED
        app.getSystemService(DownloadManager::class.java).remove(2)
        waitUntil(20) { WorkManager.getInstance(app).getWorkInfosByTag("download").get().all { it.state.isFinished } }
    }

    @Test
    fun `without the storage permission nothing is queued and the permission is asked for`() {
        val activity = start()
        activity.search("rock")
        waitUntil { activity.results().size == 1 }
        activity.clickRow(0, R.id.button_music)
        // After idle(100) there must be no request and a recorded permission request, and the
        // start message must not have appeared.
        idle(100)
        assertEquals(0, system.requestCount)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(activity.snackbar() == app.getString(R.string.process_start_message))
    }
}
