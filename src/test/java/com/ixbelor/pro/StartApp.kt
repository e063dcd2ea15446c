/*
 * Starts the main activity, waits for a text beginning with "Rock", opens the navigation drawer
 * without animation, then prints the toolbar title, tab labels, drawer item titles and the
 * non-blank visible texts.
 */
package com.ixbelor.pro

import androidx.core.view.GravityCompat
import org.junit.Test

/**
 * The README's start command: the app from its manifest, then MainActivity through its lifecycle,
 * against the video-site stand-in; prints what the main screen shows.
 */
class StartApp : AppTest() {

    @Test
    fun run() {
        val activity = start()
        idle(2500)
        // VideoSiteStandIn's trending list begins with "Rock anthem live at the stadium", so this
        // waits for loaded content rather than just the layout.
        waitUntil { activity.texts().any { it.startsWith("Rock") } }
        val binding = activity.binding
        binding.drawerLayout.openDrawer(GravityCompat.START, false)
        val menu = binding.mainNavigationView.menu
        println("""
            |=== main screen ===
            |toolbar: ${binding.toolbar.title}
            |tabs: ${(0 until binding.tabLayout.tabCount).map { binding.tabLayout.getTabAt(it)!!.text }}
            |drawer: ${(0 until menu.size()).map { menu.getItem(it).title }}
            |visible texts: ${activity.texts().filter { it.isNotBlank() }}
            |===================""".trimMargin())
    }
}
