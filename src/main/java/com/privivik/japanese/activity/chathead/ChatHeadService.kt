/*
 * Runs a foreground service that keeps a draggable floating head on screen and can watch the
 * clipboard, and both open QuickSearchActivity. onCreate posts the ongoing notification and
 * registers the clipboard listener. onStartCommand then builds the floating view once, configured
 * from stored settings, and each drag writes the head's final position back to those settings. The
 * companion's STATE is 1 while the service runs and -1 after a failed window add or after destroy.
 * Ending the floating view stops the service, and onDestroy then removes the view, the
 * notification and the listener.
 */
package com.privivik.japanese.activity.chathead

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.utils.PreferencesHelper
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager

class ChatHeadService : Service(), FloatingViewListener, ClipboardManager.OnPrimaryClipChangedListener {
    private lateinit var preferencesHelper: PreferencesHelper
    private var mFloatingViewManager: FloatingViewManager? = null
    private var clipboardManager: ClipboardManager? = null

    companion object {
        /**
         * Shared across the process: set to 1 in onCreate, and set back to -1 when adding the view
         * fails or the service is destroyed.
         */
        var STATE: Int = -1
        private var NOTIFICATION_ID: Int = 1
        private var PREF_KEY_LAST_POSITION_X: String = "last_position_x"
        private var PREF_KEY_LAST_POSITION_Y: String = "last_position_y"
        /**
         * Holds the last trimmed clipboard text that started a search; copying the same text again
         * is ignored until different text arrives.
         */
        var lastCopied: String = ""

        /**
         * Builds the ongoing notification passed to startForeground. On API 26 and later the
         * channel is created first so the builder's channel id exists, and tapping the
         * notification starts SplashActivity.
         */
        private fun createNotification(context: Context): Notification {
            val channelId: String =
                context.getString(R.string.default_floatingview_channel_id)
            if (Build.VERSION.SDK_INT >= 26) {
                val channel: NotificationChannel =
                    NotificationChannel(channelId, "Notification DictApp", 2)
                channel.setDescription("Chat_head_notification")
                (context.getSystemService("notification") as NotificationManager?)!!.createNotificationChannel(
                    channel
                )
            }
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId).setWhen(
                System.currentTimeMillis()
            ).setContentTitle("DictApp").setSmallIcon(R.drawable.ic_privivik_notification)
                .setColor(
                    ContextCompat.getColor(
                        context, R.color.colorPrimaryDark
                    )
                ).setContentText(
                    context.getResources().getString(R.string.quick_lookup_on)
                )
                .setOngoing(true).setCategory("service").setPriority(
                    0
                )
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, SplashActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            return builder.build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferencesHelper = PreferencesHelper(this)
        STATE = 1
        // The notification id is fixed, so one notification stands for the service for its whole
        // life.
        startForeground(NOTIFICATION_ID, createNotification(this))
        registerClipboard()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands return early once the manager exists, so repeated starts never add
        // a second floating head.
        if (this.mFloatingViewManager != null) {
            return 1
        }
        val metrics: DisplayMetrics = DisplayMetrics()
        (this.getSystemService("window") as WindowManager).defaultDisplay.getMetrics(metrics)
        val chatHeadView: View =
            LayoutInflater.from(this).inflate(R.layout.widget_chathead, null as ViewGroup?, false)
        this.mFloatingViewManager = FloatingViewManager(this, this)
        mFloatingViewManager!!.setFixedTrashIconImage(R.drawable.ic_chathead_trash_x)
        mFloatingViewManager!!.setActionTrashIconImage(R.drawable.ic_chathead_trash_o)
        // This call must come after the manager is created above, because it uses the manager
        // through !!.
        this.loadDynamicOptions()
        val options: FloatingViewManager.Options = loadOptions(metrics)
        // The window can refuse the view with BadTokenException or SecurityException. Either one
        // is logged, STATE is reset to -1 and no click listener is attached.
        try {
            this.mFloatingViewManager!!.addViewToWindow(chatHeadView, options)
            chatHeadView.setOnClickListener { view -> this@ChatHeadService.intentQuickSearch() }
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
            STATE = -1
        } catch (e2: SecurityException) {
            e2.printStackTrace()
            STATE = -1
        }
        return 3
    }

    private fun registerClipboard() {
        // The listener is only added while the copy-to-translate preference is on. The manager is
        // fetched lazily and kept until unregisterClipboard clears it.
        if (preferencesHelper.isCopyToTranslate) {
            if(clipboardManager == null){
                clipboardManager =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            }
            clipboardManager?.addPrimaryClipChangedListener(this)
        }
    }

    private fun unregisterClipboard(){
        if (clipboardManager != null){
            clipboardManager?.removePrimaryClipChangedListener(this)
            // Clearing the field lets a later registerClipboard fetch the service again.
            clipboardManager = null
        }
    }

