/*
 * Turns a query into a cold flow that, when collected, fetches suggestions over HTTP and emits the
 * parsed list once. With no network or a non-success status it completes without emitting, and
 * parse errors are logged and swallowed.
 */
package com.ixbelor.pro.components

import com.ixbelor.pro.App
import com.ixbelor.pro.ext.components
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class SearchSuggestion {
    private val client by lazy { OkHttpClient() }
    companion object {
        // A setting, so that runs here can point it at this machine.
        private val BASE_URL = System.getProperty("suggest.url", "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt")
    }
    fun fetchSuggestionList(query: String): Flow<List<String>> = flow {
        if (!App.appContext.components.utils.isNetworkAvailable) return@flow
        Timber.d("Query -> $query")
        // The encoded query is appended as the q parameter, so BASE_URL must already carry a query
        // string.
        val request = Request.Builder().url(BASE_URL + "&q=${URLEncoder.encode(query, "utf-8")}").get().build()
        // execute() is a blocking call on the collector's thread.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) return@flow response.close()
        try {
            val res = response.body!!.string()
            // Response looks like ["query",[...]]; the suggestion array is its second element
            val str = App.appContext.components.json.parseToJsonElement(res).jsonArray[1].toString()
            emit(App.appContext.components.json.decodeFromString<List<String>>(str))
        } catch (e: Exception) {
            Timber.e(e)
        }
        // Closing here covers both the emitted path and the logged-error path.
        response.close()
    }
}
