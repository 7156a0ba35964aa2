/*
 * Lists the audio files saved under the app's files directory in "audios/" inside a bottom sheet,
 * and plays them through one shared MediaPlayer. onViewCreated wires the buttons and starts
 * GetListAudioHelper on the thread pool. Its callback builds the AudioAdapter and prepares the
 * first file. initAudio creates the player once and then resets and reuses it, and onPrepared
 * fills in the total time and seek bar range and starts playback only when isPlay is set. While
 * playing, a self-reposting runnable moves the seek bar each second, and on completion
 * resetAudioMP loads the next or a random item according to the stored play mode.
 */
package com.privivik.japanese.fragment.news

import android.content.DialogInterface
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.AudioAdapter
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.ItemAudioCallback
import com.privivik.japanese.listener.ListAudioCallback
import com.privivik.japanese.model.news.AudioItem
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.news.GetListAudioHelper

import java.io.File
import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Serves as its own prepared listener and as the click listener for every button in the sheet, so
 * onPrepared and onClick are the entry points for player and UI events.
 */
class AudioManagerBSDF : BottomSheetDialogFragment(), MediaPlayer.OnPreparedListener, View.OnClickListener {
    /**
     * Stays null until the loader returns a non-empty list. It tracks the current position and
     * supplies the paths for next, random and delete.
     */
    private var adapter: AudioAdapter? = null
    /**
     * The single player, null before the first initAudio and again after onDestroy; every method
     * checks it before use.
     */
    private var mp: MediaPlayer? = null
    /**
     * Tells onPrepared whether to start playback once preparation ends. It is set true by item
     * taps and auto-advance, and is false at first, so the first file is only prepared.
     */
    private var isPlay: Boolean = false
    private lateinit var preferenceHelper: PreferencesHelper

