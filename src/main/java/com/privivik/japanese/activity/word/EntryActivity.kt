/*
 * Shows the entries of one saved-word category and lets the user sort them, delete them, play them
 * aloud one after another, share the category by code, export it as a PDF and open flash-card or
 * practice screens for it. onCreate reads the category ids from the intent and registers observers
 * on the EntryViewModel LiveData, but the list itself is only requested once the options menu
 * exists, so the share and download items can be shown or hidden as results arrive. Each list
 * emission builds or refreshes EntryAdapter, whose rows are filled through a
 * HandlerThreadPhonetic. Playback is a loop: onSpeak speaks one word, the view model calls back
 * execute through speakListener, and execute speaks the next word until speakListener is cleared.
 */
package com.privivik.japanese.activity.word

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.snackbar.Snackbar
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.practice.PracticeActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.EntryAdapter
import com.privivik.japanese.adapter.PickWordAdapter
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.PickWordCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.PracticeItem
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.capitalizeFirstText
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.myword.HandlerThreadPhonetic
import com.privivik.japanese.utils.toastMessage
import com.privivik.japanese.widget.WidgetProvider
import com.privivik.japanese.workers.SyncNoteWorker
import kotlinx.android.synthetic.main.activity_entry.*
import java.io.File

/**
 * Serves as the fab click listener, the sort spinner's selection listener and the VoidCallback
 * that the view model calls while playback runs.
 */
