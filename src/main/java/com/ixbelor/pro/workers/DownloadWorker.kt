package com.ixbelor.pro.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ixbelor.pro.ext.components
import kotlinx.coroutines.delay

class DownloadWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val ID = "id"
        const val PERCENTAGE = "percentage"
    }

    override suspend fun doWork(): Result {

        val id = inputData.getLong(ID , -1)

        // Without an id the work still succeeds, returning initial_result instead of progress.
        if(id == -1L) return Result.success(
            workDataOf("initial_result" to 1)
        )

        var progress = getPercentage(id)

        // Report progress every 200 ms until the download completes; a failed or unknown one fails the work
        while(progress < 100){
            if (progress < 0) return Result.failure()
            setProgress(workDataOf(ID to id , PERCENTAGE to progress))
            delay(200)
            progress = getPercentage(id)
        }
        // The final output always reports 100, even if the last reading was higher.
        return Result.success(workDataOf(ID to id , PERCENTAGE to 100))

    }

    private fun getPercentage(id : Long): Int {
        // A download the manager no longer returns reads as -1, as a failed one does.
        return context.components.downloadManager.get(id)?.percentage() ?: -1
    }

}
