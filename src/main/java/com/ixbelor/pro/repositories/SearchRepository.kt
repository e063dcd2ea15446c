/*
 * Searches the video site and loads trending videos, suggestions and a video's stream choices
 * through the extractor, and it starts downloads. Each fetch suspends on Dispatchers.IO and
 * reports by postValue into its LiveData, so observers receive results on the main thread.
 * Failures are logged and turned into searchError or posted events; they are not thrown to the
 * caller. Downloads look up the stream info and hand the chosen stream to DownloadManager, with
 * its format name or resolution as the description.
 */
package com.ixbelor.pro.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.components.SearchSuggestion
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.ext.fetchStreamInfo
import com.ixbelor.pro.ext.fetchStreamVideosList
import com.ixbelor.pro.ext.withStreamInfo
import com.ixbelor.pro.ui.views.SearchItemView
import com.ixbelor.pro.utils.Events
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.KioskInfo
import org.schabi.newpipe.extractor.SearchInfo
import org.schabi.newpipe.extractor.StreamInfoItem
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import org.schabi.newpipe.extractor.stream.VideoStream
import team.androider.library.NotificationCenter
import timber.log.Timber

interface SearchRepository {
    fun getSearchResult(): LiveData<List<SearchItemView>>
    fun getSearchError(): LiveData<Boolean>
    fun getVideoOptionals(): LiveData<Triple<String, Array<String>, Collection<VideoStream>>>
    fun getSuggestionResult(): LiveData<List<String>>
    suspend fun search(query: String)
    suspend fun fetchTrendList()
    suspend fun fetchSuggestionList(query: String)
    suspend fun fetchVideoOptionals(videoId: String)
    fun clearResults()
    fun downloadMusic(videoId: String)
    fun downloadVideo(videoId: String, videoStream: VideoStream)
}

/**
 * The video site through the extractor; results and failures go out through LiveData and events.
 */
class SearchRepositoryImpl : SearchRepository {
    private val searchResult = MutableLiveData<List<SearchItemView>>()
    private val searchError = MutableLiveData<Boolean>()
    private val videoOptionals = MutableLiveData<Triple<String, Array<String>, Collection<VideoStream>>>()
    private val suggestionResult = MutableLiveData<List<String>>()

    override fun getSearchResult(): LiveData<List<SearchItemView>> = searchResult
    override fun getSearchError(): LiveData<Boolean> = searchError
    override fun getVideoOptionals() = videoOptionals
    override fun getSuggestionResult(): LiveData<List<String>> = suggestionResult

    /**
     * Search and trending share load, so each one replaces the same result list.
     */
    override suspend fun search(query: String) = load { SearchInfo.getItems(query) }

    override suspend fun fetchTrendList() = load { KioskInfo.getTrending() }

    /**
     * items runs inside the IO context because the extractor blocks on the network.
     */
    private suspend fun load(items: () -> List<StreamInfoItem>) = withContext(Dispatchers.IO) {
        try {
            // Each row gets the item's name, URL and the id parsed from the URL. A URL the link
            // handler can't parse throws, and the whole load then fails through the catch below.
            searchResult.postValue(items().map {
                SearchItemView(it.name, it.url, YoutubeStreamLinkHandlerFactory.getInstance().getId(it.url))
            })
            // Cleared on every success, so a flag set by an earlier failure does not stick.
            searchError.postValue(false)
        } catch (e: Exception) {
            Timber.e(e)
            // Only a timeout posts the event, but every failure sets the error flag.
            if (e is SocketTimeoutException) NotificationCenter.post(Events.timeoutError, R.string.timeout_error)
            searchError.postValue(true)
        }
    }

    override suspend fun fetchSuggestionList(query: String) = withContext(Dispatchers.IO) {
        try {
            // Each list the flow emits replaces the last one. postValue keeps only the newest
            // value when several arrive before the main thread runs.
            SearchSuggestion().fetchSuggestionList(query).collect { suggestionResult.postValue(it) }
        } catch (e: Exception) {
            // A failure is only logged, and the earlier suggestions stay.
            Timber.e(e)
        }
    }

    override suspend fun fetchVideoOptionals(videoId: String) = withContext(Dispatchers.IO) {
        try {
            fetchStreamInfo(videoId).fetchStreamVideosList().collect { map ->
                val options = map.entries.sortedBy { it.value.resolution.removeSuffix("p").toIntOrNull() }
                // Labels and streams are built from the same sorted list, so label i and stream i
                // are the same option.
                videoOptionals.postValue(Triple(videoId,
                    options.map { "${it.value.resolution} (${it.key})" }.toTypedArray(), options.map { it.value }))
            }
        } catch (e: Exception) {
            Timber.e(e)
            // Every failure here posts the extraction event, and nothing is posted to
            // videoOptionals.
            NotificationCenter.post(Events.streamingExtractionError, R.string.extraction_error)
        }
    }

    /**
     * postValue, so this can be called from any thread.
     */
    override fun clearResults() = searchResult.postValue(emptyList())

    /**
     * Takes the first audio stream, and its format name is stored as the description.
     */
    override fun downloadMusic(videoId: String) = withStreamInfo(videoId) { info ->
        val audio = info.audioStreams.first()
        // The repository holds no context, so it reaches DownloadManager through App.appContext.
        App.appContext.components.downloadManager
            .download(info.name, videoId, audio.format.name, SavedFileType.MUSIC, audio.url)
    }

    /**
     * The resolution is stored as the description; retryDownload later matches streams against it.
     */
    override fun downloadVideo(videoId: String, videoStream: VideoStream) = withStreamInfo(videoId) { info ->
        App.appContext.components.downloadManager
            .download(info.name, videoId, videoStream.resolution, SavedFileType.VIDEO, videoStream.url)
    }
}
