/*
 * Exercises the search page against the site. Each query must replace the list, and a large answer
 * gets ad rows. No match shows the can-search text, and a link query clears the list. Typed
 * letters give suggestions, trending fills the list after start, the video button lists qualities
 * with sizes, and an unreachable site shows the search error.
 */
package com.ixbelor.pro

import android.Manifest
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.VideoSiteStandIn

class SearchTest : AppTest() {

    @Test
    fun `queries show their own matches, ad rows from 18 results, the empty text, and a link clears`() {
        val activity = start()
        activity.search("rock")
        waitUntil { activity.results() == listOf("Rock anthem live at the stadium") }
        activity.search("piano")
        waitUntil { activity.results() == listOf("Jazz piano for a rainy night", "Morning yoga with piano music") }
        idle(50)
        // After layout, the visible rows must show the adapter's titles in the same order.
        assertEquals(activity.results(), activity.searchFragment().view!!.findViewById<RecyclerView>(R.id.list)
            .let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() } })
        activity.search("lofi beats")
        waitUntil { activity.results().size == 23 }
        val rows = activity.searchFragment().itemAdapter.adapterItems
        // The 23 rows are 20 results plus ad rows at 1, 9 and 17: one after the top result, then
        // every eighth row.
        assertEquals(listOf(1, 9, 17), rows.indices.filter { !rows[it].isItem })
        assertEquals("Lofi study beats vol. 1", rows[0].title)
        activity.search("nothing like this")
        val canSearch = activity.searchFragment().view!!.findViewById<TextView>(R.id.can_search)
        waitUntil { activity.results().isEmpty() && canSearch.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.youtube_link_error), canSearch.text)
        activity.search("rock")
        waitUntil { activity.results().size == 1 }
        // A link instead of words must empty the list rather than search for the text.
        activity.search("https://www.youtube.com/watch?v=clip0000001")
        waitUntil { activity.results().isEmpty() }
    }

    @Test
    fun `typing three letters shows suggestions and picking one searches it`() {
        val activity = start()
        val searchView = activity.binding.toolbar.menu.findItem(R.id.search_view)
            .also { it.expandActionView() }.actionView as SearchView
        searchView.setQuery("gui", false)
        // setQuery without submit only types the letters. idle(600) moves the main clock on so a
        // delayed lookup can run.
        idle(600)
        waitUntil { activity.suggestionAdapter.count == 1 }
        activity.suggestionAdapter.getView(0, null, FrameLayout(activity)).performClick()
        waitUntil { activity.results() == listOf("Guitar lesson for beginners") }
    }

    @Test
    fun `the trending list shows two seconds after start`() {
        val activity = start()
        idle(2100)
        // idle(2100) passes the two-second mark. The first six of the ten rows must be the site's
        // last six videos, in order.
        waitUntil { activity.results().size == 10 }
        assertEquals(site.videos.takeLast(6).map { it.title }, activity.results().take(6))
    }

    @Test
    fun `the video button offers each quality with its size`() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        activity.search("rock")
        waitUntil { activity.results().size == 1 }
        activity.clickRow(0, R.id.button_video)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Each label is a resolution followed by its size, in the same form toFileSize gives.
        assertEquals(listOf("360p (2.3 MB)", "720p (7.5 MB)", "1080p (14.8 MB)"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
    }

    @Test
    fun `a search with the site unreachable shows the search error`() {
        val activity = start()
        // A second site object, started and then stopped, must make the search end in the error
        // snackbar.
        VideoSiteStandIn().start().stop()
        activity.search("rock")
        waitUntil { activity.snackbar() == app.getString(R.string.search_error) }
    }
}
