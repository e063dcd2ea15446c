/*
 * Stand-in for the NewPipe Extractor, which no registry here serves: a small replacement with only the
 * members this app calls. It reads the video site as JSON from the address in the system property
 * "extractor.site" (default: the real site), which stubs/standin/VideoSiteStandIn.kt serves here.
 */
package org.schabi.newpipe.extractor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import team.androider.search.utils.DownloaderImpl

/**
 * There are only four formats, each with just a suffix; the NewPipe Extractor's MediaFormat has
 * more, such as 3GPP and MP3, and also carries ids and MIME types.
 */
enum class MediaFormat(val suffix: String) { MPEG_4("mp4"), WEBM("webm"), M4A("m4a"), WEBMA("weba") }

/** A result of a search or of the trending list. */
class StreamInfoItem(val name: String, val url: String)

internal object Site {
    val address: String get() = System.getProperty("extractor.site", "https://www.youtube.com")

    fun read(path: String): JsonElement = Json.parseToJsonElement(DownloaderImpl.getInstance().get(address + path))

    fun items(path: String) = read(path).jsonArray.map {
        StreamInfoItem(it.text("title"), "https://www.youtube.com/watch?v=" + it.text("id"))
    }

    fun JsonElement.text(key: String) = jsonObject.getValue(key).jsonPrimitive.content

    fun JsonObject.list(key: String): JsonArray = getValue(key).jsonArray
}

object SearchInfo {
    /** Videos whose titles hold the query's words. */
    fun getItems(query: String) = Site.items("/search?q=" + URLEncoder.encode(query, "utf-8"))
}

object KioskInfo {
    fun getTrending() = Site.items("/trending")
}
