package com.ixbelor.pro.data

import com.ixbelor.pro.R
import com.ixbelor.pro.ext.fetchStreamInfo
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.utils.MediaController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import team.androider.library.NotificationCenter
import timber.log.Timber

/** A song of the player: a video's audio stream. */
data class PlayerItem(val videoId: String, val title: String, val url: String) {

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Finds the audio stream of videoId off the main thread and plays it. */
        fun play(videoId: String) {
            scope.launch {
                try {
                    val info = fetchStreamInfo(videoId)
                    val item = PlayerItem(videoId, info.name, info.audioStreams.first().url)
                    withContext(Dispatchers.Main) { MediaController.getInstance().playSong(item) }
                } catch (e: Exception) {
                    Timber.e(e)
                    NotificationCenter.post(Events.streamingExtractionError, R.string.extraction_error)
                }
            }
        }
    }
}