class EntryActivity : BaseActivity(), View.OnClickListener, VoidCallback,
    AdapterView.OnItemSelectedListener {
    internal val viewModel: EntryViewModel by viewModels()

    /**
     * Created on the first non-empty list and reused afterwards; several callbacks assert it
     * non-null, so they can only be reached once a list has produced rows.
     */
    internal var adapter: EntryAdapter? = null
    /**
     * True while the word loop runs. Every path that stops the loop also resets the fab icon and
     * clears viewModel.speakListener, so no further execute call arrives.
     */
    internal var isPlay = false
    /**
     * Index of the next word to speak. While playback is idle, scrolling sets it to the first
     * visible row so playback starts where the user stopped; out-of-range values are reset to 0
     * before use.
     */
    private var currentPos: Int = 0
    /**
     * Fills row views for EntryAdapter; it is created once, its queue is cleared on each new list,
     * and it is quit in onDestroy.
     */
    private var mHandlerThreadPhonetic: HandlerThreadPhonetic<EntryAdapter.ViewHolder>? = null

    /**
     * Kept from onCreateOptionsMenu so the share and download items can be disabled while a
     * request runs and re-enabled on each result path.
     */
    private var shareMenu: MenuItem? = null
    private var downloadMenu: MenuItem? = null

    /**
     * Category title from the intent, reused for the toolbar, the delete-all message, the PDF
     * title and the extras passed to practice screens.
     */
    internal var name: String? = null
    private var intentPickWord: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // Missing extras fall back to 0; idServer is later replaced from the local database before
        // sharing.
        viewModel.id = intent.getLongExtra("id", 0)
        viewModel.idServer = intent.getIntExtra("id_server", 0)
        name = intent.getStringExtra("name")
        title = name
        // The fab stays hidden until a non-empty list arrives or a scroll comes to rest.
        fab.hide()
        fab.setOnClickListener(this)
        setSpinner()
        // Only registers observers here; the first load is triggered from onCreateOptionsMenu.
        loadData()
        entryRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The fab reappears whenever scrolling stops. While moving, it hides and
                // currentPos follows the first visible row only when not playing, so the fab stays
                // available for pausing and the loop's own position is not overwritten.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!fab.isShown)
                        fab.show()
                } else {
                    if (!isPlay) {
                        if (entryRv.layoutManager is LinearLayoutManager) {
                            currentPos =
                                (entryRv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        }
                        fab.hide()
                    }
                }
            }
        })
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(adView, null)

        trackScreen("note-detail", this::class.java.simpleName)
    }

    private fun loadData() {
        // Each emission hides the progress bar. An empty list shows the placeholder, which also
        // clears any adapter items; a non-empty list rebuilds the practice row and either creates
        // the adapter or hands it the new items.
        viewModel.mEntries.observe(this, Observer { list ->
            if (pb.visibility != View.GONE) {
                pb.visibility = View.GONE
            }
            if (list.isEmpty()) {
                showEmptyPlaceHolder(true)
            } else {
                initRecyclerViewPickWord()
                // The handler thread has to exist before the adapter is built, since the adapter
                // takes it as a non-null argument. On later emissions, clearing its queue drops
                // row requests queued for the previous list.
                if (mHandlerThreadPhonetic == null) {
                    setupHandlerThreadWord()
                } else {
                    mHandlerThreadPhonetic!!.clearQueue()
                }
                if (adapter == null) {
                    adapter = EntryAdapter(
                        items = list,
                        itemClickCallback = itemClickCallback,
                        deleteClickCallback = deleteClickCallback,
                        deleteAllClickCallback = deleteAllClickCallback,
                        mHandlerThreadPhonetic = mHandlerThreadPhonetic!!
                    )
                    entryRv.adapter = adapter
                } else {
                    adapter!!.apply {
                        setItems(list)
                        notifyDataSetChanged()
                    }
                }
                showEmptyPlaceHolder(false)
            }
        })
        // Result of postShareHash. viewModel.isEnabled tells whether the request turned sharing on
        // or off. Turning on with a non-empty hash stores and shows it; an empty hash re-enables
        // the menu with an error. Turning off only re-enables the menu. Statuses other than
        // SUCCESS and ERROR change nothing.
        viewModel.shareHash.observe(this, Observer {
            if (it.status == DataResource.Status.SUCCESS) {
                if (viewModel.isEnabled) {
                    if (it.data?.shareHash.isNullOrEmpty()) {
                        shareMenu?.isEnabled = true
                        toastMessage(R.string.something_went_wrong)
                    } else {
                        viewModel.setShareHash(it.data!!.shareHash!!)
                        showDialogShare(it.data!!.shareHash)
                    }
                    viewModel.shareStatus = 1
                } else {
                    shareMenu?.isEnabled = true
                    viewModel.shareStatus = 0
                }
            } else if (it.status == DataResource.Status.ERROR) {
                shareMenu?.isEnabled = true
                // Uses the server's message when there is one, otherwise a generic error text.
                toastMessage(if (it.message.isNullOrBlank()) getString(R.string.something_went_wrong) else it.message)
            }
        })
        // Path of the generated PDF; a null or empty path means the export failed. Either way the
        // download item is re-enabled, since it was disabled when the request started.
        viewModel.pathPDF.observe(this, Observer {
            if (!it.isNullOrEmpty()) {
                val file = File(it)
                val target = Intent(Intent.ACTION_VIEW)
                // The authority is built as "<package>.fileprovider"; the grant flags let
                // whichever viewer the user picks read the content URI.
                val apkURI = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                target.setDataAndType(apkURI, "application/pdf")
                target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                val intent = Intent.createChooser(target, "Open With: ")
                startActivity(intent)
            } else {
                toastMessage(R.string.something_went_wrong)
            }
            downloadMenu?.isEnabled = true
        })
    }

    /**
     * Opens SearchWordActivity in list mode with the queries the adapter builds for the tapped
     * row. It passes adapter.currentPos, not this activity's currentPos, and uses "javi" when the
     * entry has no type. Positions past the end and empty query lists do nothing.
     */
    private val itemClickCallback = object : IntegerCallback {
        override fun execute(position: Int) {
            if (adapter!!.itemCount > position) {
                val queryList = adapter!!.getListQuery(position)
                if (queryList.isNotEmpty()) {
                    val intent = Intent(this@EntryActivity, SearchWordActivity::class.java).apply {
                        putExtra("POSITION", adapter!!.currentPos)
                        putExtra(
                            "TYPE_WORD",
                            adapter!!.getItems()[position].type ?: "javi"
                        )
                        putExtra("Type", "LIST")
                        putStringArrayListExtra("WORDS", queryList)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Asks the view model to delete by local id and server key, then removes the row from the
     * adapter at once without waiting for a result and refreshes the widgets. Removing the last
     * row switches to the placeholder; out-of-range positions are ignored.
     */
    private val deleteClickCallback = object : IntegerCallback {
        override fun execute(position: Int) {
            if (position < adapter!!.itemCount) {
                val entry = adapter!!.getItems()[position]
                viewModel.deleteEntry(
                    userId = preferencesHelper.userId,
                    id = entry.id,
                    serverKey = entry.server_key
                )
                adapter!!.getItems().removeAt(position)
                adapter!!.notifyDataSetChanged()
                notifyWidget()
                if (adapter!!.itemCount == 0) {
                    showEmptyPlaceHolder(true)
                }
            }
        }
    }

    /**
     * Confirmation dialog whose continue action sits on the negative button and cancel on the
     * positive one. On continue, the adapter's items are handed to the view model before
     * showEmptyPlaceHolder clears the adapter, and any running playback is stopped.
     */
    private val deleteAllClickCallback = object : VoidCallback {
        override fun execute() {
            val builder = AlertDialog.Builder(this@EntryActivity).apply {
                setMessage(getString(R.string.del_my_word, adapter!!.itemCount, name))
                setNegativeButton(R.string.action_continue) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    viewModel.deleteAllEntryCategory(preferencesHelper.userId, adapter!!.getItems())
                    showEmptyPlaceHolder(true)
                    notifyWidget()
                    if (isPlay) {
                        isPlay = false
                        fab.setImageResource(R.drawable.btn_play)
                        viewModel.speakListener = null
                    }
                }
                setPositiveButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
            }
            builder.create().show()
        }
    }

    /**
     * Sort spinner: the closed view uses 18sp text and the dropdown rows are centred.
     */
    private fun setSpinner() {
        val list = resources.getStringArray(R.array.sort_arrays)
        val dataAdapter = object : ArrayAdapter<String>(this, R.layout.item_spinner, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.textSize = 18f
                return view
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.gravity = Gravity.CENTER
                return view
            }
        }
        sp.adapter = dataAdapter
        // A stored order of 0 to 3 selects the matching spinner row; any other value leaves the
        // spinner on its default row.
        viewModel.orderBy = preferencesHelper.orderEntryBy
        when (viewModel.orderBy) {
            0 -> {
                sp.setSelection(0)
            }
            1 -> {
                sp.setSelection(1)
            }
            2 -> {
                sp.setSelection(2)
            }
            3 -> {
                sp.setSelection(3)
            }
        }
        // Attached after the saved selection is set, so the report of the stored order equals
        // viewModel.orderBy and causes no extra reload.
        sp.onItemSelectedListener = this
    }

    override fun onItemSelected(spinner: AdapterView<*>?, item: View?, position: Int, id: Long) {
        // Only a real change of order reloads. The new order is saved to preferences, playback
        // stops, and the list is requested again; the reordered list arrives through the mEntries
        // observer.
        if (viewModel.orderBy != position) {
            viewModel.orderBy = position
            preferencesHelper.orderEntryBy = position
            if (isPlay) {
                isPlay = false
                fab.setImageResource(R.drawable.btn_play)
                viewModel.speakListener = null
            }
            loadListEntry()
        }
    }

    /**
     * Shows progress until the mEntries observer hides it.
     */
    private fun loadListEntry() {
        if (pb.visibility != View.VISIBLE) {
            pb.visibility = View.VISIBLE
        }
        viewModel.loadEntries(this)
    }

    /**
     * Switches between the empty state and the list, including the menu items and fab. When
     * showing the placeholder, the adapter's items are cleared, so later itemCount checks see 0.
     */
    internal fun showEmptyPlaceHolder(isShow: Boolean) {
        tvNoResult.visibility = if (isShow) View.VISIBLE else View.GONE
        pickWordRv.visibility = if (isShow) View.GONE else View.VISIBLE
        entryRv.visibility = if (isShow) View.GONE else View.VISIBLE
        appBarPickWord!!.visibility = if (isShow) View.GONE else View.VISIBLE
        shareMenu?.isVisible = !isShow
        // The download item is only offered on KitKat or newer; on older versions it stays hidden
        // even when there are entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadMenu?.isVisible = !isShow
        } else {
            downloadMenu?.isVisible = false
        }
        if (isShow) {
            fab.hide()
        } else {
            fab.show()
        }
        if (isShow) {
            adapter?.apply {
                getItems().clear()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The fab toggles playback and needs at least one entry. Starting clamps currentPos, scrolls
     * there, registers this activity as speakListener so the view model calls execute, speaks the
     * word (null speaks as an empty string) and advances the index.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fab -> {
                if (adapter != null && adapter!!.itemCount > 0) {
                    if (isPlay) {
                        isPlay = false
                        fab.setImageResource(R.drawable.btn_play)
                        viewModel.speakListener = null
                    } else {
                        isPlay = true
                        fab.setImageResource(R.drawable.ic_pause)
                        // Example: with 5 entries and currentPos 5 after scrolling to the bottom,
                        // the index resets to 0, word 0 is spoken and currentPos becomes 1.
                        if (currentPos >= adapter!!.itemCount || currentPos < 0) {
                            currentPos = 0
                        }
                        entryRv.smoothScrollToPosition(currentPos)
                        val word = adapter!!.getItems()[currentPos].word
                        viewModel.speakListener = this
                        viewModel.onSpeak(word ?: "", LanguageHelper.isJapanese(word), null)
                        currentPos++
                    }
                } else {
                    toastMessage(R.string.message_empty_entry_note)
                }
            }
            else -> {
            }
        }
    }

    private var lastSpeak: Long = 0

    /**
     * Called back through speakListener; does nothing once isPlay is false. It speaks the word at
     * currentPos and wraps to 0 past the end, so the loop repeats the list until stopped.
     */
    override fun execute() {
        if (isPlay) {
            if (currentPos >= adapter!!.itemCount || currentPos < 0) {
                currentPos = 0
            }
            entryRv.smoothScrollToPosition(currentPos)
            val word = adapter!!.getItems()[currentPos].word
            val timeNow = System.currentTimeMillis()
            val time = timeNow - lastSpeak
            // Speech is spaced at least 3000 ms apart. When the last speak was 1200 ms ago, the
            // word is posted with an 1800 ms delay and lastSpeak becomes now + 1800. Since
            // lastSpeak starts at 0, the first callback speaks at once.
            if (time >= 3000) {
                viewModel.onSpeak(word ?: "", LanguageHelper.isJapanese(word), null)
                lastSpeak = timeNow
            } else {
                val delay = 3000 - time
                // The Handler is created inside runOnUiThread so it is bound to the main looper;
                // lastSpeak only moves forward when the delayed speech actually runs.
                runOnUiThread {
                    Handler().postDelayed({
                        viewModel.onSpeak(word ?: "", LanguageHelper.isJapanese(word), null)
                        lastSpeak = timeNow + delay
                    }, delay)
                }
            }
            currentPos++
        }
    }

    /**
     * The Handler passed in is created on the main thread, since this method is reached from the
     * mEntries observer. The listener receives a row holder with its entry and writes title,
     * phonetic, meaning and date into it.
     */
    private fun setupHandlerThreadWord() {
        mHandlerThreadPhonetic =
            HandlerThreadPhonetic<EntryAdapter.ViewHolder>(this, preferencesHelper.hienThiHanViet, Handler()).also {
                it.setThumbnailListener(object : HandlerThreadPhonetic.ThumbnailListener<EntryAdapter.ViewHolder> {
                    override fun onThumbnailed(
                        target: EntryAdapter.ViewHolder,
                        entry: Entry
                    ) {
                        target.tv_title!!.text = entry.word
                        // A non-null phonetic without the text "null" is shown, a null one hides
                        // the view, and a non-null one containing "null" leaves the view as it
                        // was.
                        if (entry.phonetic != null) {
                            if (!entry.phonetic!!.contains("null")) {
                                target.tv_phonetic!!.text = entry.phonetic
                                target.tv_phonetic!!.visibility = View.VISIBLE
                            }
                        } else {
                            target.tv_phonetic!!.visibility = View.GONE
                        }
                        // Meanings for "jaja" and "jaen" are treated as HTML, with newlines turned
                        // into <br /> because HTML ignores raw line breaks; N and newer use
                        // compact mode. Other types show as plain text with a capital first
                        // letter. An empty or "null" meaning is INVISIBLE, so the row keeps its
                        // height.
                        if (entry.mean != "" && entry.mean != "null") {
                            if (entry.type == "jaja" || entry.type == "jaen") {
                                target.tv_mean!!.text = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(entry.mean!!.replace("\n", "<br />"), Html.FROM_HTML_MODE_COMPACT)
                                } else {
                                    Html.fromHtml(entry.mean!!.replace("\n", "<br />"))
                                })
                            } else {
                                target.tv_mean!!.text = entry.mean.capitalizeFirstText()
                            }
                            target.tv_mean!!.visibility = View.VISIBLE
                        } else {
                            target.tv_mean!!.visibility = View.INVISIBLE
                        }
                        // The date is written with a trailing space.
                        target.tv_date!!.text = "${entry.date} "
                    }
                })
                it.start()
            }
    }

    /**
     * Home behaves like back. Download disables its item until the pathPDF observer re-enables it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_download -> {
                downloadMenu?.isEnabled = false
                // With name "N5" the file title is "N5 (Privivik)". With no name it is " (Privivik)".
                val name = name ?: ""
                viewModel.downloadPdf("$name (Privivik)")
                toastMessage(R.string.please_wait_a_moment)
                trackEvent("click", "My word", "download pdf")
            }
            R.id.action_share_category -> {
                getShareHash()
                trackEvent("click", "My word", "share")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Each check stops with a message: no entries, no network, then no token, which offers login
     * instead. A category missing from the local database ends the method silently after these
     * checks.
     */
    private fun getShareHash() {
        if (adapter == null || adapter?.itemCount == 0) {
            toastMessage(R.string.share_entry_empty)
            return
        }
        if (!isNetWork(this)) {
            toastMessage(R.string.error_no_internet_connect_continue)
            return
        }
        val token = preferencesHelper.minderToken
        if (token.isBlank()) {
            showSnackBarLogin()
            return
        }
        val category = MyWordDatabase.getInstance(this).getCategoryById(viewModel.id)
        if (category != null) {
            viewModel.idServer = category.server_key
            shareMenu?.isEnabled = false
            // A sync runs first when the category has server key -1, dirty equals 0, or the
            // database reports changes for it. Otherwise the stored share state decides: enabled
            // with a hash shows it, enabled without a hash requests one, and disabled asks to turn
            // sharing on.
            if (category.server_key == -1 || category.dirty == 0 ||
                MyWordDatabase.getInstance(this).checkIsChangeByIdCategory(viewModel.id)
            ) {
                toastMessage(R.string.syncing_notebooks)
                val tagID = SyncNoteWorker.startScheduleSync(
                    context = this,
                    userID = preferencesHelper.userId,
                    token = preferencesHelper.minderToken
                )
                // Follows the scheduled sync work. On success the category is read again so
                // idServer carries the key stored after the sync, then a hash is requested.
                // Failure or cancellation re-enables the menu; other states keep waiting.
                WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(tagID)
                    .observe(this, Observer { workInfo: WorkInfo? ->
                        if (workInfo == null) {
                            return@Observer
                        }
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            toastMessage(R.string.sync_success)
                            val newCategory = MyWordDatabase.getInstance(this).getCategoryById(viewModel.id)
                            viewModel.idServer = newCategory!!.server_key
                            viewModel.postShareHash(
                                token = token,
                                isEnabled = true
                            )
                        } else if (workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                            shareMenu?.isEnabled = true
                            toastMessage(R.string.sync_failed)
                        }
                    })
            } else {
                if (category.share_status == 1) {
                    if (category.share_hash.isNullOrEmpty()) {
                        toastMessage(R.string.please_wait_a_moment)
                        viewModel.postShareHash(
                            token = token,
                            isEnabled = true
                        )
                        trackEvent("share", "My word", "true")
                    } else {
                        showDialogShare(category.share_hash)
                    }
                } else {
                    showDialogEnableShare()
                }
            }
        }
    }

    /**
     * A null hash shows nothing. The three buttons send the code through a share chooser, turn
     * sharing off (its result is handled in the shareHash observer, which re-enables the menu), or
     * close and re-enable the menu.
     */
    private fun showDialogShare(shareHash: String?) {
        shareHash ?: return
        AlertHelper.showCustomDialog(
            context = this,
            title = getString(R.string.share_my_word),
            message = getString(R.string.share_my_word_with_hash, shareHash),
            btn1Mess = getString(R.string.send_code),
            btn2Mess = getString(R.string.turn_off_sharing),
            btn3Mess = getString(R.string.close),
            btn1ClickCallback = object : VoidCallback {
                override fun execute() {
                    val message: String = getString(
                        R.string.share_body_notebook,
                        shareHash
                    )
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            getString(R.string.share_with_friends_via)
                        )
                    )
                    shareMenu?.isEnabled = true
                }
            },
            btn2ClickCallback = object : VoidCallback {
                override fun execute() {
                    viewModel.postShareHash(
                        token = preferencesHelper.minderToken,
                        isEnabled = false
                    )
                    trackEvent("share", "My word", "false")
                }
            },
            btn3ClickCallback = object : VoidCallback {
                override fun execute() {
                    shareMenu?.isEnabled = true
                }
            }
        )
    }

    /**
     * Not cancelable, so the user must pick a button; turning on sends a request whose result
     * re-enables the menu, and cancel re-enables it directly.
     */
    private fun showDialogEnableShare() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.notification)
            .setMessage(R.string.mess_sharing_is_off)
            .setPositiveButton(R.string.turn_on_sharing) { dialog, which ->
                viewModel.postShareHash(
                    token = preferencesHelper.minderToken,
                    isEnabled = true
                )
                trackEvent("share", "My word", "true")
            }
            .setNeutralButton(R.string.cancel) { dialog, which -> shareMenu?.isEnabled = true }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Loading the list here rather than in onCreate means shareMenu and downloadMenu are already
     * set when the observer calls showEmptyPlaceHolder.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_entry_my_word, menu)
        shareMenu = menu?.findItem(R.id.action_share_category)
        downloadMenu = menu?.findItem(R.id.action_download)
        loadListEntry()
        return true
    }

    /**
     * Tells every WidgetProvider instance that its page_flipper data changed, so deleted words
     * drop out of the home-screen widget.
     */
    internal fun notifyWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(
                this,
                WidgetProvider::class.java
            )
        )
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.page_flipper)
    }

    /**
     * Clears isPlay and speakListener so no further execute runs, then drops queued row work and
     * quits the handler thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        isPlay = false
        viewModel.speakListener = null
        mHandlerThreadPhonetic?.apply {
            clearQueue()
            quit()
        }
    }

    /**
     * Builds four choices: flash card plus three "myword" practice modes, "listen", "select" and
     * "write". Flash card needs entries and opens FlashCardActivity with its extras in a bundle
     * under "MY_WORD"; the others open PracticeActivity. Any running playback is stopped before
     * leaving.
     */
    private fun initRecyclerViewPickWord() {
        val pickItems = arrayListOf<PracticeItem>()
        pickItems.add(PracticeItem("Flash card", "flashcard", "flashcard", R.drawable.ic_flash_card))
        pickItems.add(
            PracticeItem(
                getString(R.string.nghe),
                "myword",
                "listen",
                R.drawable.ic_headphones
            )
        )
        pickItems.add(
            PracticeItem(
                getString(R.string.chon_),
                "myword",
                "select",
                R.drawable.ic_choose
            )
        )
        pickItems.add(PracticeItem(getString(R.string.viet), "myword", "write", R.drawable.ic_write))
        pickWordRv.setHasFixedSize(true)
        pickWordRv.isNestedScrollingEnabled = false
        pickWordRv.adapter = PickWordAdapter(this, pickItems,
            object : PickWordCallback {
                override fun onItemClick(typeWord: String, typePickWord: String, position: Int) {
                    if (typeWord == "flashcard") {
                        if (adapter == null || adapter?.itemCount == 0) {
                            toastMessage(R.string.message_empty_entry_note)
                            return
                        }
                        val intent = Intent(this@EntryActivity, FlashCardActivity::class.java)
                        val bundle = Bundle()
                        bundle.putLong("CATEGORY_ID", viewModel.id)
                        bundle.putInt("SERVER_ID", viewModel.idServer)
                        // The practice type is passed as the enum's ordinal number, not its name.
                        bundle.putInt("TYPE", PRACTICE_TYPE.ENTRY.ordinal)
                        bundle.putString("TITLE", name ?: "")
                        intent.putExtra("MY_WORD", bundle)
                        startActivity(intent)
                        if (isPlay) {
                            isPlay = false
                            fab.setImageResource(R.drawable.btn_play)
                            viewModel.speakListener = null
                        }
                        return
                    }
                    intentPickWord = Intent(this@EntryActivity, PracticeActivity::class.java)
                    intentPickWord?.apply {
                        putExtra("typeWord", typeWord)
                        putExtra("typePickWord", typePickWord)
                        putExtra(
                            "id",
                            viewModel.id
                        )
                        putExtra("id_server", viewModel.idServer)
                        putExtra("TITLE", name ?: "")
                    }
                    // Practice modes open for premium users or when isPremiumDay is set; everyone
                    // else gets the premium-only dialog.
                    if (!preferencesHelper.isPremium) {
                        if (preferencesHelper.isPremiumDay) {
                            if (isPlay) {
                                fab.setImageResource(R.drawable.btn_play)
                                isPlay = false
                                viewModel.speakListener = null
                            }
                            startActivity(intentPickWord)
                        } else {
                            showDialogPremiumOnly()
                        }
                    } else {
                        if (isPlay) {
                            fab.setImageResource(R.drawable.btn_play)
                            isPlay = false
                            viewModel.speakListener = null
                        }
                        startActivity(intentPickWord)
                    }
                }
            })
    }

    /**
     * Only a positive button is set; the safe calls let either button lookup come back null
     * without failing.
     */
    private fun showDialogPremiumOnly() {
        val alert = AlertDialog.Builder(this)
            .setTitle(R.string.notification_)
            .setMessage(R.string.premium_only_)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
        val dialog = alert.show()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(
            ContextCompat.getColor(this, R.color.primary)
        )
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
            ContextCompat.getColor(this, R.color.primary_dark)
        )
    }

    /**
     * Shown when sharing is attempted without a token; its action opens LoginActivity, after which
     * sharing has to be started again.
     */
    private fun showSnackBarLogin() {
        val snackBar = Snackbar.make(root_layout, R.string.mess_request_login, Snackbar.LENGTH_LONG)
            .setAction(R.string.action_login) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            .setActionTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        snackBar.show()
    }

    /**
     * Required by OnItemSelectedListener; losing the selection needs no handling.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
