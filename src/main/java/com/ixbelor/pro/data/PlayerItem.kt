/*
 * Describes a song for the player and starts one. play looks up the video's stream info, takes its
 * first audio stream, and hands the item to MediaController. first() throws when the video has no
 * audio stream.
 */
package com.ixbelor.pro.data

import com.ixbelor.pro.ext.withStreamInfo
import com.ixbelor.pro.utils.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A song of the player: a video's audio stream. */
data class PlayerItem(val videoId: String, val title: String, val url: String) {

    companion object {
        /** Finds the audio stream of videoId off the main thread and plays it. */
        fun play(videoId: String) = withStreamInfo(videoId) { info ->
            val item = PlayerItem(videoId, info.name, info.audioStreams.first().url)
            // The lookup runs off the main thread, so the call switches to Dispatchers.Main before
            // touching the player.
            withContext(Dispatchers.Main) { MediaController.getInstance().playSong(item) }
        }
    }
}
