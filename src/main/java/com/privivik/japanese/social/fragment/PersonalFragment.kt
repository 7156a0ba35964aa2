/*
 * Shows either a login prompt or a tabbed pager of personal content, chosen by whether the stored
 * minderToken is empty. initUi makes that choice on every call: it runs once when the view is
 * created and again for each EventLoginHelper passed to onEventMainThread. The prompt makes part
 * of its message a tappable link that opens LoginActivity. The pager and its tabs are built only
 * the first time the token is non-empty.
 */
package com.privivik.japanese.social.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.social.adapter.PersonalVPAdapter
import com.privivik.japanese.utils.eventbust.EventLoginHelper

class PersonalFragment : BaseFragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.item_tab_vp, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textTitle).text = getString(R.string.personal)
        requireView().findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
        initUi()
    }

    private fun initUi() {
        // An empty token hides the tabs and pager and shows only the message.
        if (preferencesHelper.minderToken.isEmpty()) {
            requireView().findViewById<TextView>(R.id.textMessage).visibility = View.VISIBLE
            requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
            requireView().findViewById<ViewPager>(R.id.viewPager).visibility = View.GONE
            val text = getString(R.string.login_to_add_question_comment)
            val ss = SpannableString(text)
            val clickSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(context, LoginActivity::class.java))
                }

                // Turns off the ClickableSpan's own underline. The UnderlineSpan set over the same
                // range draws it instead.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // The link starts two characters after the first "?", skipping the "?" and the
            // character after it. For "Want to post? Log in", the "?" is at index 12, so the span
            // covers index 14 to the end, "Log in". Text without a "?" makes the whole message the
            // link.
            if (text.contains("?")) {
                ss.setSpan(
                    clickSpan,
                    text.indexOf("?") + 2,
                    ss.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ss.setSpan(
                    UnderlineSpan(),
                    text.indexOf("?") + 2,
                    ss.length,
                    0
                )
            } else {
                ss.setSpan(clickSpan, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss.setSpan(UnderlineSpan(), 0, ss.length, 0)
            }
            requireView().findViewById<TextView>(R.id.textMessage).text = ss
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            requireView().findViewById<TextView>(R.id.textMessage).movementMethod =
                LinkMovementMethod.getInstance()
        } else {
            requireView().findViewById<TextView>(R.id.textMessage).visibility = View.GONE
            requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
            requireView().findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
            // The adapter check keeps later initUi calls, for example after a login event, from
            // rebuilding the pager and its child fragments.
            if (requireView().findViewById<ViewPager>(R.id.viewPager).adapter == null) {
                requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
                    PersonalVPAdapter(requireContext(), childFragmentManager, -1)
                requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
                // Keeps the selected tab in step with the page as the user swipes.
                requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
                    TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById<TabLayout>(R.id.tabLayout))
                )
            }
        }
    }

    /**
     * Re-runs initUi so the screen switches between prompt and pager once the token changes.
     */
    fun onEventMainThread(onEvent: EventLoginHelper) {
        initUi()
    }
}
