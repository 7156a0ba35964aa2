/*
 * Application object that sets up the process at start: it applies the saved theme, schedules
 * reminders when enabled, runs AdBlocker.init on API 21 and above, starts GetLocationWorker, and
 * wraps the base context through LocaleHelper. It also serves as the app's SpeakCallback,
 * forwarding speech requests and the success listener to one SpeakTextHelper, which holds this
 * application only through a WeakReference.
 */
package com.privivik.japanese

import android.content.Context
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.AdBlocker
import com.privivik.japanese.utils.LocaleHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.SpeakTextHelper
import com.privivik.japanese.utils.ThemeHelper
import com.privivik.japanese.workers.GetLocationWorker
import com.privivik.japanese.workers.RemindWorker
import java.lang.ref.WeakReference

class PrivivikApplication : MultiDexApplication(), SpeakCallback {
    /**
     * Created on the first onSpeak or setSpeakListener call, so startup never builds the speech
     * helper unless speech is used.
     */
    private val speakTextHelper by lazy {
        SpeakTextHelper(WeakReference(this))
    }

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        with(PreferencesHelper(this)) {
            ThemeHelper.applyTheme(theme)
            if (isRemind) {
                RemindWorker.startScheduleReminder(applicationContext)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdBlocker.init(context)
        }
        GetLocationWorker.startGetLocation(context)
    }

    override fun attachBaseContext(base: Context?) {
        // Only a non-null base goes through LocaleHelper.onAttach; a null base is handed to the
        // superclass unchanged.
        base?.let { context ->
            super.attachBaseContext(LocaleHelper.onAttach(context))
        } ?: super.attachBaseContext(base)
    }

    override fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        speakTextHelper.speakText(text, isJapanese, languageCode)
    }

    override fun setSpeakListener(speakListener: VoidCallback?) {
        speakTextHelper.setSuccessListener(speakListener)
    }
}
