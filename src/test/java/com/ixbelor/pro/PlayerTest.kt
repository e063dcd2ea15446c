/*
 * Plays songs from search results through the real MediaController on Robolectric's shadow
 * MediaPlayer. It checks that the mini player appears above the pager, toggles pause, swaps songs
 * in place, and closes and is rebuilt.
 */
package com.ixbelor.pro

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixbelor.pro.ext.fetchStreamInfo
import com.ixbelor.pro.ui.views.MiniPlayerView
import com.ixbelor.pro.utils.MediaController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class PlayerTest : AppTest() {

    @Test
    fun `play shows the mini player, pauses and resumes, replaces the song and closes`() {
        val activity = start()
        listOf("clip0000002", "clip0000006").forEach {
            // Registers a 60 s duration and a 10 ms preparation delay for both audio URLs the
            // player will be given.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fetchStreamInfo(it).audioStreams[0].url),
                ShadowMediaPlayer.MediaInfo(60_000, 10))
        }
        activity.search("piano")
        waitUntil { activity.results().size == 2 }
        activity.clickRow(0, R.id.button_play)
        waitUntil(20) { activity.findViewById<TextView>(R.id.music_title)?.text == "Jazz piano for a rainy night" }
        val player = activity.findViewById<MiniPlayerView>(R.id.mini_player)
        // While the mini player shows, the pager is constrained below it. After closing, it sits
        // below the app bar again.
        assertEquals(R.id.mini_player, (activity.binding.pager.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        val button = player.findViewById<ImageView>(R.id.play_pause_button)
        // The paused flag and the icon change within the click itself, so they are checked without
        // idling.
        button.performClick()
        assertEquals(true, MediaController.getInstance().isSongPaused)
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(false, MediaController.getInstance().isSongPaused)
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(button.drawable).createdFromResId)

        activity.clickRow(1, R.id.button_play)
        waitUntil(20) { player.findViewById<TextView>(R.id.music_title).text == "Morning yoga with piano music" }
        // A count of exactly one beyond the container's three other children shows the second song
        // reused the mini player.
        assertEquals(1, activity.binding.container.childCount - 3)

        player.findViewById<ImageView>(R.id.close_player).performClick()
        // Close clears the controller at once; the view is removed later.
        assertNull(MediaController.getInstance().playingSongObject)
        waitUntil(50) { activity.findViewById<MiniPlayerView>(R.id.mini_player) == null }
        assertEquals(R.id.app_bar_layout, (activity.binding.pager.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        // Waits for the list to hold more than the two piano results. Row 1 is then expected to be
        // the jazz track.
        waitUntil(50) { activity.results().size > 2 }
        activity.clickRow(1, R.id.button_play)
        waitUntil(20) { activity.findViewById<TextView>(R.id.music_title)?.text == "Jazz piano for a rainy night" }
        // The old view keeps its last title, so a new mini player was made rather than the old one
        // reused.
        assertEquals("Morning yoga with piano music", player.findViewById<TextView>(R.id.music_title).text)
    }
}