    /**
     * Returns early when the fragment is detached or its view is gone, because everything below
     * reads views and the context.
     */
    private val listAudioCallback = object : ListAudioCallback {
        override fun execute(listAudio: MutableList<AudioItem>?) {
            if (!isAdded || view == null) {
                return
            }
            if (!listAudio.isNullOrEmpty()) {
                showHidePlaceHolder(false)
                adapter = AudioAdapter(
                        requireContext(), listAudio,
                        preferenceHelper.isShowFurigana,
                        object : ItemAudioCallback {
                            // Sets isPlay before loading so onPrepared starts the file. Tapping
                            // the current row toggles play and pause; any other row loads its path
                            // and moves the adapter's position.
                            override fun onItemClick(path: String, position: Int) {
                                isPlay = true
                                try {
                                    adapter?.let {
                                        if (it.getCurrentPosition() == position) {
                                            playPauseAudio()
                                        } else {
                                            initAudio(path)
                                            it.setCurrentPosition(position)
                                        }
                                    }
                                } catch (exception: IOException) {
                                    exception.printStackTrace()
                                }
                            }

                            // If no items remain, playback stops and the empty message shows.
                            // Otherwise, when isReset is true, the given path is loaded but left
                            // paused because isPlay is cleared first.
                            override fun onItemDeleted(path: String, isReset: Boolean) {
                                if (adapter?.itemCount == 0) {
                                    mp?.let {
                                        if (it.isPlaying) {
                                            it.stop()
                                        }
                                    }
                                    showEmpty()
                                } else {
                                    if (isReset) {
                                        try {
                                            isPlay = false
                                            initAudio(path)
                                        } catch (exception: IOException) {
                                            exception.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                )
                // The first file is prepared but not started, since isPlay is still false here;
                // this fills the total time and the seek bar range.
                try {
                    initAudio(listAudio[0].path)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                val rv = requireView().findViewById<RecyclerView>(R.id.rv)
                rv.adapter = adapter
            } else {
                showEmpty()
            }
        }
    }

    /**
     * Handed to the speed dialog. The position it reports is ignored, and updateSpeedAudio rereads
     * the speed level from preferences.
     */
    private val audioSpeedCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                updateSpeedAudio()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.audio_manager_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceHelper = PreferencesHelper(requireContext())
        val rv = requireView().findViewById<RecyclerView>(R.id.rv)
        rv.setHasFixedSize(true)
        // Any event with the back key code dismisses the sheet and is consumed; other keys pass
        // through.
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    return true
                }
                return false
            }
        })
        // Runs on every layout pass, since the listener stays registered. It sets the sheet to two
        // thirds of the screen height and forces the sheet expanded, with that height as the peek
        // height.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog as BottomSheetDialog
                val sheetContainer: FrameLayout? = dialog.findViewById(R.id.design_bottom_sheet)
                // Multiplying before dividing keeps integer precision, e.g. 1920 px gives 2*1920/3
                // = 1280.
                val newHeight = 2 * Resources.getSystem().displayMetrics.heightPixels / 3
                view.layoutParams?.let {
                    it.height = newHeight
                    view.requestLayout()
                }
                sheetContainer?.let {
                    val behavior = BottomSheetBehavior.from(it)
                    if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    behavior.peekHeight = newHeight
                }
            }
        })
        requireView().findViewById<AppCompatButton>(R.id.btn_delete_all).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.skip_back_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.skip_next_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.play_pause_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.replay_audio_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.speed_audio_btn).setOnClickListener(this)
        // The download button doubles as "delete current file". Its icon is swapped to a delete
        // icon, and its click calls adapter.deleteCurrentPosition.
        requireView().findViewById<ImageButton>(R.id.download_audio_btn).setOnClickListener(this)
        ((requireView().findViewById<ImageButton>(R.id.download_audio_btn) as ImageButton)).setImageResource(R.drawable.ic_delete_file)
        // Speed control is shown only on API 23 and up, matching updateSpeedAudio, which sets
        // playbackParams only there.
        requireView().findViewById<ImageButton>(R.id.speed_audio_btn).visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE
        val filePath = requireContext().applicationContext.filesDir.absolutePath
        showLoadingPlaceholder()
        // The list is read off the main thread and delivered to listAudioCallback; the loading
        // spinner stays until then.
        GetListAudioHelper(requireContext(),listAudioCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "$filePath/audios/")
        if (requireContext() is BaseActivity) {
            (requireContext() as BaseActivity).trackScreen("Audio_manager", "AudioManagerBSDF")
        }
    }

    /**
     * With an existing player, it stops playback if needed and resets to idle so a new data source
     * is accepted. It then reapplies the loop flag and prepares asynchronously, and onPrepared
     * continues from there. On the first call it builds the player, registers listeners and
     * attaches the seek bar listener once. setDataSource can throw IOException, which callers
     * catch.
     */
    @Throws(IOException::class)
    fun initAudio(path: String) {
        mp?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.reset()
            // Mode 1 is the single-file repeat mode, also set in setupViewTypeMediaPlay.
            it.isLooping = preferenceHelper.typePlayAudioManager == 1
            it.setDataSource(path)
            it.prepareAsync()
        } ?: let {
            mp = MediaPlayer().apply {
                setOnPreparedListener(this@AudioManagerBSDF)
                setDataSource(path)
                prepareAsync()
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // Completion drives auto-advance. resetAudioMP itself does nothing in mode 1.
                setOnCompletionListener { resetAudioMP() }
            }
            setupViewTypeMediaPlay()
            requireView().findViewById<ImageButton>(R.id.speed_audio_btn).visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE

            // Progress is in milliseconds because onPrepared sets max to the duration. Only user
            // drags seek the player; programmatic progress updates are ignored here.
            requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(pSeekBar: SeekBar, pProgress: Int, pFromUser: Boolean) {
                    if (pFromUser && mp != null) {
                        mp!!.seekTo(pProgress)
                        updateTime()
                    }
                }

                override fun onStartTrackingTouch(pSeekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(pSeekBar: SeekBar) {

                }
            })
        }
    }

    /**
     * Maps the stored mode to an icon and loop flag: 0 is repeat, 1 is repeat one with looping, 2
     * is random. Any other value is treated like 0.
     */
    private fun setupViewTypeMediaPlay() {
        val typePlayAudioManager = preferenceHelper.typePlayAudioManager
        val ibtn = requireView().findViewById<ImageButton>(R.id.replay_audio_btn)
        when (typePlayAudioManager) {
            0 -> {
                ibtn.setImageResource(R.drawable.ic_repeat)
                mp?.isLooping = false
            }
            1 -> {
                ibtn.setImageResource(R.drawable.ic_repeat_one)
                mp?.isLooping = true
            }
            2 -> {
                ibtn.setImageResource(R.drawable.ic_random)
                mp?.isLooping = false
            }
            else -> {
                ibtn.setImageResource(R.drawable.ic_repeat)
                mp?.isLooping = false
            }
        }
    }

    /**
     * Stops and releases the native player, then nulls it so the tick runnable and other checks
     * see no player.
     */
    override fun onDestroy() {
        super.onDestroy()
        mp?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
            mp = null
        }
        // The fragment's view is usually already gone at this point
        view?.findViewById<AppCompatSeekBar>(R.id.seek_bar)?.removeCallbacks(onEverySecond)
    }

    /**
     * Shown through the child fragment manager; its callback applies the newly chosen speed to the
     * running player.
     */
    private fun showDialogChangeSpeedAudio() {
        val df = AudioSpeedDF()
        df.audioSpeedCallback = audioSpeedCallback
        df.show(childFragmentManager, df.tag)
    }

    /**
     * On start, speed is reapplied after start() because updateSpeedAudio returns early unless
     * playing, and the one-second tick begins. Pausing does not remove the tick; the runnable
     * stops reposting itself once isPlaying is false.
     */
    fun playPauseAudio() {
        mp?.let {
            if (!it.isPlaying) {
                it.start()
                updateSpeedAudio()
                requireView().findViewById<ImageButton>(R.id.play_pause_btn).setImageResource(R.drawable.ic_pause_audio)

                requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).postDelayed(onEverySecond, 1000)
            } else {
                it.pause()
                requireView().findViewById<ImageButton>(R.id.play_pause_btn).setImageResource(R.drawable.ic_play_stroke)
            }
        }
    }

    /**
     * Copies the player position into the seek bar and reposts itself only while playing. It stops
     * when the seek bar view is gone, the player was released or the fragment is detached.
     */
    private val onEverySecond = object : Runnable {
        override fun run() {
            if (view?.findViewById<AppCompatSeekBar>(R.id.seek_bar) == null || mp == null || isDetached) {
                return
            }
            requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).progress = mp!!.currentPosition

            if (mp!!.isPlaying) {
                requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).postDelayed(this, 1000)
                updateTime()
            }
        }
    }

    /**
     * Does nothing unless the player is playing. An IllegalStateException from a player in the
     * wrong state is caught and printed.
     */
    fun updateSpeedAudio() {
        if (isDetached || mp == null || !mp!!.isPlaying) {
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Speed level 5 is normal speed, each level away from it changes the rate by 10%
                val speed = (5 - preferenceHelper.audioSpeed) * 0.1F
                mp!!.playbackParams = mp!!.playbackParams.setSpeed(1 - speed)
            }
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Jumps 15 s forward, clamped to the duration. With duration 100000 and position 90000, which
     * is past 85000, it seeks to 100000. The seek bar and time label are synced by hand.
     */
    private fun skipNextAudio() {
        if (mp == null) {
            return
        }
        val distance = 15000
        var pos = 0
        if (mp!!.currentPosition <= mp!!.duration - distance) {
            pos = mp!!.currentPosition + distance
        } else {
            pos = mp!!.duration
        }
        mp!!.seekTo(pos)
        requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).progress = pos
        updateTime()
    }

    /**
     * Jumps 15 s back, clamped at 0: position 40000 goes to 25000, and 9000 goes to 0.
     */
    private fun skipBackAudio() {
        if (mp == null) {
            return
        }
        val distance = 15000
        var pos = 0
        if (mp!!.currentPosition >= distance) {
            pos = mp!!.currentPosition - distance
        } else if (mp!!.currentPosition < distance) {
            pos = 0
        }
        mp!!.seekTo(pos)
        requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).progress = pos
        updateTime()
    }

    /**
     * Skips the update when seek bar progress is outside 0..max. It writes the current time as
     * minutes and seconds, adding an hours field only when the duration reaches an hour.
     */
    private fun updateTime() {
        if (mp == null || requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar) == null || requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).progress > requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).max || requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).progress < 0 ) {
            return
        }
        val currentTime = mp!!.currentPosition
        // Hours of the duration, not of the position, choose the format. A 1.5 h file at 307000 ms
        // shows 0:05:07, while a short file shows 5:07.
        val hours = mp!!.duration / 3600000 % 24
        val seconds = currentTime / 1000 % 60
        val minutes = currentTime / 60000 % 60
        val hoursEx = currentTime / 3600000 % 24
        if (hours == 0) {
            requireView().findViewById<TextView>(R.id.current_time_tv).text = String.format(Locale.getDefault(),"%d:%02d", minutes, seconds)
        } else {
            requireView().findViewById<TextView>(R.id.current_time_tv).text = String.format(Locale.getDefault(),"%d:%02d:%02d", hoursEx, minutes, seconds)
        }
    }

    /**
     * Shows the no-audio text as HTML, in compact mode on API 24 and up and in legacy parsing
     * below that. It then reveals the message, hides the spinner that showHidePlaceHolder(true)
     * turned on, and shows the title. IllegalStateException from a detached fragment is caught.
     */
    fun showEmpty() {
        try {
            val textView = requireView().findViewById<TextView>(R.id.textMessage)
            textView.text =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(getString(R.string.no_audio), Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(getString(R.string.no_audio))
            }
            showHidePlaceHolder(true)
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.title_tv).visibility = View.VISIBLE
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Loading state: the message is hidden and the spinner shown until the list callback replaces
     * them.
     */
    private fun showLoadingPlaceholder() {
        requireView().findViewById<TextView>(R.id.textMessage).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    /**
     * true shows the message and spinner and hides the list, player controls and delete-all
     * button; false does the reverse.
     */
    fun showHidePlaceHolder(isShowPlaceHolder: Boolean) {
        requireView().findViewById<TextView>(R.id.textMessage).visibility = if (isShowPlaceHolder) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = if (isShowPlaceHolder) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv).visibility = if (isShowPlaceHolder) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottom_ll).visibility = if (isShowPlaceHolder) View.GONE else View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_delete_all).visibility = if (isShowPlaceHolder) View.GONE else View.VISIBLE
    }

    /**
     * The duration in ms is split into fields: 3725000 gives 1:02:05 and 185000 gives 3:05. It
     * sets the seek bar max, resets the icon and current time, and then starts playback only if
     * isPlay is set and the player is not already playing.
     */
    override fun onPrepared(mp: MediaPlayer) {
        val sec = (mp.duration / 1000) % 60
        val min = (mp.duration / (1000 * 60)) % 60
        val hr = mp.duration / 3600000
        requireView().findViewById<TextView>(R.id.total_time_tv).text = if (hr > 0) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", hr, min, sec)
        } else {
            String.format(Locale.getDefault(), "%d:%02d", min, sec)
        }
        requireView().findViewById<AppCompatSeekBar>(R.id.seek_bar).max = mp.duration
        requireView().findViewById<ImageButton>(R.id.play_pause_btn).setImageResource(R.drawable.ic_play_stroke)
        requireView().findViewById<TextView>(R.id.current_time_tv).text = "0:00"
        if (isPlay && this.mp != null && !this.mp!!.isPlaying) {
            playPauseAudio()
        }
    }

    /**
     * Called on completion. It does nothing in mode 1, loads adapter.random() in mode 2 and
     * adapter.next() otherwise. isPlay is set so the chosen file starts once prepared; with no
     * adapter nothing happens.
     */
    private fun resetAudioMP() {
        val typePlayAudioManager = preferenceHelper.typePlayAudioManager
        if (typePlayAudioManager == 1) {
            return
        }
        adapter?.let {
            try {
                isPlay = true
                initAudio(when (typePlayAudioManager) {
                    2 -> {
                        it.random()
                    }
                    else -> {
                        it.next()
                    }
                })
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Runs on the IO dispatcher and deletes only top-level non-directory .mp3 files, leaving
     * subfolders and other files. If the folder is missing, listFiles returns null and nothing is
     * done. The caller does not wait for it.
     */
    private fun deleteAllAudioAsync(pathDir: String) {
        CoroutineScope(Dispatchers.IO + Job()).launch {
            val dir = File(pathDir)
            val files = dir.listFiles()
            files?.let {
                for (file in it) {
                    if (!file.isDirectory && file.name.endsWith(".mp3")) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Single dispatcher for every button registered in onViewCreated; unknown ids are ignored.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.btn_close -> dismiss()
            R.id.btn_delete_all -> {
                // The empty state is shown at once while deletion runs in the background. The
                // player is only stopped, not reset, and the adapter is told to refresh.
                deleteAllAudioAsync(requireContext().applicationContext.filesDir.absolutePath + "/audios/")
                showEmpty()
                mp?.let {
                    if (it.isPlaying) {
                        it.stop()
                    }
                }
                adapter?.notifyDataSetChanged()
            }
            R.id.download_audio_btn -> {
                adapter?.deleteCurrentPosition()
            }
            R.id.skip_back_btn -> skipBackAudio()
            R.id.skip_next_btn -> skipNextAudio()
            R.id.play_pause_btn -> playPauseAudio()
            R.id.speed_audio_btn -> showDialogChangeSpeedAudio()
            // Cycles the play mode 0 → 1 → 2 → 0, saves it, and reapplies the icon and loop flag
            // to the current player right away.
            R.id.replay_audio_btn -> {
                var type = preferenceHelper.typePlayAudioManager
                type++
                if (type >= 3) {
                    type = 0
                }
                preferenceHelper.typePlayAudioManager = type
                setupViewTypeMediaPlay()
            }
            else -> return
        }
    }
}
