/*
 * Lets the user pick an app language from a list, previewing the title and button text in that
 * locale, then checks free storage before telling the activity's SplashViewModel to start the
 * download. The saved position from preferencesHelper is shown first, and the adapter's callback
 * reports each new pick. If space is short, a dialog offers retry or close.
 */
package com.privivik.japanese.fragment

import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import com.privivik.japanese.R
import com.privivik.japanese.activity.SplashViewModel
import com.privivik.japanese.adapter.LanguageAppAdapter
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.utils.KindHelper
import com.privivik.japanese.utils.LocaleHelper
import kotlinx.android.synthetic.main.fragment_choose_language.*

class ChooseLanguageFragment : BaseFragment() {

    // Scoped to the host activity, so setDownload and checkIsEmpty reach whatever observes this
    // model there.
    private val viewModel: SplashViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_choose_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentPositionDict = preferencesHelper.currentPositionDict
        // Passes false so the saved filterCategory and filterLevel survive reopening this screen;
        // only a new pick from the list resets them.
        setText(currentPositionDict, false)
        languageRV.adapter =
            LanguageAppAdapter(requireContext(), preferencesHelper, object : IntegerCallback {
                override fun execute(position: Int) {
                    setText(position)
                }
            })
        languageRV.scrollToPosition(currentPositionDict)
        btnContinue.setOnClickListener { actionContinue() }
    }

    private fun setText(position: Int, isChangeFilter: Boolean = true) {
        // Positions outside 0..6 fall back to "en", so position 9 gives "en".
        val lang = when (position) {
            0 -> "vi"
            1 -> "en"
            2 -> "zh-CN"
            3 -> "zh-TW"
            4 -> "ko"
            5 -> "fil-PH"
            6 -> "id"
            else -> "en"
        }
        // Strings are read from the returned context, not the fragment's own resources, so the
        // text shows the chosen locale at once.
        val context = LocaleHelper.setLocale(requireContext(), lang)
        btnContinue.text = context.resources.getString(R.string.action_continue)
        textTitle.text = context.resources.getString(R.string.choose_your_language)
        if (isChangeFilter) {
            // Filters are stored as the localized "all" text, so each language change rewrites
            // them in the new language.
            preferencesHelper.filterCategory = context.resources.getString(R.string.all)
            preferencesHelper.filterLevel = context.resources.getString(R.string.all)
        }
    }

    private fun actionContinue() {
        if (isAvailableToDownload()) {
            viewModel.setDownload(true)
            viewModel.checkIsEmpty(true)
            KindHelper.kindMapper = null
        } else {
            val builder = AlertDialog.Builder(requireContext())
            // Not cancelable, so the user must choose retry or close.
            builder.setMessage(getString(R.string.unzip_not_available)).setCancelable(false)
                .setNegativeButton(
                    getString(R.string.retry)
                ) { dialogInterface, i ->
                    actionContinue()
                    dialogInterface.dismiss()
                }.setPositiveButton(
                    R.string.close
                ) { dialogInterface, i ->
                    dialogInterface.dismiss()
                }
            builder.show()
        }
    }

    // Requires the external storage to hold at least 200 MB; assumes yes if it cannot be read
    private fun isAvailableToDownload(): Boolean {
        return try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // Both factors become Long before multiplying to avoid Int overflow. For example,
            // 4096-byte blocks × 60000 gives 245,760,000 bytes.
            val bytesAvailable = stat.blockSize.toLong() * stat.availableBlocks.toLong()
            // Integer division truncates, so 245,760,000 bytes becomes 234 MB and passes, while
            // 199.9 MB counts as 199 and fails.
            val size = bytesAvailable / (1024 * 1024)
            size >= 200
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            true
        }
    }
}
