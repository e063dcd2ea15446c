/*
 * Checks the main screen's fixed layout: the toolbar title, the Search, Music and Videos tabs in
 * that order, and a five-item navigation drawer.
 */
package com.ixbelor.pro

import androidx.core.view.GravityCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {

    @Test
    fun `main screen shows the toolbar, three tabs and the drawer`() {
        val activity = start()
        val binding = activity.binding
        assertEquals(app.getString(R.string.app_name), binding.toolbar.title)
        assertEquals(listOf("Search", "Music", "Videos"),
            (0 until binding.tabLayout.tabCount).map { binding.tabLayout.getTabAt(it)!!.text })
        // With animate set to false the drawer opens at once, so it can be checked without idling.
        binding.drawerLayout.openDrawer(GravityCompat.START, false)
        assertTrue(binding.drawerLayout.isDrawerOpen(GravityCompat.START))
        assertEquals(5, binding.mainNavigationView.menu.size())
    }
}
