package com.ixbelor.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.ixbelor.pro.ui.MainActivity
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
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun start(): MainActivity {
        site.start()
        return Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup().get()
            .also { idle() }
    }

    @After
    fun cleanUp() {
        controllers.forEach { it.pause().stop().destroy() }
        WorkManager.getInstance(app).cancelAllWork()
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        stopKoin()
    }

    /** Runs what is due on the main thread, moving its clock on by ms. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for background work until check holds. */
    fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun MainActivity.texts(): List<String> = window.decorView.allViews()
        .filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun View.allViews(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

    fun MainActivity.snackbar(): String? = window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    companion object {
        val site by lazy { VideoSiteStandIn() }
    }
}
