/*
 * A fragment that shows one part of a JLPT test in a WebView and, for one chosen part, plays an
 * audio track with a seek bar. Test content from the activity-scoped view model is serialized to
 * JSON. A local HTML page is loaded. When the page calls loadDone through the JavaScript bridge,
 * the JSON, the part position and the continue flag are pushed into the page. After a delay the
 * page is revealed, and the player is built if this part owns the audio. The host triggers page
 * functions (score, state, answers), and the page reports back through the bridge to the
 * PartStateCallback listener. A MediaPlayer is shared by the play and skip buttons, the seek bar,
 * a one-second ticker and the pause/resume/destroy lifecycle.
 */
package com.privivik.japanese.jlpttest.ui

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.jlpttest.listener.PartStateCallback
import com.privivik.japanese.model.DataResource
import java.io.IOException
import java.util.Locale

class PagePartTestFragment : BaseFragment(), MediaPlayer.OnPreparedListener, View.OnClickListener {

    companion object {
        /**
         * Packs the arguments into a Bundle. The keys must match those read in onCreate, and
         * arguments survive fragment recreation.
         */
        fun newInstance(
            pos: Int,
            isContinue: Boolean,
            posAudio: Int,
            urlAudio: String?
        ): PagePartTestFragment {
            val frag = PagePartTestFragment()
            val bundle = Bundle()
            bundle.putInt("pos", pos)
            bundle.putInt("posAudio", posAudio)
            bundle.putString("urlAudio", urlAudio)
            bundle.putBoolean("isContinue", isContinue)
            frag.arguments = bundle
            return frag
        }
    }

    private val viewModel: JLPTTestViewModel by activityViewModels()

    /**
     * Serialized test content. It stays null until contentTest emits a successful result with
     * data; if loadDone runs first, the literal null is passed to the page.
     */
    var json: String? = null
    var pos = 0
    /**
     * Position of the part that owns the audio track; a player is only built when pos equals this
     * value and urlAudio is non-null.
     */
    var posAudio = 0
    var urlAudio: String? = null
    var mp: MediaPlayer? = null
    var listener: PartStateCallback? = null
    /**
     * Set only when onPause interrupted active playback, so onResume restarts just that case and a
     * track the user paused stays paused.
     */
    private var isResume = false
    var isContinue = false
    /**
     * Becomes true once the page is revealed, which stops the 15 second timer from showing the
     * reload button.
     */
    var isDone = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing PartStateCallback receives callbacks; otherwise every
        // listener?. call in the bridge does nothing.
        if (context is PartStateCallback) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "pos" key the fields keep their defaults: 0, 0, null and false.
        arguments?.let { argument ->
            if (argument.containsKey("pos")) {
                pos = argument.getInt("pos")
                posAudio = argument.getInt("posAudio")
                urlAudio = argument.getString("urlAudio")
                isContinue = argument.getBoolean("isContinue")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_jlpt_test_part, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // JavaScript must be enabled and the bridge registered under "JSInterface" before the page
        // loads, because the page calls native code by that name.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(
            JavaScriptInterface(),
            "JSInterface"
        )
        requireView().findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        // Observation starts before the page load so json can be filled before the page calls
        // loadDone.
        getContentTest()
        loadContentWeb()
        requireView().findViewById<AppCompatButton>(R.id.btnReload).setOnClickListener(this)
    }

    /**
     * Only successful results with non-null data replace json; loading or error emissions leave
     * the previous value.
     */
    private fun getContentTest() {
        viewModel.contentTest.observe(viewLifecycleOwner, Observer { testObj ->
            if (testObj.status == DataResource.Status.SUCCESS && testObj.data != null) {
                json = Gson().toJson(testObj.data)
                // Relative media paths in the test content are turned into absolute URLs
                json = json?.replace(
                    "../../api/upload/media/".toRegex(),
                    "http://jlpt.example/api/upload/media/"
                )
            }
        })
    }

