/*
 * Fetches a video's stream information and picks downloadable video streams from it.
 * fetchStreamVideosList merges muxed and video-only streams, keeps one per resolution with MPEG-4
 * preferred, and keys the survivors by their fetched file size. withStreamInfo runs the blocking
 * fetch on a shared IO scope and turns any failure into a posted event.
 */
package com.ixbelor.pro.ext

import com.ixbelor.pro.R
import com.ixbelor.pro.utils.Events
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

import team.androider.library.NotificationCenter
import team.androider.search.ext.toFileSize
import team.androider.search.utils.DownloaderImpl

import timber.log.Timber

fun StreamInfo.fetchStreamVideosList(): Flow<HashMap<String, VideoStream>> = flow {
    val videoStreamsList = mutableListOf<VideoStream>()
    val preferredVideoStreams = hashMapOf<String,VideoStream>()
    videoStreams.forEach {
        videoStreamsList.add(it)
    }
    videoOnlyStreams.forEach {
        videoStreamsList.add(it)
    }
    // The first pass stores any stream per resolution and the second overwrites with MPEG-4 ones,
    // so a 720p WebM entry gives way to a 720p MPEG-4 stream; within a pass the later stream of a
    // resolution wins.
    videoStreamsList.forEach {
        preferredVideoStreams[it.resolution] = it
    }
    videoStreamsList.forEach { videoStream ->
        if (videoStream.format == MediaFormat.MPEG_4) {
            preferredVideoStreams[videoStream.resolution] = videoStream
        }
    }
    val map = hashMapOf<String, VideoStream>()
    //Filter Stream
    preferredVideoStreams.values.forEach { videoStream ->
        try {
            val contentLength =
                DownloaderImpl.getInstance().getContentLength(videoStream.url)
            val fileSize = contentLength.toFileSize()
            map[fileSize] = videoStream
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
    emit(map)
}

/** The video site's stream information of videoId; blocks on the network. */
fun fetchStreamInfo(videoId: String): StreamInfo = StreamInfo.getInfo("https://www.youtube.com/watch?v=$videoId")

/**
 * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
 */
private val streamScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs block with the stream information of videoId off the main thread; a failure posts an extraction error. */
fun withStreamInfo(videoId: String, block: suspend (StreamInfo) -> Unit) {
    streamScope.launch {
        try {
            block(fetchStreamInfo(videoId))
        } catch (e: Exception) {
            Timber.e(e)
            NotificationCenter.post(Events.streamingExtractionError, R.string.extraction_error)
        }
    }
}
