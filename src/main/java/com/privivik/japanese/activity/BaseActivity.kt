/*
 * Shared base for the app's activities: each instance is registered on the default EventBus from
 * onCreate to onDestroy, gets its orientation and keep-screen-on flag, and logs events to both
 * Firebase and Facebook through trackEvent. While resumed, and only while the copy-to-translate
 * preference is on, it listens to the clipboard and opens SearchWordActivity for each newly copied
 * plain text. The isStartActivity flag is set by this class's own launches and cleared in
 * onResume, so that onUserLeaveHint starts ChatHeadService only when the user leaves the app, not
 * when the app opens one of its own screens. Settings events that are not handled here go on to
 * onSettingsChange.
 */
package com.privivik.japanese.activity

import android.content.ActivityNotFoundException
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.privivik.japanese.R
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.utils.LocaleHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus

abstract class BaseActivity : AppCompatActivity(), ClipboardManager.OnPrimaryClipChangedListener {
    /**
     * Assigned in onCreate, so calling trackEvent or trackScreen before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var logger: AppEventsLogger
    val preferencesHelper by lazy { PreferencesHelper(this) }
    /**
     * The property's getter already compiles to getPreferencesHelper, so this function takes the
     * JVM name callPreferencesHelper; it returns the same lazy instance.
     */
    @JvmName("callPreferencesHelper") fun getPreferencesHelper() = preferencesHelper
    val myDatabase by lazy { MyDatabase.getInstance(this) }
    var isStartActivity = false
    /**
     * The property's setter already compiles to setStartActivity, so this function is renamed to
     * callSetStartActivity on the JVM.
     */
    @JvmName("callSetStartActivity") fun setStartActivity(isStartActivity: Boolean) { this.isStartActivity = isStartActivity }
    private var clipboardManager: ClipboardManager? = null

    companion object {
        /**
         * Shared by every BaseActivity, so text already searched from one screen is not searched
         * again when the clipboard event reaches another.
         */
        var lastCopied = ""
        /**
         * True from any activity's onPause until the next onResume.
         */
        var isPause = false
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // On API 26 the orientation is left unspecified; on every other level it is locked to
        // portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (preferencesHelper.isKeepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        logger = AppEventsLogger.newLogger(this)
    }

    private fun registerClipboard() {
        if (preferencesHelper.isCopyToTranslate) {
            // The manager is fetched once and kept until unregisterClipboard clears it.
            if (clipboardManager == null) {
                clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            }
            clipboardManager?.addPrimaryClipChangedListener(this)
        }
    }

    private fun unregisterClipboard() {
        if (clipboardManager != null) {
            clipboardManager?.removePrimaryClipChangedListener(this)
            // Dropping the reference makes the next registerClipboard fetch the service again.
            clipboardManager = null
        }
    }

