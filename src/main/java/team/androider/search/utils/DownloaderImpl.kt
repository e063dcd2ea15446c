/*
 * Wraps one shared OkHttpClient behind a lazy singleton. Both calls execute synchronously, so
 * callers must be off the main thread, and `use` closes each response.
 */
package team.androider.search.utils

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP client of the extractor and of the stream size look-ups.
 */
class DownloaderImpl private constructor() {
    private val client = OkHttpClient()

    /** The body of url as text; IOException when it can't be had. */
    fun get(url: String): String = client.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
        it.body!!.string()
    }

    /** Content-Length of url from a HEAD request; IOException when the server gives none. */
    fun getContentLength(url: String): Long =
        client.newCall(Request.Builder().url(url).head().build()).execute().use {
            // A missing or non-numeric header and a non-success status all end in the same
            // IOException.
            it.header("Content-Length")?.toLongOrNull()?.takeIf { _ -> it.isSuccessful }
                ?: throw IOException("no length for $url")
        }

    companion object {
        private val shared by lazy { DownloaderImpl() }

        fun getInstance() = shared
    }
}
