/*
 * Holds saved files grouped by type in LiveData and runs deletes and download retries off the main
 * thread. Loads launch on a Main scope tied to job and switch to IO for the DAO queries.
 * syncDatabase just reruns that load, and onCleared cancels job.
 */
package com.ixbelor.pro.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.autodesk.coroutineworker.CoroutineWorker
import com.ixbelor.pro.App
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryRepositoryImpl : LibraryRepository {
    private var job: CompletableJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)
    private val _files = MutableLiveData<Map<SavedFileType, List<SavedFile>>>()

    /**
     * Construction starts the first load, so getFiles can hand out LiveData that has no value yet.
     */
    init {
        initializeSource()
    }

    private fun initializeSource() {
        uiScope.launch {
            _files.postValue(getFilesFromDB())
        }
    }

    override fun getFiles(): LiveData<Map<SavedFileType, List<SavedFile>>> {
        return _files
    }

    /**
     * Removes the database row first. After short pauses it deletes the local file only when the
     * download manager has details reporting it exists, then calls onComplete.
     */
    override fun delete(file: SavedFile, onComplete: (() -> Unit)?) {
        CoroutineWorker.execute {
            App.appContext.components.database.filesDao().deleteFile(file)
            delay(200)
            val fileDetails = App.appContext.components.downloadManager.getDetails(file.fileId)
            if (fileDetails != null && fileDetails.isFileExists) fileDetails.localFile?.delete()
            delay(200)
            onComplete?.invoke()
        }
    }

    override fun retryDownload(file: SavedFile) {
        CoroutineWorker.execute {
            file.run {
                App.appContext.components.downloadManager.retryDownload(
                    title,
                    videoId,
                    description,
                    type
                )
            }
            delay(500)
            syncDatabase()
        }
    }

    /**
     * The map always has exactly MUSIC and VIDEO keys.
     */
    internal suspend fun getFilesFromDB(): Map<SavedFileType, List<SavedFile>> {
        return withContext(Dispatchers.IO) {
            mapOf(
                SavedFileType.MUSIC to App.appContext.components.database.filesDao()
                    .getFilesByType(SavedFileType.MUSIC),
                SavedFileType.VIDEO to App.appContext.components.database.filesDao()
                    .getFilesByType(SavedFileType.VIDEO)
            )
        }
    }

    override suspend fun syncDatabase() {
        initializeSource()
    }

    /**
     * After this, launches on uiScope never run, so syncDatabase no longer refreshes _files.
     */
    override fun onCleared() {
        job.cancel()
    }
}
