/*
 * Assigns each app event a distinct integer id, counting up from 1 in declaration order.
 */
package com.ixbelor.pro.utils

object Events {
    var totalEvents = 1

    /**
     * Properties initialise in order and totalEvents++ yields the old value, so ids run 1 to 13;
     * toEventsList covers only 1..11.
     */
    val playerDidStartPlaying = totalEvents++
    val songPlayingProgressDidChanged = totalEvents++
    val songPlayingDidReset = totalEvents++
    val songPlayingStateChanged = totalEvents++
    val songPlayingDidStarted = totalEvents++
    val songPlayingDidSeek = totalEvents++
    val fileLoaded = totalEvents++
    val checkPermission = totalEvents++
    val streamingExtractionError = totalEvents++
    val timeoutError = totalEvents++
    val packageNameNotFoundException = totalEvents++
    val queueNewDownload = totalEvents++

    val tabStateChanged = totalEvents++

    fun toEventsList(): List<Int> = (playerDidStartPlaying..packageNameNotFoundException).toList()
}
