/*
 * Backs the library screen with WorkManager info for jobs tagged "download", the repository's
 * saved files grouped by type, and fileDeleted, which emits a file's id once the repository's
 * delete callback runs. Other calls are forwarded to the repository.
 */
package com.ixbelor.pro.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.ixbelor.pro.App
import com.ixbelor.pro.components.Components
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.repositories.LibraryRepository

import kotlinx.coroutines.launch

class LibraryModel(val repo: LibraryRepository, val components: Components) : ViewModel() {
    val status: LiveData<List<WorkInfo>> =
        WorkManager.getInstance(App.appContext).getWorkInfosByTagLiveData("download")
    val files: LiveData<Map<SavedFileType, List<SavedFile>>> = repo.getFiles()

    val fileDeleted: MutableLiveData<Long> = MutableLiveData()

    fun delete(file: SavedFile) {
        components.utils.analyticsLogger(from = "deleted_files", data = file.title)
        repo.delete(file) {
            // postValue is allowed from any thread, so the callback's thread does not matter here.
            fileDeleted.postValue(file.fileId)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            repo.syncDatabase()
        }
    }

    fun retryDownload(file: SavedFile) {
        // Deleting first logs the deletion and emits fileDeleted before the repository retries the
        // same file.
        delete(file)
        repo.retryDownload(file)
    }

    override fun onCleared() {
        super.onCleared()
        repo.onCleared()
    }

    /**
     * Enqueue a new download in WorkManager
     */
    fun enqueueWorkerRequest() {
        components.downloadManager.continuation.enqueue()
    }
}
