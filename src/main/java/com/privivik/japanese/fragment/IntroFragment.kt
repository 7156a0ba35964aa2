/*
 * Runs an intro pager whose title and message follow the selected page, then leaves for
 * MainActivity. onViewCreated points the pager, indicator and both buttons at this fragment, so
 * page changes return through onPageSelected and taps through onClick. On the last page, Next
 * checks the draw-over-other-apps permission and may detour through system settings, whose result
 * arrives in onActivityResult. Every exit ends in startMain, which forwards the newInstance
 * arguments and closes the current activity stack.
 */
package com.privivik.japanese.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.adapter.IntroVPAdapter
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.LocaleHelper
import com.privivik.japanese.utils.RomUtils
import kotlinx.android.synthetic.main.fragment_intro.*

class IntroFragment : BaseFragment(), View.OnClickListener,
    ViewPager.OnPageChangeListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Strings come from a context localized to MyDatabase.languageApp rather than the
        // fragment's own context, so the intro follows the in-app language; the adapter gets the
        // same context.
        val context = LocaleHelper.setLocale(requireContext(), MyDatabase.languageApp)
        // Page 0's texts are set here directly, because the pager reports no selection for the
        // page it opens on.
        textTitle.text =
            context.resources?.getString(R.string.mess_intro_1)
        textMessage.text =
            context.resources?.getString(R.string.mess_intro_1_2)
        viewPager.adapter = IntroVPAdapter(context)
        indicator.setViewPager(viewPager)
        viewPager.addOnPageChangeListener(this)
        btnNext.setOnClickListener(this)
        btnPrevious.setOnClickListener(this)
    }

    companion object {
        /**
         * Stores QUERY and POSITION for startMain to forward; the keys must match the ones read
         * there.
         */
        fun newInstance(query: String, position: Int) =
            IntroFragment().apply {
                arguments = Bundle().apply {
                    putString("QUERY", query)
                    putInt("POSITION", position)
                }
            }
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.btnNext -> {
                val currentItem = viewPager.currentItem
                // Next advances until the adapter's last index, count - 1. With 5 pages, taps on
                // items 0 to 3 move forward and a tap on item 4 falls through to the permission
                // checks below.
                if (currentItem < viewPager.adapter!!.count - 1) {
                    viewPager.setCurrentItem(currentItem + 1, true)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    Settings.canDrawOverlays(context)
                ) {
                    // Below API 23 the overlay permission is granted at install, so nothing is
                    // asked; on newer versions this branch runs only when it is already granted.
                    startMain()
                } else if (!AlertHelper.showPermissionAppearOnTop(context, {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${requireContext().packageName}")
                        )
                        startActivityForResult(intent, 197)
                    }, {
                        startMain()
                    })
                ) {
                    startMain()
                }
            }
            R.id.btnPrevious -> {
                val currentItem = viewPager.currentItem
                // Previous stops at item 0 and does not wrap around.
                if (currentItem > 0) {
                    viewPager.setCurrentItem(currentItem - 1, true)
                }
            }
        }
    }

    private fun startMain() {
        // Does nothing once detached, since the intent needs a context and finishAffinity needs
        // the activity.
        if (activity != null) {
            val i = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // The query and position are forwarded only when the query is non-empty; otherwise
            // MainActivity gets a plain launch. A missing position defaults to 0.
            val bundle = arguments
            val query: String? = bundle?.getString("QUERY", "")
            if (!query.isNullOrEmpty()) {
                i.putExtra("QUERY", query)
                i.putExtra("POSITION", bundle?.getInt("POSITION", 0) ?: 0)
            }
            startActivity(i)
            // The new-task and clear flags start MainActivity in a fresh task. finishAffinity also
            // finishes this activity and the ones below it with the same affinity, so Back does
            // not return to the intro.
            ActivityCompat.finishAffinity(requireActivity())
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Returns early when detached, because requireContext would throw. The local context below
        // shadows the fragment's own and is used to read localized strings.
        context ?: return
        val context = LocaleHelper.setLocale(requireContext(), MyDatabase.languageApp)
        // Only position 4 shows the check icon; every other page shows the chevron. Positions
        // outside 0 to 4 keep their previous texts.
        if (position == 4) {
            btnNext.setImageResource(R.drawable.ic_check)
        } else {
            btnNext.setImageResource(R.drawable.ic_chevron_right)
        }
        if (position == 0) {
            textTitle.text =
                context.resources?.getString(R.string.mess_intro_1)
            textMessage.text =
                context.resources?.getString(R.string.mess_intro_1_2)
        } else if (position == 1) {
            textTitle.text =
                context.resources?.getString(R.string.mess_intro_2)
            textMessage.text =
                context.resources?.getString(R.string.mess_intro_2_2)
        } else if (position == 2) {
            textTitle.text =
                context.resources?.getString(R.string.mess_intro_3)
            textMessage.text =
                context.resources?.getString(R.string.mess_intro_3_2)
        } else if (position == 3) {
            textTitle.text =
                context.resources?.getString(R.string.mess_intro_4)
            textMessage.text =
                context.resources?.getString(R.string.mess_intro_4_2)
        } else if (position == 4) {
            textTitle.text =
                context.resources?.getString(R.string.mess_intro_5)
            textMessage.text =
                context.resources?.getString(R.string.mess_intro_5_2)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 197 is the code used when opening the overlay settings; the main screen starts
        // whatever was granted.
        if (requestCode == 197) {
            startMain()
            // On MIUI, open the app permission editor so the user can allow starting in background
            if (RomUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(context)
            ) {
                // Catches the case where no activity handles the MIUI editor action. Without it
                // the app would crash after startMain has already run.
                try {
                    val miuiIntent = Intent("miui.intent.action.APP_PERM_EDITOR")
                    miuiIntent.putExtra("extra_pkgname", requireContext().packageName)
                    startActivity(miuiIntent)
                    Toast.makeText(
                        context,
                        R.string.please_grant_start_in_background,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
