/*
 * A bottom-sheet settings dialog that reads and writes preferencesHelper values for the theme, the
 * voice-search language, the copy, furigana and auto-translate toggles and quick search, and lets
 * non-premium users spend a stored diamond count to push back an ad-free end time. onViewCreated
 * copies stored values into the views and wires the listeners, onResume checks the quick-search
 * box against the overlay permission, and onPause writes the quick-search and fill-copy boxes
 * back. Changes that other screens react to are posted as EventSettingHelper events on the default
 * EventBus. The fragment stays registered from onCreate to onDestroy so that REWARDED_VIDEO events
 * can refresh the diamond counts.
 */
package com.privivik.japanese.fragment.search

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.privivik.japanese.R
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.fragment.BaseBSDialogFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.utils.ThemeHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.isNetWork
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingBSDF : BaseBSDialogFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Mirrors the quick-search choice: onResume loads it from the stored flag and forces it false
     * without overlay permission, and the permission dialog's buttons set it again.
     */
    private var isQuickSearch: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.search_settings_bs_df, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener(this)
        // The stored theme is an index into themeListArray, and showDialogTheme uses the same
        // index as its checked item.
        val themes = resources.getStringArray(R.array.themeListArray)
        requireView().findViewById<TextView>(R.id.tv_select_theme)
            .text = themes[preferencesHelper.theme]
        requireView().findViewById<TextView>(R.id.tv_select_theme).setOnClickListener(this)
        // cbFillCopy gets no change listener, so its state is only written back in onPause.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbFillCopy).isChecked =
            preferencesHelper.isFillCopyToSearch
        requireView().findViewById<AppCompatCheckBox>(R.id.cbFurigana).isChecked =
            preferencesHelper.isShowFurigana
        requireView().findViewById<AppCompatCheckBox>(R.id.cbCopyAutoTranslate).isChecked =
            preferencesHelper.isCopyToTranslate
        // cbQuickSearch is not given a value here. onResume sets it after this listener is
        // attached, so that assignment goes through onCheckedChanged whenever it changes the box's
        // state.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbQuickSearch)
            .setOnCheckedChangeListener(this)
        // The furigana and auto-translate boxes get their checked state before their listeners are
        // attached, so loading them posts no events.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbFurigana)
            .setOnCheckedChangeListener(this)
        requireView().findViewById<AppCompatCheckBox>(R.id.cbCopyAutoTranslate)
            .setOnCheckedChangeListener(this)
        setupTextSearchByVoice()
        requireView().findViewById<TextView>(R.id.tv_select_voice).setOnClickListener(this)
        // The rewarded section is shown only to non-premium users with a network connection.
        // Otherwise it is hidden and the diamond buttons never get click listeners.
        if (!preferencesHelper.isPremium && requireContext().isNetWork()) {
            requireView().findViewById<LinearLayout>(R.id.layout_rewarded).visibility =
                View.VISIBLE
            setupDiamondLayout()
            requireView().findViewById<AppCompatButton>(R.id.btn_get_diamon)
                .setOnClickListener(this)
            requireView().findViewById<AppCompatButton>(R.id.btn_1day).setOnClickListener(this)
            requireView().findViewById<AppCompatButton>(R.id.btn_3day).setOnClickListener(this)
            requireView().findViewById<AppCompatButton>(R.id.btn_7day).setOnClickListener(this)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_rewarded).visibility =
                View.GONE
        }
        initUi(view)
    }

    // Expands the bottom sheet to 80% of the screen height once the layout is ready
    private fun initUi(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself only inside this branch, so while the dialog is null
                // it stays attached and runs again on each layout pass.
                if (this@SettingBSDF.dialog != null) {
                    val dialog: Dialog? = this@SettingBSDF.dialog
                    val bottomSheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    // The multiplication happens before the integer division. A 2400-pixel screen
                    // gives 2400 * 8 / 10 = 1920 pixels, which becomes both the content height and
                    // the sheet's peek height.
                    val peekHeight = Resources.getSystem().displayMetrics.heightPixels * 8 / 10
                    if (view.layoutParams != null) {
                        view.layoutParams.height = peekHeight
                        view.requestLayout()
                    } else {
                        view.layoutParams =
                            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, peekHeight)
                        view.requestLayout()
                    }
                    if (bottomSheet != null) {
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        if (behavior.state != BottomSheetBehavior.STATE_EXPANDED)
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        behavior.peekHeight = peekHeight
                        // A sheet that is not hideable cannot be dragged away. If the sheet frame
                        // is not found, the dialog is made non-cancelable instead.
                        behavior.isHideable = false
                    } else isCancelable = false
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    private fun setupTextSearchByVoice() {
        // Turns the stored language code into its label. Some codes share a label, such as "ja"
        // and "ja-JP", or "tl", "fil" and "fil-PH", and any unknown code is shown as Japanese.
        when (preferencesHelper.voiceSearchCode) {
            "ja", "ja-JP" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.japan)
            "en" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.english)
            "zh-CN" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.china)
            "zh-TW" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.taiwan)
            "ko" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.korean)
            "vi" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.vietnam)
            "tl", "fil", "fil-PH" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.filipino)
            "id" -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.indonesia)
            else -> requireView().findViewById<TextView>(R.id.tv_select_voice)
                .setText(R.string.japan)
        }
    }

    private fun chooseLanguage() {
        val builder =
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.select_language))
        // The row order of language_arrays must match the index-to-code mapping below and the
        // positions in getPositionSelect.
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            resources.getStringArray(R.array.language_arrays)
        )
        // Tapping row 4, for example, stores "zh-TW", and setupTextSearchByVoice then shows the
        // Taiwan label. The Filipino row always stores "tl", even if the stored code was "fil".
        builder.setSingleChoiceItems(adapter, getPositionSelect(), { di, i ->
            preferencesHelper.voiceSearchCode = when (i) {
                0 -> "en"
                1 -> "ja-JP"
                2 -> "ko"
                3 -> "vi"
                4 -> "zh-TW"
                5 -> "zh-CN"
                6 -> "tl"
                7 -> "id"
                else -> "ja-JP"
            }
            setupTextSearchByVoice()
            di.dismiss()
        })
        builder.show()
    }

    /**
     * Reverses the mapping in chooseLanguage. An unknown code returns -1, so no row is checked
     * even though the label reads Japanese.
     */
    private fun getPositionSelect(): Int =
        when (preferencesHelper.voiceSearchCode) {
            "ja", "ja-JP" -> 1
            "en" -> 0
            "zh-CN" -> 5
            "zh-TW" -> 4
            "ko" -> 2
            "vi" -> 3
            "tl", "fil", "fil-PH" -> 6
            "id" -> 7
            else -> -1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this EventBus, events reach the public onEventMainThread method on the main thread.
        // Registration is undone in onDestroy.
        EventBus.getDefault().register(this)
    }

    private fun showDialogTheme() {
        val builder =
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.choose_theme))
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            resources.getStringArray(R.array.themeListArray)
        )
        // Selecting a row stores its index, updates the label from the same array and dismisses
        // the chooser before applyTheme is called.
        builder.setSingleChoiceItems(adapter, preferencesHelper.theme, { di, i ->
            preferencesHelper.theme = i
            requireView().findViewById<TextView>(R.id.tv_select_theme)
                .text = resources.getStringArray(R.array.themeListArray)[preferencesHelper.theme]
            di.dismiss()
            ThemeHelper.applyTheme(i)
        })
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        isQuickSearch = preferencesHelper.enableQuickSearch
        // The permission is checked on every resume. After the user visits the overlay settings
        // screen, a granted permission keeps the box checked and a refused one clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.canDrawOverlays(context))
                isQuickSearch = false
        requireView().findViewById<AppCompatCheckBox>(R.id.cbQuickSearch).isChecked =
            isQuickSearch
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.tv_select_theme -> {
                showDialogTheme()
            }
            R.id.tv_select_voice -> {
                chooseLanguage()
            }
            R.id.btn_get_diamon -> {
                // The rewarded video is requested only when the host context implements
                // AdsEventCallback. Otherwise the tap does nothing.
                if (getContext() is AdsEventCallback) {
                    (context as AdsEventCallback).onShowRewardedVideo()
                }
            }
            // Spends 5 diamonds for one day (86400000 ms). With 12 diamonds and an ad-free end 2
            // hours away, the count becomes 7 and the new end is now + 24 h + 2 h. If the old end
            // has already passed, exist is negative and the end is simply now + 24 h.
            R.id.btn_1day -> {
                var numDiamon = preferencesHelper.diamon
                numDiamon -= 5
                requireView().findViewById<TextView>(R.id.num_diamon).text = "$numDiamon"
                preferencesHelper.diamon = numDiamon
                val timeNow = System.currentTimeMillis()
                var timePremiumEnd = timeNow + 86400000L
                val exist = preferencesHelper.timeEnd - timeNow
                if (exist >= 0) timePremiumEnd = timePremiumEnd.plus(exist)
                preferencesHelper.timeEnd = timePremiumEnd
                // Refreshing the layout re-applies the cost thresholds to the buttons, so a button
                // becomes disabled once the remaining count drops below its price.
                setupDiamondLayout()
                // The new end time is saved before the event is posted, so receivers that read
                // preferencesHelper see the updated value.
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
            }
            // The same pattern as the one-day button: 15 diamonds for 259200000 ms, which is three
            // days, added on top of any remaining time.
            R.id.btn_3day -> {
                var numDiamon = preferencesHelper.diamon
                numDiamon -= 15
                requireView().findViewById<TextView>(R.id.num_diamon).text = "$numDiamon"
                preferencesHelper.diamon = numDiamon
                val timeNow = System.currentTimeMillis()
                var timePremiumEnd = timeNow + 259200000L
                val exist = preferencesHelper.timeEnd - timeNow
                if (exist >= 0) timePremiumEnd = timePremiumEnd.plus(exist)
                preferencesHelper.timeEnd = timePremiumEnd
                setupDiamondLayout()
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
            }
            // The same pattern again: 35 diamonds for 604800000 ms, which is seven days.
            R.id.btn_7day -> {
                var numDiamon = preferencesHelper.diamon
                numDiamon -= 35
                requireView().findViewById<TextView>(R.id.num_diamon).text = "$numDiamon"
                preferencesHelper.diamon = numDiamon
                val timeNow = System.currentTimeMillis()
                var timePremiumEnd = timeNow + 604800000L
                val exist = preferencesHelper.timeEnd - timeNow
                if (exist >= 0) timePremiumEnd = timePremiumEnd.plus(exist)
                preferencesHelper.timeEnd = timePremiumEnd
                setupDiamondLayout()
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
            }
            R.id.btn_close -> {
                dismiss()
            }
        }
    }

    override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
        when (p0?.id) {
            R.id.cbQuickSearch -> {
                if (!p1) {
                    // STATE is set to 0 before the service is stopped and to -1 after it, and this
                    // order is kept.
                    ChatHeadService.STATE = 0
                    requireContext().stopService(
                        Intent(
                            context,
                            ChatHeadService::class.java
                        )
                    )
                    ChatHeadService.STATE = -1
                } else {
                    // Checking the box while permission is granted, or below API 23, does nothing
                    // here. The checked state only takes effect when onPause saves it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (!Settings.canDrawOverlays(context)) {
                            val builder = AlertDialog.Builder(requireContext())
                            builder.setIcon(R.drawable.ic_alert)
                            builder.setTitle(R.string.permission_appear_on_top)
                                .setMessage(R.string.show_quick_search)
                                .setPositiveButton(
                                    R.string.action_allow
                                ) { _, _ ->
                                    isQuickSearch = true
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        val intent =
                                            Intent(
                                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + requireContext().packageName)
                                            )
                                        // Allow leaves the box checked and opens the system
                                        // overlay-permission page for this package. onResume then
                                        // re-checks the permission when the user returns.
                                        startActivity(intent)
                                    }
                                }
                                .setNegativeButton(
                                    R.string.action_deny
                                ) { _, _ ->
                                    isQuickSearch = false
                                    // Deny clears the box, which runs onCheckedChanged again with
                                    // false and so goes through the service-stop branch.
                                    requireView().findViewById<AppCompatCheckBox>(R.id.cbQuickSearch).isChecked =
                                        false
                                }
                            // A non-cancelable dialog forces the user to pick Allow or Deny.
                            builder.setCancelable(false)
                            builder.show()
                        }

                }
            }
            R.id.cbCopyAutoTranslate -> {
                // The preference is written before the event is posted, so listeners read the new
                // value.
                preferencesHelper.isCopyToTranslate = p1
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.AUTO_TRANSLATE_COPIED))
            }
            R.id.cbFurigana -> {
                preferencesHelper.isShowFurigana = p1
                EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.FURIGANA))
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Persists the boxes that onViewCreated and onResume load. The quick-search value saved
        // here is also what onResume reads back.
        preferencesHelper.enableQuickSearch =
            requireView().findViewById<AppCompatCheckBox>(R.id.cbQuickSearch).isChecked
        preferencesHelper.isFillCopyToSearch =
            requireView().findViewById<AppCompatCheckBox>(R.id.cbFillCopy).isChecked
    }

    private fun setupDiamondLayout() {
        val numDiamon = preferencesHelper.diamon
        requireView().findViewById<TextView>(R.id.num_diamon).text = "$numDiamon"
        val timeNow = System.currentTimeMillis()
        val timeEnd = preferencesHelper.timeEnd
        // An end time that is not in the future hides the premium label. A stored end of 0, for
        // example, hides it.
        if (timeEnd <= timeNow) {
            requireView().findViewById<TextView>(R.id.num_day_tv).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.num_day_tv).visibility = View.VISIBLE
            // The end time is formatted in the device's default locale and time zone.
            val sdf = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
            val resultDate = Date(timeEnd)
            requireView().findViewById<TextView>(R.id.num_day_tv).text =
                getString(R.string.time_end_premium, sdf.format(resultDate))
        }
        // The thresholds equal the costs deducted in onClick (5, 15 and 35), so a button is
        // enabled only when its full price is available.
        requireView().findViewById<AppCompatButton>(R.id.btn_1day).isEnabled = numDiamon >= 5
        requireView().findViewById<AppCompatButton>(R.id.btn_3day).isEnabled = numDiamon >= 15
        requireView().findViewById<AppCompatButton>(R.id.btn_7day).isEnabled = numDiamon >= 35
    }

    fun onEventMainThread(onEvent: EventSettingHelper) {
        when (onEvent.state) {
            // Registration lasts from onCreate to onDestroy, so an event can arrive after the view
            // is gone. The null check stops requireView from throwing in that case.
            EventSettingHelper.StateChange.REWARDED_VIDEO -> if (view != null) setupDiamondLayout()
            else -> {
            }
        }
    }
}
