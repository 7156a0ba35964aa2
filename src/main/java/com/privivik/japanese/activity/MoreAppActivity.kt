/*
 * Shows a list of suggested apps loaded from the network and opens the store page of the app the
 * user picks. onCreate checks connectivity first. With a connection it calls loadMoreApps, which
 * runs the request on an IO thread and hands the result on the main thread to a MoreAppAdapter.
 * Without one it hides the progress bar and shows the hint text. Tapping a list entry passes its
 * non-blank id to actionRate, and the request's subscription is kept in mDisposable until
 * onDestroy disposes it.
 */
package com.privivik.japanese.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.adapter.MoreAppAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.utils.GetAppSuggestionHelper
import com.privivik.japanese.utils.isNetWork

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MoreAppActivity : BaseActivity() {
    /**
     * Holds the suggestion request's subscription so onDestroy can dispose it if the response has
     * not arrived yet.
     */
    private val mDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_app)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (isNetWork(this)) {
            loadMoreApps()
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.textHint).visibility = View.VISIBLE
        }
        // The banner callback may fire after the user has left, so it does nothing once the
        // activity is finishing.
        AdBanner(this, preferencesHelper).banner(findViewById(R.id.adView), object : AdsCallback {
            override fun updateLayoutWithBanner(heightAd: Int) {
                if (!isFinishing) {
                    // Bottom padding becomes the banner height plus the current top padding, while
                    // left and right padding stay as they are; for example, height 50 with top
                    // padding 8 gives bottom padding 58.
                    findViewById<FrameLayout>(R.id.container).setPadding(findViewById<FrameLayout>(R.id.container).paddingLeft
                            , findViewById<FrameLayout>(R.id.container).paddingTop
                            , findViewById<FrameLayout>(R.id.container).paddingRight
                            , heightAd + findViewById<FrameLayout>(R.id.container).paddingTop)
                }

            }
        })
        trackScreen("more-apps", "MoreAppActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadMoreApps() {
        mDisposable.add(GetAppSuggestionHelper.apiService.getAppSuggestion(GetAppSuggestionHelper.fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.textHint).visibility = View.GONE
                    // Each list entry reports its app id through this callback.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = MoreAppAdapter(this@MoreAppActivity, response, object : StringCallback {
                        override fun execute(str: String) {
                            // Blank ids are ignored, so no store link is ever built with an empty
                            // id.
                            if (str.trim().isNotEmpty()) {
                                actionRate(str)
                            }
                        }
                    })
                }) { throwable ->
                    findViewById<TextView>(R.id.textHint).visibility = View.VISIBLE
                    // Shows the error's own message, or the generic string when the throwable
                    // carries no message.
                    findViewById<TextView>(R.id.textHint).text = throwable.message
                            ?: getString(R.string.something_went_wrong)
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    throwable.printStackTrace()
                })
    }

    fun actionRate(appID: String) {
        // The market scheme is handled by an installed store app; if none exists, startActivity
        // throws and the web URL below is used.
        val uri = Uri.parse("market://details?id=$appID")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // No store app available: open the store page in a browser instead
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$appID")))
        }

    }

    override fun onDestroy() {
        // Disposes any pending request before the activity is torn down, so the callbacks above
        // never touch views of a destroyed activity.
        mDisposable.clear()
        super.onDestroy()
    }
}
