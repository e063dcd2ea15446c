/* Stand-in for the NewPipe Extractor's link handler: see stubs/org/schabi/newpipe/extractor/Site.kt. */
package org.schabi.newpipe.extractor.services.youtube.linkHandler

import java.net.URI

class YoutubeStreamLinkHandlerFactory private constructor() {

    /** The video id of a watch link (youtube.com/watch?v=ID or youtu.be/ID); throws for anything else. */
    fun getId(url: String?): String {
        val uri = try {
            URI(url?.trim() ?: "")
        } catch (e: Exception) {
            throw IllegalArgumentException("not a link: $url", e)
        }
        val host = uri.host?.removePrefix("www.")?.removePrefix("m.")
        // Only youtu.be and /watch links pass here. The library's factory also reads /embed/ and
        // /shorts/ links, and it throws ParsingException instead.
        val id = when {
            host == "youtu.be" -> uri.path?.removePrefix("/")
            host == "youtube.com" && uri.path == "/watch" ->
                uri.rawQuery?.split("&")?.firstOrNull { it.startsWith("v=") }?.substring(2)
            else -> null
        }
        if (id == null || !ID.matches(id)) throw IllegalArgumentException("not a watch link: $url")
        return id
    }

    companion object {
        private val ID = Regex("[\\w-]{11}")
        private val shared = YoutubeStreamLinkHandlerFactory()

        fun getInstance() = shared
    }
}
