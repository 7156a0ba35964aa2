/*
 * Runs a foreground service that keeps the lock screen feature alive. onCreate posts an ongoing
 * low-importance notification and records the start time in the shared companion field. Each start
 * command either registers a receiver for screen and unlock broadcasts or, when it carries the
 * stop action, turns the lock-screen preference off and stops the service. The notification's
 * switch sends that stop action back to this same service, and tapping its body opens
 * SplashActivity. ScreenOnOffReceiver reads timeStart to decide when a non-premium session ends,
 * and onDestroy clears the preference and unregisters the receiver.
 */
package com.privivik.japanese.activity.lockscreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.utils.PreferencesHelper

class LockScreenService : Service() {
    /**
     * Stays null until the first start command without the stop action, so repeated starts
     * register only one receiver and onDestroy unregisters only when one exists.
     */
    private var screenOnOffReceiver: ScreenOnOffReceiver? = null
    private val preferencesHelper: PreferencesHelper by lazy {
        PreferencesHelper(applicationContext)
    }

    companion object {
        /**
         * Epoch milliseconds of the latest onCreate, or -1 before any; ScreenOnOffReceiver fills
         * it in itself while it is still -1.
         */
        var timeStart: Long = -1
    }

    override fun onCreate() {
        super.onCreate()
        showNotification()
        timeStart = System.currentTimeMillis()
    }

    /**
     * Matched in onStartCommand to tell the notification's stop request apart from ordinary
     * starts.
     */
    private val ACTION_STOP_SERVICE = "stop_service"
    /**
     * START_STICKY lets the system recreate the service after it is killed; such a restart may
     * pass a null intent, which takes the else branch and registers the receiver again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_SERVICE) {
            preferencesHelper.setLockScreen(false)
            stopSelf()
        } else {
            registerScreenOnOffListener()
        }
        return START_STICKY
    }

    private fun showNotification() {
        val channelId = applicationContext.getString(R.string.default_lock_screen_channel_id)
        // Notification channels exist only from API 26, so older versions skip channel creation
        // and the builder does not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Notification Privivik"
            val channel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // VISIBILITY_SECRET keeps this notification from showing on the secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            notificationManager.createNotificationChannel(channel)
        }

        val remoteView = RemoteViews(
            packageName,
            R.layout.layout_notification_lockscreen
        )
        val intentStopService =
            Intent(this, LockScreenService::class.java)
        intentStopService.action = ACTION_STOP_SERVICE
        // Tapping the switch view delivers intentStopService to onStartCommand with the stop
        // action set.
        val pendingIntentStopLockScreen =
            PendingIntent.getService(this, 0, intentStopService, 0)
        remoteView.setOnClickPendingIntent(R.id.switchLockScr, pendingIntentStopLockScreen)
        val notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.ic_privivik_notification)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark))
                .setCustomContentView(remoteView)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val intent = Intent(applicationContext, SplashActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notification.setContentIntent(pendingIntent)
        // Promotes the service to the foreground with a fixed notification id; setOngoing keeps
        // the user from swiping the notification away.
        startForeground(99, notification.build())
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun registerScreenOnOffListener() {
        if (screenOnOffReceiver == null) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            filter.addAction(Intent.ACTION_USER_UNLOCKED)
            screenOnOffReceiver = ScreenOnOffReceiver()
            registerReceiver(screenOnOffReceiver, filter)
        }
    }

    override fun onDestroy() {
        // Clears the preference whichever way the service ends, whether through the stop action,
        // the receiver's one-day limit or the system.
        preferencesHelper.setLockScreen(false)
        stopForeground(true)
        super.onDestroy()
        if (screenOnOffReceiver != null) {
            unregisterReceiver(screenOnOffReceiver)
        }
    }
}