    override fun onPrimaryClipChanged() {
        // The preference can be switched off while listening, so the listener removes itself on
        // the next clipboard change.
        if (!preferencesHelper.isCopyToTranslate) {
            unregisterClipboard()
            return
        }
        if (clipboardManager?.primaryClip != null && clipboardManager?.hasPrimaryClip() == true) {
            // Only plain-text clips are used, and only their first item.
            if (!clipboardManager?.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) return
            if (clipboardManager!!.primaryClip!!.itemCount < 1) return
            val item =
                clipboardManager!!.primaryClip!!.getItemAt(0) ?: return
            item.text ?: return
            // Surrounding whitespace is removed; for example, "  neko \n" becomes "neko", and a
            // clip of only spaces is ignored.
            val content = item.text.toString().trim()
            if (content.isNotEmpty()) {
                // Copying the same text twice in a row opens nothing the second time; the new
                // value is also stored in preferencesHelper.lastCopy.
                if (lastCopied != content) {
                    lastCopied = content
                    preferencesHelper.lastCopy = lastCopied
                    val intent = Intent(this@BaseActivity, SearchWordActivity::class.java)
                    intent.putExtra("TYPE_WORD", "javi")
                    intent.putExtra("Type", "WORD")
                    intent.putExtra("WORD", content)
                    // This goes through the overridden startActivity, which sets isStartActivity,
                    // so leaving for the search screen does not start the chat head.
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The same category and label go to both loggers, each receiving its own Bundle.
     */
    fun trackEvent(action: String, category: String, label: String) {
        val bundleFirebase = Bundle().apply {
            this.putString("category", category)
            this.putString("label", label)
        }
        firebaseAnalytics.logEvent(action, bundleFirebase)

        val bundleFacebook = Bundle().apply {
            this.putString("category", category)
            this.putString("label", label)
        }
        logger.logEvent(action, bundleFacebook)
    }

    fun trackScreen(screenName: String, screenClass: String?) {
        firebaseAnalytics.setCurrentScreen(this, screenName, screenClass)
    }

    override fun onDestroy() {
        if (preferencesHelper.isKeepScreenOn) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        isPause = false
        // Resuming means any launch in progress has finished, so the flag is cleared before a
        // later onUserLeaveHint checks it.
        isStartActivity = false
        super.onResume()
        // When STATE is 1, the service is stopped and STATE is set to 0 on returning to an
        // activity.
        if (ChatHeadService.STATE == 1) {
            ChatHeadService.STATE = 0
            stopService(Intent(this, ChatHeadService::class.java))
        }
        // Clipboard listening lasts only between onResume and onPause.
        registerClipboard()
    }

    override fun onPause() {
        isPause = true
        super.onPause()
        unregisterClipboard()
    }

    protected fun startChatHeadService() {
        //start chathead
        if (!preferencesHelper.enableQuickSearch || isStartActivity || myDatabase.isEmpty()) return
        if (ChatHeadService.STATE != -1) return
        val intent: Intent
        // Up to API 22 the service starts directly; from API 23 it starts only if overlay
        // permission is granted, and otherwise the call does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = Intent(this@BaseActivity, ChatHeadService::class.java)
            ContextCompat.startForegroundService(applicationContext, intent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                intent = Intent(this, ChatHeadService::class.java)
                ContextCompat.startForegroundService(applicationContext, intent)
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Fires when the user leaves for another app or the home screen; the checks in
        // startChatHeadService decide whether the service starts.
        startChatHeadService()
    }

    override fun startActivity(intent: Intent?) {
        isStartActivity = true
        super.startActivity(intent)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * If no activity can handle the intent, or the arguments are rejected, the exception is
     * printed and the flag is reset, so a later leave hint can still start the chat head.
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        isStartActivity = true
        try {
            super.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            isStartActivity = false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            isStartActivity = false
        }
    }

    /**
     * Hook for subclasses that receives every settings event not handled in onEventMainThread; by
     * default it does nothing.
     */
    open fun onSettingsChange(onEvent: EventSettingHelper) {

    }

    /**
     * greenrobot EventBus calls methods named onEventMainThread on the main thread, so the view
     * and window changes below run on the UI thread.
     */
    open fun onEventMainThread(onEvent: EventSettingHelper) {
        when {
            // Listening restarts only if the activity is currently resumed, so turning the setting
            // on from elsewhere does not start listening in a paused activity.
            onEvent.state == EventSettingHelper.StateChange.AUTO_TRANSLATE_COPIED -> if (preferencesHelper.isCopyToTranslate && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                registerClipboard()
            } else {
                unregisterClipboard()
            }
            onEvent.state == EventSettingHelper.StateChange.REMOVE_ADS -> {
                // findViewById returns null in layouts without these views, so both ad steps do
                // nothing there.
                findViewById<FrameLayout>(R.id.flAds)?.removeAllViews()
                val nativeAd: CardView? = findViewById(R.id.adNativeCardView)
                if (nativeAd != null && nativeAd.visibility != View.GONE) {
                    nativeAd.visibility = View.GONE
                }
            }
            onEvent.state == EventSettingHelper.StateChange.KEEP_SCREEN_ON -> {
                if (preferencesHelper.isKeepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            else -> onSettingsChange(onEvent)
        }
    }

    /**
     * Both branches keep only uiMode from the requested override and take every other field from
     * the base context's configuration, the one produced by LocaleHelper.onAttach; on API 21 and
     * 22 that result is also copied into the current resources configuration.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Get new UI mode from the new configuration
                val uiMode = overrideConfiguration.uiMode

                // Take over the base configuration and the activity's resources configuration,
                // keeping only the new UI mode.
                overrideConfiguration.setTo(baseContext.resources.configuration)
                resources.configuration.setTo(overrideConfiguration)
                overrideConfiguration.uiMode = uiMode
            } else {
                val uiMode = overrideConfiguration.uiMode
                overrideConfiguration.setTo(baseContext.resources.configuration)
                overrideConfiguration.uiMode = uiMode
            }
        }
        // A null override reaches the superclass unchanged.
        super.applyOverrideConfiguration(overrideConfiguration)
    }

}
