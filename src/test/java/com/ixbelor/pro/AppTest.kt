/*
 * Base class for the app's Robolectric tests. start() builds MainActivity through its full setup
 * after starting the shared site. The extension helpers read or drive the visible UI, and cleanUp
 * tears down the activities and the process-wide state that would otherwise leak into the next
 * test. Waiting means idling the paused main looper and sleeping so background threads can
 * progress.
 */
package com.ixbelor.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixbelor.pro.ui.MainActivity
import com.ixbelor.pro.ui.fragments.SearchFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import standin.VideoSiteStandIn

/** Starts the app as the host does, against the video-site stand-in, and cleans up what is global. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every activity built by start() is kept so cleanUp can walk each one through pause, stop and
     * destroy.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun start(): MainActivity {
        site.start()
        // site.start() runs before every activity, not only on the first lazy use. setup() drives
        // create, start and resume, and the idle() afterwards runs what the activity posted for
        // now.
        return Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup().get()
            .also { idle() }
    }

    @After
    fun cleanUp() {
        controllers.forEach { it.pause().stop().destroy() }
        // Work is cancelled while the instance still exists. The delegate and the static default
        // instance are then cleared so the next test's application gets a fresh WorkManager.
        WorkManager.getInstance(app).cancelAllWork()
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // Koin keeps a global context that a second start would refuse, so it is stopped here.
        stopKoin()
        // The snackbar queue is global too; a snackbar of this test's window would hold back the next test's.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
    }

    /** Runs what is due on the main thread, moving its clock on by ms. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for background work until check holds, moving the main clock on by ms a round. */
    fun waitUntil(ms: Long = 0, check: () -> Boolean) {
        // 500 rounds with 20 ms sleeps give background threads at least ten seconds. With ms = 20,
        // the main clock may also move ten seconds ahead.
        repeat(500) {
            idle(ms)
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * Walks depth-first from the decor view and keeps only TextViews that are shown, so invisible
     * views and those under hidden parents drop out.
     */
    fun MainActivity.texts(): List<String> = window.decorView.allViews()
        .filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun View.allViews(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

    fun MainActivity.snackbar(): String? = window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun MainActivity.search(query: String) = binding.toolbar.menu.findItem(R.id.search_view)
        .also { it.expandActionView() }.let { (it.actionView as SearchView).setQuery(query, true) }

    /**
     * Page fragments are tagged f plus the page number, as DownloadTest also reads f1 and f2. f0
     * is the search page.
     */
    fun MainActivity.searchFragment() = supportFragmentManager.findFragmentByTag("f0") as SearchFragment

    /**
     * Returns the titles of all adapter items, ad rows included, whether laid out or not.
     */
    fun MainActivity.results() = searchFragment().itemAdapter.adapterItems.map { it.title }

    /** Clicks the button of the result row at position once the list is laid out. */
    fun MainActivity.clickRow(position: Int, button: Int) {
        // idle(50) lets the list lay out. A position that isn't laid out gives a null holder, and
        // the !! fails the test.
        idle(50)
        searchFragment().view!!.findViewById<RecyclerView>(R.id.list)
            .findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).performClick()
    }

    companion object {
        /**
         * Made and started on the first use of site, then shared afterwards.
         */
        val site by lazy { VideoSiteStandIn().start() }
    }
}
