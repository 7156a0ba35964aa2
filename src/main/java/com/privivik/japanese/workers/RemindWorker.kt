/*
 * Schedules daily word reminders with WorkManager and shows each one as a notification. start
 * enqueues a unique periodic daily request whose first run falls at the preferred start time. Each
 * doWork run picks a random word from a source chosen by the stored category id, posts it, and
 * raises the shared counter numberOfRemind. While reminders remain for the day, it chains a
 * one-time request through startOneTime that spreads them evenly until the end time. The counter
 * sits in the companion object, so every worker in the process shares it; it returns to zero when
 * the quota is met, the end time passes or reminders stop.
 */
package com.privivik.japanese.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.DirectExecutor
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.utils.PreferencesHelper
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class RemindWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    /**
     * Splits the time left until today's end time evenly among the reminders still due. For
     * example, at 14:00 with end 20:00, quantity 5 and numberOfRemind 2, the delay is 6h / 3 = 2h.
     * The guard keeps both the divisor and the delay positive. The one-time work has a unique name
     * apart from WORK_NAME, so REPLACE swaps only the pending one-time reminder and never the
     * periodic request.
     */
    private fun startOneTime() {
        val preferencesHelper = PreferencesHelper(applicationContext)
        val calEnd = Calendar.getInstance()
        // calEnd keeps today's date and the current seconds, so the end moment is today at the
        // chosen hour and minute.
        calEnd[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindEnd
        calEnd[Calendar.MINUTE] = preferencesHelper.minuteRemindEnd
        val calNow = Calendar.getInstance()
        val quantity = preferencesHelper.numberRemind
        if (numberOfRemind < quantity &&
            calEnd.timeInMillis > calNow.timeInMillis
        ) {
            val time = (calEnd.timeInMillis - calNow.timeInMillis) / (quantity - numberOfRemind)
            val notificationWork = OneTimeWorkRequest.Builder(RemindWorker::class.java)
                .setInitialDelay(time, TimeUnit.MILLISECONDS)
                .addTag(TAG).build()
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "$WORK_NAME (today)",
                ExistingWorkPolicy.REPLACE,
                notificationWork
            )
        } else {
            // Reached when the quota is met or the end time has passed, so the next periodic run
            // starts counting from zero.
            numberOfRemind = 0
        }
    }

    override fun doWork(): Result {
        val preferencesHelper = PreferencesHelper(applicationContext)
        val position: Int
        // With reminders switched off, this cancels every tagged request, periodic and one-time,
        // and ends without notifying.
        if (!preferencesHelper.isRemind) {
            stopScheduleReminder(applicationContext)
            return Result.success()
        }
        val word: String?
        val mean: String?
        val phonetic: String?
        val idCategory = preferencesHelper.idRemind
        // Ids -2 and -3 try their own random query and fall back to any random word on null. Id -4
        // takes any random word, and -1 picks a word tied to a random history id. Any other id is
        // read as a category in MyWordDatabase, again with the general fallback.
        val remindWordData =
            when (idCategory) {
                -2L -> MyDatabase.getInstance(applicationContext).randomWordGrammar
                    ?: MyDatabase.getInstance(applicationContext).getRandomWord(
                        applicationContext
                    )
                -3L -> MyDatabase.getInstance(applicationContext).randomWordKanji
                    ?: MyDatabase.getInstance(applicationContext).getRandomWord(
                        applicationContext
                    )
                -4L -> MyDatabase.getInstance(applicationContext).getRandomWord(applicationContext)
                -1L -> {
                    val historyID =
                        MyWordDatabase.getInstance(applicationContext).randomHistory
                    MyDatabase.getInstance(applicationContext).getRandomWord(
                        applicationContext, historyID
                    )
                }
                else -> MyWordDatabase.getInstance(applicationContext)
                    .getRandomWordByIdCategory(idCategory)
                    ?: MyDatabase.getInstance(applicationContext).getRandomWord(applicationContext)
            }
        word = remindWordData.word
        phonetic = remindWordData.phonetic
        position = remindWordData.id
        mean = remindWordData.mean
        // An empty word shows nothing but still counts as one of the day's reminders, since the
        // counter below advances anyway.
        if (!word.isNullOrEmpty()) {
            // With a phonetic reading the title reads as the word followed by the reading in 「」
            // brackets; a blank reading leaves the word alone.
            val title = if (!phonetic.isNullOrBlank()) {
                "$word 「$phonetic」"
            } else {
                word
            }
            makeStatusNotification(word, title, mean.orEmpty(), position)
        }
        // The counter rises only after the notification, so the first reminder of a day uses 0 for
        // its request code and id offset.
        numberOfRemind++
        if (numberOfRemind < preferencesHelper.numberRemind) {
            startOneTime()
        } else {
            numberOfRemind = 0
        }
        return Result.success()
    }

    /**
     * Creating the channel on each call is harmless on Android O and later, because re-creating an
     * existing channel id does not duplicate it. The counter value keeps the PendingIntent request
     * code and the notification id apart for each reminder in a day. For example, the third
     * reminder posts id 13, and the next day's third reminder replaces it.
     */
    private fun makeStatusNotification(
        word: String?,
        title: String,
        message: String,
        position: Int
    ) {
        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = REMIND_NOTIFICATION_CHANNEL_NAME
            val description = REMIND_NOTIFICATION_CHANNEL_DESCRIPTION
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager?
            notificationManager?.createNotificationChannel(channel)
        }

        // Create the notification
        val intent = Intent(applicationContext, SplashActivity::class.java).apply {
            // SplashActivity receives the word and its id under these extra keys.
            putExtra("WORD", word)
            putExtra("POSITION", position)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = android.app.PendingIntent.getActivity(
            applicationContext,
            numberOfRemind,
            intent,
            android.app.PendingIntent.FLAG_ONE_SHOT or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setOngoing(false)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_privivik_notification)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID + numberOfRemind, notification)
    }

    companion object {
        const val TAG = "REMIND_WORKER"
        const val CHANNEL_ID = "REMID_NOTIFICATION"
        const val WORK_NAME = "Remind Word"
        const val NOTIFICATION_ID = 11
        val REMIND_NOTIFICATION_CHANNEL_NAME: CharSequence = "Remind Notifications"
        const val REMIND_NOTIFICATION_CHANNEL_DESCRIPTION =
            "Shows notifications whenever work starts"
        /**
         * Lives only in memory, so it starts again at zero whenever the app process is restarted.
         */
        var numberOfRemind = 0
        /**
         * With isCheck, the state query runs on an IO coroutine because isWorkScheduled suspends,
         * and enqueuing happens only when no live periodic work exists. Without the check, start
         * runs at once and replaces any existing schedule.
         */
        fun startScheduleReminder(context: Context, isCheck: Boolean = true) {
            val coroutineContext = Job() + Dispatchers.IO
            if (isCheck) {
                CoroutineScope(coroutineContext).launch {
                    if (!isWorkScheduled(context))
                        start(context)
                }
            } else
                start(context)
        }

        fun start(context: Context) {
            val preferencesHelper = PreferencesHelper(context)
            val calNow = Calendar.getInstance()
            val calStart = Calendar.getInstance()
            calStart[Calendar.HOUR_OF_DAY] = preferencesHelper.hourRemindStart
            calStart[Calendar.MINUTE] = preferencesHelper.minuteRemindStart
            // If today's start time has already passed, the first run moves to tomorrow. For
            // example, at 21:00 with start 08:00 the initial delay is 11 hours. Calendar's lenient
            // mode carries the extra day into the next month.
            if (calStart.timeInMillis < calNow.timeInMillis) {
                calStart[Calendar.DAY_OF_MONTH] = calNow[Calendar.DAY_OF_MONTH] + 1
            }

            val notificationWork = PeriodicWorkRequest.Builder(
                RemindWorker::class.java,
                1,
                TimeUnit.DAYS
            )
                .setInitialDelay(
                    calStart.timeInMillis - calNow.timeInMillis,
                    TimeUnit.MILLISECONDS
                )
                .addTag(TAG)
                .build()
            try {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    notificationWork
                )
            } catch (e: IllegalStateException) {
                // The exception is printed rather than passed to the caller.
                e.printStackTrace()
            }
        }

        fun stopScheduleReminder(context: Context) {
            numberOfRemind = 0
            // Both the periodic and the one-time requests carry TAG, so this single call stops
            // both.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }

        /**
         * Reports true only when the unique periodic work has exactly one entry and it is BLOCKED,
         * ENQUEUED or RUNNING. An empty list or a finished or cancelled entry gives false.
         */
        private suspend fun isWorkScheduled(context: Context): Boolean {
            val instance = WorkManager.getInstance(context)
            val statuses: ListenableFuture<List<WorkInfo>> = instance.getWorkInfosForUniqueWork(WORK_NAME)
            // Wait for the future without blocking when it is not done yet
            val workInfoList = if (statuses.isDone) {
                try {
                    statuses.get()
                } catch (e: ExecutionException) {
                    // Rethrows the underlying failure instead of the wrapper.
                    throw e.cause ?: e
                }
            } else {
                suspendCancellableCoroutine<List<WorkInfo>> { cancellableContinuation ->
                    statuses.addListener({
                        try {
                            cancellableContinuation.resume(statuses.get())
                        } catch (throwable: Throwable) {
                            val cause = throwable.cause ?: throwable
                            // A cancelled future cancels the waiting coroutine instead of resuming
                            // it with an error.
                            if (throwable is CancellationException) {
                                cancellableContinuation.cancel(cause)
                            } else {
                                cancellableContinuation.resumeWithException(cause)
                            }
                        }
                    }, DirectExecutor.INSTANCE)
                }
            }
            var running = false
            if (workInfoList.size == 1) {
                val state = workInfoList[0].state
                running = state == WorkInfo.State.BLOCKED ||
                    state == WorkInfo.State.ENQUEUED ||
                    state == WorkInfo.State.RUNNING
            }
            return running
        }
    }
}
