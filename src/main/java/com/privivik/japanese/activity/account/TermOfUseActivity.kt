/*
 * Shows the terms of use as HTML text on a scrolling screen that has an up button, a floating
 * action button and an ad banner. The floating action button opens a social page. When the banner
 * reports its height, the scroll view's bottom margin is raised by that height so the last lines
 * stay visible. Leaving by either up or back sets result -1 for the caller.
 */
package com.privivik.japanese.activity.account

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback

class TermOfUseActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_of_use)
        setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbar))
        this.getSupportActionBar()!!.setHomeButtonEnabled(true)
        this.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        // On API 24 and later the two-argument fromHtml is called with the flag set 0x3f; older
        // versions only offer the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            this.findViewById<TextView>(R.id.textTermOfUse).setText(Html.fromHtml(getString(R.string.term_of_use_html), 0x3f))
        } else {
            this.findViewById<TextView>(R.id.textTermOfUse).setText(Html.fromHtml(getString(R.string.term_of_use_html)))
        }
        this.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        val adBanner: AdBanner = AdBanner(this, this@TermOfUseActivity.preferencesHelper)
        adBanner.banner(this.findViewById<FrameLayout>(R.id.adView), object : AdsCallback {
            override fun updateLayoutWithBanner(height: Int) {
                // The banner callback can arrive after the activity has begun finishing, so the
                // layout is only changed while the activity is still alive.
                if (!this@TermOfUseActivity.isFinishing()) {
                    val params: CoordinatorLayout.LayoutParams = this@TermOfUseActivity.findViewById<NestedScrollView>(R.id.nested_sv)!!.getLayoutParams() as CoordinatorLayout.LayoutParams
                    // Only the bottom margin is set and the others are reset to 0; for example, a
                    // 150 px banner gives the scroll view a 150 px bottom margin.
                    params.setMargins(0, 0, 0, height)
                    this@TermOfUseActivity.findViewById<NestedScrollView>(R.id.nested_sv)!!.setLayoutParams(params)
                }
            }
        })
    }

    override fun onClick(view: View?) {
        if (view != null && view.getId() == R.id.fab) {
            // This is the default target for the VIEW intent and is replaced below only when the
            // package lookup succeeds.
            var url: String = "https://social.example/dictapp"
            try {
                // Open the page in the Facebook app when it is installed
                this.getPackageManager().getPackageInfo("com.facebook.katana", 0)
                url = "fb://page/000000000000000"
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
            val intent: Intent = Intent("android.intent.action.VIEW", Uri.parse(url))
            this.startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item id 16908332 is handled the same way as the back key; every other item goes to the
        // superclass.
        return if (item.getItemId() != 16908332) {
            super.onOptionsItemSelected(item)
        } else {
            onBackPressed()
            true
        }
    }

    override fun onBackPressed() {
        // Result -1 with no data is set just before finishing, so the caller gets the same result
        // from the back key and from the up button.
        this.setResult(-1, null)
        super.onBackPressed()
    }
}
