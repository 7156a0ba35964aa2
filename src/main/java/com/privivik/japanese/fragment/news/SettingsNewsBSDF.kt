/*
 * A bottom-sheet dialog that edits the news reader's display settings: three check boxes for
 * furigana, underline highlighting and copy-to-translate, plus a seek bar for font size. Each
 * check box change is written to preferencesHelper straight away and announced with an
 * EventSettingHelper event on the default EventBus. The font size is only held in a field while
 * the sheet is open, and is saved and announced once, when the sheet is dismissed. onViewCreated
 * restores the stored values before it attaches any listener.
 */
package com.privivik.japanese.fragment.news

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatCheckBox
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseBSDialogFragment
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.view.SeekBarIndicated
import de.greenrobot.event.EventBus

class SettingsNewsBSDF : BaseBSDialogFragment(), CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Pending font size: 18 is replaced by the stored preference in onViewCreated, and the value
     * is saved only in onDismiss.
     */
    private var fontSize = 18

    // The seek bar's progress is the font size minus 10
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fontSize != progress + 10) {
            fontSize = progress + 10
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A null button returns without touching preferences or posting anything.
        buttonView
                ?: return
        // Each branch saves the preference before posting, so subscribers that read
        // preferencesHelper on the event see the new value; other ids are ignored.
        when (buttonView.id) {
            R.id.cb_furigana -> {
                preferencesHelper.isShowFurigana = isChecked
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.FURIGANA))

            }
            R.id.cb_underline -> {
                preferencesHelper.isShowUnderline = isChecked
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.UNDERLINE_HIGHLIGHT))
            }
            R.id.cb_copy_translate -> {
                preferencesHelper.isCopyToTranslate = isChecked
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.AUTO_TRANSLATE_COPIED))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_news_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cbFurigana = view.findViewById<AppCompatCheckBox>(R.id.cb_furigana)
        val cbCopyTranslate = view.findViewById<AppCompatCheckBox>(R.id.cb_copy_translate)
        val cbUnderline = view.findViewById<AppCompatCheckBox>(R.id.cb_underline)
        val seekBar = view.findViewById<SeekBarIndicated>(R.id.seek_bar_fontsize)
        cbFurigana.isChecked = preferencesHelper.isShowFurigana
        cbUnderline.isChecked = preferencesHelper.isShowUnderline
        cbCopyTranslate.isChecked = preferencesHelper.isCopyToTranslate
        fontSize = preferencesHelper.fontSize
        // For example, a stored size of 18 puts the seek bar at 8, and onProgressChanged turns 8
        // back into 18.
        seekBar.value = fontSize - 10
        // Listeners are attached only after the stored states are applied, so restoring the check
        // boxes writes no preferences and posts no events.
        cbFurigana.setOnCheckedChangeListener(this)
        cbUnderline.setOnCheckedChangeListener(this)
        cbCopyTranslate.setOnCheckedChangeListener(this)
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Comparing with the stored size means that dragging back to the starting value posts
        // nothing, and at most one FONT_SIZE event is sent per dismissal.
        if (fontSize != preferencesHelper.fontSize) {
            preferencesHelper.fontSize = fontSize
            EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.FONT_SIZE))
        }

    }
}