    /**
     * Puts the UI into its loading state: spinner shown, page invisible, reload and audio controls
     * hidden. The reload button also calls this.
     */
    private fun loadContentWeb() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btnReload).visibility = View.GONE
        if (requireView().findViewById<RelativeLayout>(R.id.layoutAudio) != null) {
            requireView().findViewById<RelativeLayout>(R.id.layoutAudio).visibility =
                View.GONE
        }
        // The language setting "vi" selects index.html; every other value selects
        // index_no_explain.html.
        if (MyDatabase.getLanguageApp() == "vi") {
            requireView().findViewById<WebView>(R.id.webView)
                .loadUrl("file:///android_asset/jlpt_test/index.html")
        } else {
            requireView().findViewById<WebView>(R.id.webView)
                .loadUrl("file:///android_asset/jlpt_test/index_no_explain.html")
        }
        // If the page has not reported loading after 15 seconds, offer a reload
        Handler().postDelayed({
            // The delayed check can fire after the view is gone, so it tests the activity and the
            // view before touching widgets. Each call posts its own timer, so a reload adds
            // another one.
            if (!isDone) {
                if (activity != null) {
                    if (!activity!!.isFinishing) {
                        if (view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            requireView().findViewById<AppCompatButton>(R.id.btnReload).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }, 15000)
    }

    /**
     * Asks the page for the score; the result arrives later on the bridge's getScoreOfPart, which
     * forwards it to onScore with pos. It also pauses any playing audio.
     */
    fun getScoreOfPart() {
        requireView().findViewById<WebView>(R.id.webView)?.loadUrl("javascript:getScoreOfPart()")
        if (mp == null) return
        if (mp!!.isPlaying) {
            mp!!.pause()
            requireView().findViewById<ImageButton>(R.id.btnPlay)?.setImageResource(R.drawable.btn_play)
        }
    }

    /**
     * The page answers through the bridge's getTestPart, which forwards the state JSON to onState.
     */
    fun getCurrentTestState() {
        requireView().findViewById<WebView>(R.id.webView)?.loadUrl("javascript:getCurrentTestState()")
    }

    /**
     * Asks the page to display its answers; nothing is reported back to native code.
     */
    fun getAnswer() {
        requireView().findViewById<WebView>(R.id.webView)
            ?.loadUrl("javascript:showAnswer()")
    }

    inner class JavaScriptInterface {

        @JavascriptInterface
        fun getTestPart(json_state: String) {
            // pos is attached so the host can tell which part the state belongs to.
            listener?.onState(json_state, pos)
        }

        @JavascriptInterface
        fun getScoreOfPart(score: Int) {
            listener?.onScore(score, pos)
        }

        @JavascriptInterface
        fun loadDone() {
            // Returns when the fragment is detached or the activity is closing, so requireActivity
            // below does not throw.
            if (activity == null || requireActivity().isFinishing) return
            requireActivity()
                .runOnUiThread(Runnable {
                    // Builds a call such as sendDataFromNative({...},2,false). json is inserted
                    // unquoted, so the page receives it as an object literal.
                    val data = StringBuilder().append("javascript:sendDataFromNative").append("(")
                    data.append(json)
                    data.append(",")
                    data.append(pos)
                    data.append(",")
                    data.append(isContinue)
                    data.append(")")
                    view?.findViewById<WebView>(R.id.webView)
                        ?.loadUrl(data.toString())
                    // The page is revealed 2.5 seconds after the data is sent; the callback
                    // rechecks the activity and view because they may be gone by then.
                    Handler()
                        .postDelayed({
                            if (activity != null) {
                                if (requireActivity().isFinishing) return@postDelayed
                                if (view?.findViewById<WebView>(
                                        R.id.webView
                                    ) != null
                                ) {
                                    // If the 15 second timer already showed the reload button, the
                                    // lines below hide it again.
                                    isDone = true
                                    requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                                    requireView().findViewById<AppCompatButton>(R.id.btnReload).visibility = View.GONE
                                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                    // Failures from setDataSource or the player are only printed.
                                    // The audio layout then stays hidden, because it becomes
                                    // visible only in onPrepared.
                                    if (pos == posAudio) {
                                        if (urlAudio != null) {
                                            try {
                                                initAudio()
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                            } catch (ignored: IllegalStateException) {
                                                ignored.printStackTrace()
                                            }
                                        }
                                    }
                                    // onLoaded fires once the page is revealed, whether or not
                                    // audio was set up.
                                    listener?.onLoaded(pos)
                                }
                            }
                        }, 2500)
                })
        }
    }

    /**
     * Releases any earlier player first, so a second loadDone (for example after a reload) does
     * not leave one behind. Preparation is asynchronous, and onPrepared finishes the setup.
     */
    @Throws(IOException::class)
    internal fun initAudio() {
        mp?.release()
        mp = MediaPlayer()
        mp!!.setOnPreparedListener(this)
        mp!!.setDataSource(urlAudio)
        mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mp!!.prepareAsync()
        mp!!.setOnCompletionListener { resetMp() }
        requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer)
            .setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Only user drags seek the player; progress set by the ticker arrives with
                        // fromUser false, so it does not seek back into itself.
                        if (fromUser && mp != null) {
                            mp?.seekTo(progress)
                            updateTime()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
        requireView().findViewById<ImageButton>(R.id.btnPlay).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnSkipNext).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener(this)
    }

    /**
     * The seek bar max is set to the duration in milliseconds, so progress equals the playback
     * position. Example: 185000 ms gives hour 0, minute 3, second 5, shown as "03:05"; 3725000 ms
     * shows "01:02:05".
     */
    override fun onPrepared(mp: MediaPlayer) {
        requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).max = mp.duration
        // Starts the ticker; it stops rescheduling itself as soon as playback is not running.
        requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).postDelayed(onEverySecond, 1000)
        requireView().findViewById<TextView>(R.id.currentTime).text = "00:00"
        val duration = mp.duration
        val second = duration / 1000 % 60
        val minute = duration / (1000 * 60) % 60
        val hour = duration / (1000 * 60 * 60) % 24
        if (hour == 0) {
            requireView().findViewById<TextView>(R.id.totalTime).text =
                String.format(Locale.getDefault(), "%02d:%02d", minute, second)
        } else {
            requireView().findViewById<TextView>(R.id.totalTime).text =
                String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second)
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutAudio).visibility = View.VISIBLE
    }

    /**
     * Returns true only when it actually started playback; false means there is no player or it is
     * already playing, which onClick treats as a pause request.
     */
    private fun playAudio(): Boolean {
        if (mp == null) return false
        if (!mp!!.isPlaying) {
            mp!!.start()
            requireView().findViewById<ImageButton>(R.id.btnPlay)
                .setImageResource(R.drawable.ic_pause_audio)
            // Each start posts a fresh tick, since the previous chain ended when playback stopped.
            requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).postDelayed(onEverySecond, 1000)
            return true
        }
        return false
    }

    /**
     * On completion, the seek bar, the time label and the player are set back to zero. The player
     * stays prepared, so Play starts again from the beginning.
     */
    private fun resetMp() {
        requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).progress = 0
        requireView().findViewById<TextView>(R.id.currentTime).text = "00:00"
        mp!!.seekTo(0)
        requireView().findViewById<ImageButton>(R.id.btnPlay)
            .setImageResource(R.drawable.btn_play)
    }

    /**
     * Here m holds seconds, hour holds minutes and hour1 holds hours. The duration's hour count
     * (h) picks the format, so the current time matches the total's width. Example: position 65000
     * ms with a short track gives "01:05".
     */
    internal fun updateTime() {
        if (mp != null) {
            if (!isDetached) {
                // Skips the update unless seek bar progress lies within 0..max.
                if (requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).progress <= requireView().findViewById<AppCompatSeekBar>(
                        R.id.mSeekBarPlayer
                    ).max
                    && requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).progress >= 0
                ) {
                    val time = mp!!.currentPosition
                    val h = mp!!.duration / (1000 * 60 * 60) % 24
                    val m = time / (1000) % 60
                    val hour = time / (1000 * 60) % 60
                    val hour1 = time / (1000 * 60 * 60) % 24
                    val str: String
                    if (h == 0) {
                        str = String.format(Locale.getDefault(), "%02d:%02d", hour, m)
                    } else {
                        str = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour1, hour, m)
                    }
                    requireView().findViewById<TextView>(R.id.currentTime).text = str
                }
            }
        }
    }

    /**
     * Pauses only running playback and remembers that, so onResume can continue it.
     */
    override fun onPause() {
        super.onPause()
        if (mp != null) {
            if (mp!!.isPlaying) {
                isResume = true
                mp!!.pause()
                requireView().findViewById<ImageButton>(R.id.btnPlay)
                    .setImageResource(R.drawable.btn_play)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isResume) {
            isResume = false
            playAudio()
        }
    }

    /**
     * The ticker is removed before the player is released so it does not query a released player.
     * mp is nulled so later null checks see no player.
     */
    override fun onDestroy() {
        view?.findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer)
            ?.removeCallbacks(onEverySecond)
        if (mp != null) {
            if (mp!!.isPlaying)
                mp!!.stop()
            mp!!.release()
            mp = null
        }
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so bridge calls arriving after detach are dropped.
        listener = null
    }

    /**
     * Play toggles playback: playAudio starts a paused track, and if it returns false a playing
     * track is paused.
     */
    override fun onClick(view: View?) {
        view ?: return
        when (view.id) {
            R.id.btnPlay -> {
                if (!playAudio()) {
                    if (mp != null) {
                        if (mp!!.isPlaying) {
                            mp!!.pause()
                            requireView().findViewById<ImageButton>(R.id.btnPlay)
                                .setImageResource(R.drawable.btn_play)
                        }
                    }
                }
            }
            // Jumps back 15 s, clamped at 0. At 40000 ms it seeks to 25000; at 10000 ms it seeks
            // to 0.
            R.id.btnPrevious -> if (mp != null) {
                if (mp!!.currentPosition >= 15000)
                    mp!!.seekTo(mp!!.currentPosition - 15000)
                else
                    mp!!.seekTo(0)
                updateTime()
            }
            // Jumps forward 15 s, clamped at the end. With duration 60000, a position of 50000
            // seeks to 60000, and 30000 seeks to 45000.
            R.id.btnSkipNext -> if (mp != null) {
                if (mp!!.currentPosition <= mp!!.duration - 15000)
                    mp!!.seekTo(mp!!.currentPosition + 15000)
                else
                    mp!!.seekTo(mp!!.duration)
                updateTime()
            }
            // Reload shows the spinner again and starts a new 15 second timer.
            R.id.btnReload -> loadContentWeb()
        }
    }

    /**
     * Lazy, so the same Runnable instance is posted and later passed to removeCallbacks. Each tick
     * copies the position into the seek bar and reposts itself after one second only while
     * playing. IllegalStateException from the player is caught and printed.
     */
    private val onEverySecond: Runnable by lazy {
        object : Runnable {
            override fun run() {
                if (mp != null)
                    try {
                        requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).progress =
                            mp!!.currentPosition
                        if (mp!!.isPlaying) {
                            requireView().findViewById<AppCompatSeekBar>(R.id.mSeekBarPlayer).postDelayed(this, 1000)
                            updateTime()
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
            }
        }
    }
}
