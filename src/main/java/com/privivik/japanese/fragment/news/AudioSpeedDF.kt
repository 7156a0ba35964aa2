/*
 * Bottom-sheet dialog for picking an audio playback speed on a seek bar. onViewCreated binds the
 * views, then setupCurrentSpeed restores the saved step from the inherited preferencesHelper and
 * attaches the listener. Only changes made by the user are saved, relabelled and passed to
 * audioSpeedCallback.
 */
package com.privivik.japanese.fragment.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseBSDialogFragment
import com.privivik.japanese.listener.IntegerCallback

class AudioSpeedDF : BaseBSDialogFragment(), SeekBar.OnSeekBarChangeListener  {
    private lateinit var seekBar: AppCompatSeekBar
    private lateinit var speedTextView: TextView
    var audioSpeedCallback: IntegerCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_speed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        seekBar = view.findViewById(R.id.seek_bar)
        speedTextView = view.findViewById(R.id.speed_tv)
        setupCurrentSpeed()
    }

    private fun setupCurrentSpeed() {
        // Steps run from 0 to 15, so the label spans 0.5x at step 0 up to 2.0x at step 15.
        seekBar.max = 15
        val audioSpeed = preferencesHelper.audioSpeed
        seekBar.progress = audioSpeed
        updateTextView(audioSpeed)
        seekBar.setOnSeekBarChangeListener(this@AudioSpeedDF)
    }

    private fun updateTextView(currentSpeed: Int) {
        // Progress 5 is normal speed (1.0x); each step changes the speed by 0.1x
        val newSpeed = 1f - (5 - currentSpeed) * 0.1f
        speedTextView.text = requireContext().resources.getString(R.string.speed_, newSpeed)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Skips changes made in code, such as restoring the saved step, so only drags are saved
        // and sent to the callback.
        if (!fromUser) return
        preferencesHelper.audioSpeed = progress
        updateTextView(progress)
        audioSpeedCallback?.execute(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
