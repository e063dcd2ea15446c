/*
 * A library download and whether it is music or video; the search downloads store the audio format
 * name as description for music and the resolution for video.
 */
package com.ixbelor.pro.entity

/**
 * A download of the library; fileId is the download manager's id of it.
 */
data class SavedFile(
    val fileId: Long,
    val title: String,
    val videoId: String,
    val description: String,
    val type: SavedFileType
)

enum class SavedFileType { MUSIC, VIDEO }
