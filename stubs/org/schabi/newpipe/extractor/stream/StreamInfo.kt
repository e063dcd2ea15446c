/* Stand-in for the NewPipe Extractor's stream classes: see stubs/org/schabi/newpipe/extractor/Site.kt. */
package org.schabi.newpipe.extractor.stream

import kotlinx.serialization.json.jsonObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.Site
import org.schabi.newpipe.extractor.Site.list
import org.schabi.newpipe.extractor.Site.text
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory

/**
 * Streams carry only a URL and a format. The library's stream classes also carry an id, a delivery
 * method, bitrates and more.
 */
open class Stream(val url: String, val format: MediaFormat)

class VideoStream(url: String, format: MediaFormat, val resolution: String) : Stream(url, format)

class AudioStream(url: String, format: MediaFormat) : Stream(url, format)

class StreamInfo(
    val name: String,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>
) {
    companion object {
        /** The streams of the video that a watch link names. */
        fun getInfo(url: String): StreamInfo {
            val id = YoutubeStreamLinkHandlerFactory.getInstance().getId(url)
            val info = Site.read("/streams?v=$id").jsonObject
            fun videos(videoOnly: Boolean) = info.list("video")
                .filter { it.text("videoOnly").toBoolean() == videoOnly }
                .map { VideoStream(it.text("url"), MediaFormat.valueOf(it.text("format")), it.text("resolution")) }
            return StreamInfo(info.text("title"), videos(false), videos(true),
                info.list("audio").map { AudioStream(it.text("url"), MediaFormat.valueOf(it.text("format"))) })
        }
    }
}
