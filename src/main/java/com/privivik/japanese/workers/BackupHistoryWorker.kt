/*
 * Backs up history in the background through WorkManager. The companion method enqueues a one-time
 * request with no constraints. WorkManager later calls doWork, which gets the database singleton,
 * runs its backup and returns success once that call returns.
 */
package com.privivik.japanese.workers

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.privivik.japanese.database.MyDatabase

class BackupHistoryWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val myDatabase = MyDatabase.getInstance(applicationContext)
        myDatabase.backupHistory(applicationContext)
        return Result.success()
    }

    companion object {
        fun startScheduleBackupHistory(context: Context) {
            try {
                val workManager = WorkManager.getInstance(context)
                val request = OneTimeWorkRequest.Builder(BackupHistoryWorker::class.java).build()
                workManager.enqueue(request)
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        }
    }
}