    private fun intentQuickSearch() {
        // These flags clear any existing task, so each tap opens a fresh QuickSearchActivity that
        // is kept out of recents.
        val intent: Intent = Intent(this, QuickSearchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        ).addFlags(Intent.FLAG_FROM_BACKGROUND).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        ).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        this.startActivity(intent)
    }

    override fun onDestroy() {
        // The floating view is removed before the foreground notification is dropped; after that,
        // STATE and the clipboard listener are reset.
        this.destroyChatHead()
        this.stopForeground(true)
        STATE = -1
        unregisterClipboard()
        super.onDestroy()
    }

    override fun onFinishFloatingView() {
        // When the library reports that the floating view has finished, the whole service stops,
        // which leads to onDestroy.
        this.stopSelf()
    }

    override fun onTouchFinished(isFinishing: Boolean, x: Int, y: Int) {
        // The position is saved only when isFinishing is false. loadOptions reads it back on a
        // later start when saving the last position is enabled.
        if (!isFinishing) {
            preferencesHelper.putInt(PREF_KEY_LAST_POSITION_X, x)
            preferencesHelper.putInt(PREF_KEY_LAST_POSITION_Y, y)
            return
        }
    }

    private fun destroyChatHead() {
        // If removeAllViewToWindow throws IllegalArgumentException, the error is logged and the
        // field keeps its value, because the assignment is skipped.
        try {
            if (this.mFloatingViewManager != null) {
                this.mFloatingViewManager!!.removeAllViewToWindow()
                this.mFloatingViewManager = null
                return
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }


    private fun loadDynamicOptions() {
        // An empty or unknown value leaves the library's default display mode unchanged.
        val displayMode = preferencesHelper.getString("settings_display_mode", "")
        if ("Hide" == displayMode) {
            this.mFloatingViewManager!!.setDisplayMode(2)
        } else if ("Always" == displayMode) {
            this.mFloatingViewManager!!.setDisplayMode(1)
        } else if ("FullScreen" == displayMode) {
            this.mFloatingViewManager!!.setDisplayMode(3)
        }
    }

    private fun loadOptions(metrics: DisplayMetrics): FloatingViewManager.Options {
        val options: FloatingViewManager.Options = FloatingViewManager.Options()
        // A shape name other than these two leaves the library's default shape.
        val shapeCode: String = preferencesHelper.getString("settings_shape","Circle")
        if ("Circle" == shapeCode) {
            options.shape = 1.0f
        } else if ("Rectangle" == shapeCode) {
            options.shape = 1.4142f
        }
        // The margin is stored as a string and parsed with toInt, so it has to hold an integer;
        // the current overMargin serves as the fallback text.
        options.overMargin =
            preferencesHelper.getString("settings_margin", options.overMargin.toString()).toInt()
        // An empty or unknown direction leaves the library's default move direction.
        when (preferencesHelper.getString("settings_move_direction", "")) {
            "Default" -> options.moveDirection = 0
            "Nearest" -> options.moveDirection = 4
            "Fix" -> options.moveDirection = 3
            "Left" -> options.moveDirection = 1
            "Right" -> options.moveDirection = 2
        }
        if (preferencesHelper.getBoolean(
                "settings_save_last_position",
                true
            )
        ) {
            // The library's default coordinates are the fallback when no position has been saved
            // yet.
            val x: Int = options.floatingViewX
            val y: Int = options.floatingViewY
            options.floatingViewX =
                preferencesHelper.getInt(
                    PREF_KEY_LAST_POSITION_X,
                    x
                )
            options.floatingViewY =
                preferencesHelper.getInt(PREF_KEY_LAST_POSITION_Y, y)
        } else {
            val initX: String = preferencesHelper.getString("settings_init_x", "")
            val initY: String = preferencesHelper.getString("settings_init_y", "")
            // Both fractions are required; if either one is empty, the default position stays.
            if (!TextUtils.isEmpty(initX) && !TextUtils.isEmpty(initY)) {
                // Initial position is stored as a fraction of the screen size
                val offset: Int =
                    (48 + 8 * metrics.density).toInt()
                options.floatingViewX = (metrics.widthPixels * java.lang.Float.valueOf(initX)
                    .toFloat() - offset.toFloat()).toInt()
                options.floatingViewY = (metrics.heightPixels * java.lang.Float.valueOf(initY)
                    .toFloat() - offset.toFloat()).toInt()
            }
        }
        options.animateInitialMove =
            preferencesHelper.getBoolean("settings_animation", options.animateInitialMove)
        return options
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onPrimaryClipChanged() {
        // The preference can be turned off while the listener is registered, so the first clip
        // change after that removes the listener instead of starting a search.
        if (!preferencesHelper.isCopyToTranslate){
            unregisterClipboard()
            return
        }
        var text: String
        if (clipboardManager?.primaryClip != null) {
            // Only plain-text clips with at least one item are used, and only the first item is
            // read.
            if (clipboardManager!!.hasPrimaryClip() && clipboardManager!!.primaryClipDescription!!.hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN
                ) &&
                clipboardManager!!.primaryClip!!.itemCount >= 1
            ) {
                val item: ClipData.Item? = clipboardManager!!.primaryClip!!.getItemAt(0)
                if (item != null && item.text != null) {
                    text = item.text.toString()
                    text = text.trim()
                    // Comparison happens after trimming. For example, copying " cat " and then
                    // "cat" starts only one search, because lastCopied already holds "cat".
                    if (text.isNotEmpty() && lastCopied != text) {
                        lastCopied = text
                        preferencesHelper.setLastCopy(text)
                        val intentSearch: Intent =
                            Intent(this, QuickSearchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            ).addFlags(Intent.FLAG_FROM_BACKGROUND).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                            ).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        // The search opens at position 0 with the trimmed text as WORD, and the
                        // same text is also stored through setLastCopy.
                        intentSearch.putExtra("POSITION", 0)
                        intentSearch.putExtra("WORD", text.trim())
                        startActivity(intentSearch)
                    }
                }
            }
        }
    }
}
