/*
 * Stand-in for the video site, the suggestion service and the app's config address, which can't be
 * had here: one small HTTP server on this machine with a small catalogue. It serves the JSON that the
 * extractor replacement reads (search, trending, a video's streams), the media bytes (HEAD gives
 * Content-Length), suggestions in the ["query",[...]] form and the active package name.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VideoSiteStandIn(var activePackage: String = "com.ixbelor.pro") {

    class Video(val id: String, val title: String)

    /** Format, resolution (empty for audio), whether video only, and size in bytes for each stream of a video. */
    private class Media(val format: String, val resolution: String, val videoOnly: Boolean, val bytes: Long)

    val videos = (1..20).map { Video("lofi%07d".format(it), "Lofi study beats vol. $it") } + listOf(
        "Rock anthem live at the stadium", "Jazz piano for a rainy night", "Cooking pasta in ten minutes",
        "Guitar lesson for beginners", "Ocean waves sleep sounds", "Morning yoga with piano music"
    ).mapIndexed { i, title -> Video("clip%07d".format(i + 1), title) }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val address get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            }
        }
        server.start()
    }

    /** Points the app's settings (system properties) at this server. */
    fun start(): VideoSiteStandIn {
        System.setProperty("extractor.site", address)
        System.setProperty("suggest.url", "$address/complete/search?client=firefox&ds=yt")
        System.setProperty("config.url", "$address/config")
        return this
    }

    fun stop() = server.stop(0)

    private fun media(index: Int) = listOf(
        Media("MPEG_4", "360p", false, 2_400_000L + index * 1_000),
        Media("WEBM", "360p", false, 2_100_000L + index * 1_000),
        Media("MPEG_4", "720p", false, 7_800_000L + index * 1_000),
        Media("WEBM", "1080p", true, 15_500_000L + index * 1_000),
        Media("M4A", "", false, 3_100_000L + index * 1_000)
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "utf-8")
        }
        when {
            path == "/search" -> {
                val words = query["q"].orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
                // A video matches only if its lowercased title contains every query word, so an
                // empty or blank query finds nothing; the real site ranks results instead of
                // requiring each word.
                json(exchange, list(videos.filter { v -> words.isNotEmpty() && words.all { it in v.title.lowercase() } }))
            }
            // This is a fixed list of ten: the six clip videos, then lofi volumes 1 to 4. The real
            // trending list changes over time.
            path == "/trending" -> json(exchange, list(videos.takeLast(6) + videos.take(4)))
            path == "/streams" -> {
                val index = videos.indexOfFirst { it.id == query["v"] }
                if (index < 0) return reply(exchange, 404, "no video")
                json(exchange, buildJsonObject {
                    put("title", videos[index].title)
                    val streams = media(index).mapIndexed { n, m ->
                        buildJsonObject {
                            put("url", "$address/media/${videos[index].id}/$n")
                            put("format", m.format)
                            put("resolution", m.resolution)
                            put("videoOnly", m.videoOnly.toString())
                        }
                    }
                    put("video", JsonArray(streams.dropLast(1)))
                    put("audio", JsonArray(streams.takeLast(1)))
                }.toString())
            }
            path.startsWith("/media/") -> {
                val index = videos.indexOfFirst { it.id == path.split("/")[2] }
                val stream = media(index.coerceAtLeast(0)).getOrNull(path.substringAfterLast("/").toIntOrNull() ?: -1)
                if (index < 0 || stream == null) return reply(exchange, 404, "no media")
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", stream.bytes.toString())
                    exchange.sendResponseHeaders(200, -1)
                    exchange.close()
                } else {
                    exchange.sendResponseHeaders(200, stream.bytes)
                    // The body is zero bytes written in 1000-byte blocks, not media. It fills
                    // Content-Length exactly only because every size here is a multiple of 1000.
                    exchange.responseBody.use { out -> repeat((stream.bytes / 1000).toInt()) { out.write(ByteArray(1000)) } }
                }
            }
            path == "/complete/search" -> {
                val typed = query["q"].orEmpty()
                val found = videos.map { it.title }.filter { it.contains(typed, ignoreCase = true) }.take(8)
                json(exchange, buildJsonArray { add(JsonPrimitive(typed)); add(JsonArray(found.map(::JsonPrimitive))) }.toString())
            }
            path == "/config" -> reply(exchange, 200, activePackage)
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun list(found: List<Video>) = JsonArray(found.map { buildJsonObject { put("id", it.id); put("title", it.title) } }).toString()

    private fun json(exchange: HttpExchange, body: String) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply(exchange, 200, body)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
