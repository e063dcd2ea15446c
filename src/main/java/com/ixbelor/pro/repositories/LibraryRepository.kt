/*
 * Source of the library's files, grouped by SavedFileType for observers, with operations that
 * delete, retry and sync them; onCleared is for its owner's teardown.
 */
package com.ixbelor.pro.repositories

import androidx.lifecycle.LiveData
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType

interface LibraryRepository {
    fun getFiles(): LiveData<Map<SavedFileType, List<SavedFile>>>

    fun delete(file: SavedFile, onComplete: (() -> Unit)?)

    fun retryDownload(file: SavedFile)

    suspend fun syncDatabase()

    fun onCleared()
}
