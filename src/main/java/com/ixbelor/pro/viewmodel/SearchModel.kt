/*
 * Drives the search screen through SearchRepository. Its LiveData fields are taken from the
 * repository once, at construction. search and the fetch methods run suspend repository calls in
 * viewModelScope, so results reach the UI through those LiveData rather than as return values.
 * Download and clear requests are forwarded directly, and onShare sends the app's store link
 * through a chooser.
 */
package com.ixbelor.pro.viewmodel

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.repositories.SearchRepository
import com.ixbelor.pro.ui.views.SearchItemView

import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.stream.VideoStream

class SearchModel(
    val repo: SearchRepository
) : ViewModel() {

    val searchResult: LiveData<List<SearchItemView>> = repo.getSearchResult()

    val searchError: LiveData<Boolean> = repo.getSearchError()

    /**
     * Counts calls to search, starting at 0.
     */
    val searchCount: MutableLiveData<Int> = MutableLiveData<Int>(0)

    val videoOptionals: LiveData<Triple<String, Array<String>, Collection<VideoStream>>> =
        repo.getVideoOptionals()

    val suggestionResult: LiveData<List<String>> = repo.getSuggestionResult()

    fun search(query: String) {
        App.appContext.components.utils.analyticsLogger(from = "query_search", data = query)
        searchCount.run {
            // value is the last delivered count, so from 0 the next observed value is 1; a null
            // value would post null.
            postValue(value?.plus(1))
        }
        // viewModelScope cancels this search if the model is cleared before the repository
        // returns.
        viewModelScope.launch {
            repo.search(query)
        }
    }

    fun onDownloadMusic(videoId: String) {
        repo.downloadMusic(videoId)
    }

    fun onDownloadVideo(videoId: String, videoStream: VideoStream) {
        repo.downloadVideo(videoId, videoStream)
    }

    fun fetchVideoOptionals(videoId: String) {
        viewModelScope.launch {
            repo.fetchVideoOptionals(videoId)
        }
    }

    fun fetchSuggestionList(query: String) {
        viewModelScope.launch {
            repo.fetchSuggestionList(query)
        }
    }

    fun fetchTrendList() {
        viewModelScope.launch {
            repo.fetchTrendList()
        }
    }

    fun clearResults() {
        repo.clearResults()
    }

    fun onShare(context: Context) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // Built from the running package name, so the link matches whichever app id is installed.
        val text = "https://play.google.com/store/apps/details?id=${context.packageName}"
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_message))
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(shareIntent, ""))
    }
}
