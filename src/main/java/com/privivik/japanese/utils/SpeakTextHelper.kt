/*
 * Speaks a text aloud, preferring a downloaded voice clip for Japanese text when the device is
 * online and falling back to the platform TextToSpeech engine otherwise. speakText posts the text
 * to a remote voice service, takes an audio file name from the reply, caches the resulting URL in
 * a shared companion map keyed by the text, and plays it with a single MediaPlayer. Both playback
 * paths and most early exits end by invoking successListener, so a caller can chain the next item.
 * The engine is created in init with this object as its init listener, and shutdown stops and
 * releases both the engine and the player.
 */
package com.privivik.japanese.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast

import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.utils.news.DownloadAudioHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Acts as its own engine init listener, utterance progress listener and player completion
 * listener, so finishing either playback path reports through the same successListener. The
 * context is held weakly; if it is already gone at construction, tts and preferencesHelper stay
 * null.
 */
class SpeakTextHelper(private val context: WeakReference<Context>) : UtteranceProgressListener(), TextToSpeech.OnInitListener,
    MediaPlayer.OnCompletionListener {
    private val mp: MediaPlayer = MediaPlayer()
    /**
     * Starts true and is cleared only when onInit reports a failed engine or no Japanese support,
     * so speech is attempted before init completes.
     */
    private var isSupport = true
    private var successListener: VoidCallback? = null
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private var tts: TextToSpeech? = null
    private var preferencesHelper: PreferencesHelper? = null

    fun setSuccessListener(successListener: VoidCallback?) {
        this.successListener = successListener
        // Clearing the listener also stops any current playback.
        if (successListener == null) {
            stop()
        }
    }

    fun speakText(text: String?, isJapanese: Boolean, languageCode: String? = null) {
        // Blank or null text plays nothing but fires the listener at once, so a caller waiting on
        // it does not stall.
        if (text != null && text.trim { it <= ' ' }.isNotEmpty()) {
            // Only Japanese text, by flag or by LanguageHelper detection, goes to the remote
            // voice; everything else goes straight to the engine.
            if (isJapanese || LanguageHelper.isJapanese(text)) {
                if (isNetWork(context.get())) {
                    if (mapNameUrl != null) {
                        // A cached URL for the same text skips the network request.
                        if (mapNameUrl!!.containsKey(text)) {
                            playAudio(mapNameUrl!![text], text, languageCode)
                            return
                        }
                    }
                    // Form body carrying the URL-encoded text; the voice id falls back to 308 when
                    // no preferences helper exists.
                    val requestBody = RequestBody.create(URL_ENCODED_TYPE, "text=${URLEncoder.encode(text, "UTF-8")}&talkID=${preferencesHelper?.voiceId ?: 308}&volume=100&speed=80&pitch=96&dict=3")
                    val voiceTextAPI = DownloadAudioHelper.getVoiceTextAPI()
                    // The request runs on the io scheduler and its result is handled on the main
                    // thread, where the player and engine are touched; the subscription is kept so
                    // shutdown can dispose it.
                    compositeDisposable.add(
                        voiceTextAPI.getNameAudio(requestBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { s: String ->
                                    // The response carries the audio file name after '='
                                    if (s.contains("=")) {
                                        // Takes everything after the first '=': a reply
                                        // "file=a.mp3" gives "a.mp3", which is appended to
                                        // REQUEST_FILE_URL and cached.
                                        val nameAudio = s.substring(s.indexOf('=') + 1)
                                        val urlAudio = REQUEST_FILE_URL + nameAudio
                                        mapNameUrl?.put(text, urlAudio)
                                        playAudio(urlAudio, text, languageCode)
                                    } else {
                                        // A reply without '=' carries no file name, so the engine
                                        // speaks instead.
                                        textToSpeed(text, isJapanese, languageCode)
                                    }
                                }
                            ) {
                                it.printStackTrace()
                                // A failed request also falls back to the engine.
                                textToSpeed(text, isJapanese, languageCode)
                            })
                } else {
                    textToSpeed(text, isJapanese, languageCode)
                }
            } else {
                textToSpeed(text, isJapanese, languageCode)
            }
        } else {
            successListener?.execute()
        }
    }

    /**
     * Stops any clip or utterance in progress, then speaks with QUEUE_FLUSH so only the newest
     * text plays; the text itself is the utteranceId reported to onDone and onError.
     */
    private fun textToSpeed(word: String?, isJapanese: Boolean, language: String?) {
        if (isSupport) {
            if (tts != null && word != null && word.isNotEmpty()) {
                try {
                    if (mp.isPlaying) mp.stop()
                    val textToSpeech: TextToSpeech? = tts
                    if (textToSpeech?.isSpeaking == true) {
                        textToSpeech.stop()
                    }
                    val params = HashMap<String, String>()
                    params["streamType"] = AudioManager.STREAM_MUSIC.toString()
                    params["utteranceId"] = word
                    textToSpeech?.setOnUtteranceProgressListener(this)
                    if (isJapanese || LanguageHelper.isJapanese(word)) {
                        textToSpeech?.language = Locale.JAPANESE
                    } else {
                        // Non-Japanese text uses the caller's language code, or
                        // MyDatabase.tranToCode when none is given.
                        textToSpeech?.language = Locale(language ?: MyDatabase.tranToCode)
                    }
                    textToSpeech?.speak(
                        word, TextToSpeech.QUEUE_FLUSH, params
                    )
                } catch (e: IllegalStateException) {
                    // An IllegalStateException ends the attempt but still notifies the listener.
                    e.printStackTrace()
                    successListener?.execute()
                }
            } else {
                successListener?.execute()
            }
        } else if (context.get() != null) {
            // The toast and the listener call happen only while the context is alive; with it
            // gone, the listener is not called.
            Toast.makeText(context.get(), R.string.not_support_tts, Toast.LENGTH_SHORT).show()
            successListener?.execute()
        }
    }

    /**
     * Reuses the one MediaPlayer: reset returns it to idle so a new data source can be set, and
     * prepareAsync loads it asynchronously, with playback starting in the prepared listener and
     * completion routed to onCompletion.
     */
    private fun playAudio(linkAudio: String?, word: String?, language: String?) {
        try {
            // An empty link plays nothing and fires no callback.
            if (!linkAudio.isNullOrEmpty()) {
                if (tts!!.isSpeaking) {
                    tts!!.stop()
                }
                if (mp.isPlaying) {
                    mp.stop()
                }
                mp.reset()
                mp.setDataSource(linkAudio)
                mp.prepareAsync()
                mp.setOnPreparedListener { mp1: MediaPlayer -> mp1.start() }
                mp.setOnCompletionListener(this)
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // A bad source or wrong player state falls back to the engine with the Japanese locale
            // forced.
            textToSpeed(word, true, language)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            textToSpeed(word, true, language)
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                // Probes Japanese at init; missing data or no support disables the engine path, so
                // textToSpeed shows a toast instead.
                val result = tts!!.setLanguage(Locale.JAPANESE)
                isSupport = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        } else {
            isSupport = false
        }
    }

    /**
     * Clears the listener and disposes pending requests so no late reply plays or notifies, then
     * stops and releases the engine and player, which cannot be used again afterwards.
     */
    fun shutdown() {
        successListener = null
        compositeDisposable.dispose()
        if (tts != null) {
            if (tts!!.isSpeaking) {
                tts!!.stop()
            }
            tts!!.shutdown()
        }
        if (mp.isPlaying) mp.stop()
        mp.release()
    }

    /**
     * Stops both outputs without releasing them and without calling the listener itself.
     */
    fun stop() {
        if (mp.isPlaying) mp.stop()
        if (tts != null) {
            if (tts?.isSpeaking == true) {
                tts!!.stop()
            }
        }
    }

    override fun onStart(utteranceId: String) {}

    override fun onDone(utteranceId: String) {
        successListener?.execute()
    }

    override fun onError(utteranceId: String) {
        successListener?.execute()
    }

    override fun onCompletion(mp: MediaPlayer) {
        successListener?.execute()
    }

    init {
        if (context.get() != null) {
            tts = TextToSpeech(context.get(), this)
            preferencesHelper = PreferencesHelper(context.get()!!)
        }
        // The URL cache lives in the companion object, so it is shared by all instances and
        // survives each one's shutdown; only the first instance creates it.
        if (mapNameUrl == null) {
            mapNameUrl = HashMap()
        }
    }


    companion object {
        private val URL_ENCODED_TYPE: MediaType? = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8")
        val REQUEST_FILE_URL: String = "http://dws2.voicetext.jp/ASLCLCLVVS/JMEJSYGDCHMSMHSRKPJL/"
        /**
         * Maps spoken text to its audio URL; nothing here removes entries.
         */
        var mapNameUrl: HashMap<String, String>? = null
    }
}
