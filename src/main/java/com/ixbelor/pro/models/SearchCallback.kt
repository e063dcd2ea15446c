/*
 * Lets a row set its four actions in one chained expression, because each setter returns the row
 * itself.
 */
package com.ixbelor.pro.models

/**
 * The actions of a search result row; each setter returns the row.
 */
interface SearchCallback<T> {
    fun onDownload(block: (T) -> Unit): T
    fun onDownloadVideo(block: (T) -> Unit): T
    fun onPlay(block: (T) -> Unit): T
    fun onShare(block: (T) -> Unit): T
}
