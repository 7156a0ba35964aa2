/*
 * Shows the opposite-word pairs from the local database one page at a time, or a message with a
 * store link when the database reports zero pages. onCreate reads the page count and picks one of
 * these two layouts. In the paged case it builds the footer page bar and loads page 1. Each page
 * change goes through loadOppositeWord, which queries the database on an io thread and then, on
 * the main thread, either creates the adapter or replaces its data. Subscriptions collect in
 * mDisposables, which onDestroy disposes, and the banner ad's height is used to lift the footer
 * and pad the list.
 */
package com.privivik.japanese.activity.specialized

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.OppositeWordAdapter
import com.privivik.japanese.adapter.PageAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.social.untils.BottomViewBehavior
import com.privivik.japanese.utils.convertDpToPixel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OppositeWordActivity : BaseActivity() {
    var oppositeWordRv: RecyclerView? = null
    private var pageRv: RecyclerView? = null
    private var messTv: TextView? = null
    private var layoutFooter: RelativeLayout? = null
    /**
     * Created in onCreate before any load; loadOppositeWord dereferences it with !!, so it must
     * not run before onCreate sets it.
     */
    private var mDisposables: CompositeDisposable? = null
    private var pageAdapter: PageAdapter? = null
    /**
     * Stays null until the first page result arrives; after that, later pages reuse it through
     * setNewData.
     */
    var adapter: OppositeWordAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opposite_word)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        oppositeWordRv = findViewById<RecyclerView>(R.id.opposite_word_rv)
        pageRv = findViewById<RecyclerView>(R.id.rv_page)
        messTv = findViewById<TextView>(R.id.message)
        layoutFooter = findViewById<RelativeLayout>(R.id.layout_footer)
        mDisposables = CompositeDisposable()
        // Zero selects the message branch; any other value is handed to PageAdapter as the number
        // of pages.
        val page = myDatabase.numberPageOppositeWord
        if (page == 0) {
            layoutFooter!!.visibility = View.GONE
            oppositeWordRv!!.visibility = View.GONE
            messTv!!.visibility = View.VISIBLE
            val s = SpannableString(getString(R.string.message_opposite_not_exists))
            // Colors the text from two characters after the first line break up to just before the
            // first colon; the guard prevents indexOf from returning -1 for a missing character.
            if (s.contains("\n") && s.contains(":")) {
                s.setSpan(ForegroundColorSpan(Color.RED), s.indexOf("\n") + 2, s.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    actionGoToGGPlay()
                }

                // ClickableSpan underlines its text by default; this turns that off, and the
                // separate UnderlineSpan added below draws the underline again over the same
                // range.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // Searches for a line break starting at length minus first-break index minus 2. For
            // example, with length 50 and the first break at 20, the search starts at 28. If a
            // break exists there or later, only the text from it to the end becomes the link;
            // otherwise start is -1 and the whole message is made clickable.
            val start = s.indexOf("\n", s.length - s.indexOf("\n") - 2)
            if (start >= 0) {
                s.setSpan(clickableSpan, start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(UnderlineSpan(), start, s.length, 0)
            } else {
                s.setSpan(clickableSpan, 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(UnderlineSpan(), 0, s.length, 0)
            }
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so
            // onClick would never fire.
            messTv!!.movementMethod = LinkMovementMethod.getInstance()
            messTv!!.highlightColor = ContextCompat.getColor(this, R.color.textHighlight)
            messTv!!.text = s
        } else {
            layoutFooter!!.visibility = View.VISIBLE
            oppositeWordRv!!.visibility = View.VISIBLE
            messTv!!.visibility = View.GONE
            setupFooter(page)
            loadOppositeWord(1)
        }
        val adBanner = AdBanner(this, preferencesHelper)
        val frameLayout = findViewById<FrameLayout>(R.id.adView)
        adBanner.banner(frameLayout, object : AdsCallback {
            override fun updateLayoutWithBanner(heightAds: Int) {
                // The banner callback can arrive after the activity has started finishing, so
                // views are left alone in that case.
                if (!isFinishing) {
                    val params = layoutFooter!!.layoutParams as CoordinatorLayout.LayoutParams
                    params.setMargins(0, 0, 0, heightAds)
                    layoutFooter!!.layoutParams = params
                    // The bottom padding is the banner height plus 50dp, so the last rows clear
                    // both the banner and the footer. When the height is 0, the padding is reset
                    // to 0.
                    oppositeWordRv!!.setPadding(oppositeWordRv!!.paddingLeft,
                            oppositeWordRv!!.paddingTop, oppositeWordRv!!.paddingRight,
                            if (heightAds != 0) heightAds + convertDpToPixel(this@OppositeWordActivity, 50.toFloat()).toInt() else heightAds)
                }
            }
        })
        trackScreen("Opposite_Word", "OppositeWordActivity")
    }

    /**
     * Tries the market: scheme first. If no app handles it, the resulting
     * ActivityNotFoundException falls back to the web address of the same store page.
     */
    private fun actionGoToGGPlay() {
        val uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())))
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Disposing cancels pending page queries, so no result reaches the views after destruction.
     */
    override fun onDestroy() {
        if (mDisposables != null) {
            mDisposables!!.dispose()
        }
        super.onDestroy()
    }

    /**
     * No menu is inflated; the only item handled is the home-up arrow in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    /**
     * Page numbers are 1-based here: onCreate passes 1 and the buttons pass position + 1. Each
     * call adds its own subscription, so results of overlapping calls are applied in the order
     * they arrive.
     */
    private fun loadOppositeWord(page: Int) {
        mDisposables!!.add(getOppositeWords(page).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { list ->
                    if (adapter == null) {
                        adapter = OppositeWordAdapter(list, object : StringCallback {
                            override fun execute(str: String) {
                                // Blank or whitespace-only strings are ignored; any other word
                                // opens a search for that word.
                                if (str.trim() != "") {
                                    val intent = Intent(this@OppositeWordActivity, SearchWordActivity::class.java)
                                    intent.putExtra("TYPE_WORD", "javi")
                                    intent.putExtra("Type", "WORD")
                                    intent.putExtra("WORD", str)
                                    startActivity(intent)
                                }
                            }
                        })
                        oppositeWordRv!!.adapter = adapter
                    } else {
                        adapter!!.setNewData(list)
                    }
                }, Consumer { it.printStackTrace() }))
    }

    /**
     * number is the total page count. A page chosen in the bar is passed straight to
     * loadOppositeWord through the IntegerCallback.
     */
    private fun setupFooter(number: Int) {
        pageRv!!.setHasFixedSize(true)
        pageAdapter = PageAdapter(
                this,
                number,
                object : IntegerCallback {
                    override fun execute(number: Int) {
                        loadOppositeWord(number)
                    }
                }
        )
        pageRv!!.adapter = pageAdapter
        val nextBt = findViewById<ImageButton>(R.id.btn_next)
        nextBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageAdapter?.let {
                    // next() and previous() return a 0-based position that is used for scrolling
                    // and, plus one, as the page number. For example, position 2 loads page 3 and
                    // scrolls the bar to index 2.
                    val position = it.next()
                    loadOppositeWord(position + 1)
                    pageRv!!.scrollToPosition(position)
                }
            }
        })

        val previousBt = findViewById<ImageButton>(R.id.btn_pre)
        previousBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pageAdapter?.let {
                    val position = it.previous()
                    loadOppositeWord(position + 1)
                    pageRv!!.scrollToPosition(position)
                }

            }
        })
        // The cast requires the footer to be a direct child of a CoordinatorLayout; attaching
        // BottomViewBehavior lets the coordinator move the footer.
        val layoutParams = layoutFooter!!.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = BottomViewBehavior()
    }

    /**
     * fromCallable defers the query until subscription, so it runs on the io scheduler chosen in
     * loadOppositeWord rather than on the calling thread.
     */
    private fun getOppositeWords(page: Int): Observable<List<Word>> {
        return Observable.fromCallable { myDatabase.getOppositeWords(page) }
    }

}
