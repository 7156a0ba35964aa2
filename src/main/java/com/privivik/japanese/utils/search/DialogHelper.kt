/*
 * Builds each dialog in code, creating its views on the spot rather than inflating layouts, and
 * shows it at once. The functions share no state: every call makes fresh views, adapters and
 * dialogs. Results leave through the callbacks passed in, through PreferencesHelper for the
 * wallpaper choice, or by starting DetailGrammarActivity. The image search dialog owns a
 * GetImageByWordHelper whose request starts after the dialog is shown and is cleared when the
 * dialog is dismissed.
 */
package com.privivik.japanese.utils.search

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.DetailGrammarActivity
import com.privivik.japanese.adapter.ContributeAdapter
import com.privivik.japanese.adapter.GrammarAnalyticsAdapter
import com.privivik.japanese.adapter.PickWallpaperAdapter
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.ListStringCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.json.GrammarAnalytics
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.PreferencesHelper

/**
 * The app's small dialogs that show a list or a choice.
 */
object DialogHelper {

    /**
     * The lock screen wallpapers to choose from (random, or one of the bundled pictures). OK
     * stores the choice; the gallery button closes the dialog and lets the caller pick a picture.
     */
    fun showDialogPickLockWallpaper(activity: Activity, onPickFromGallery: VoidCallback) {
        val adapter = PickWallpaperAdapter(activity)
        val recyclerView = RecyclerView(activity).apply {
            layoutManager = GridLayoutManager(activity, 3)
            this.adapter = adapter
        }
        // Nothing is saved until OK is pressed; the adapter's selectedPosition at that moment
        // becomes lockPosition, while cancel or the gallery button leave the stored value as it
        // was. Every AlertDialog button also closes the dialog, so the gallery callback runs as
        // the dialog goes away.
        AlertDialog.Builder(activity)
            .setView(recyclerView)
            .setPositiveButton(R.string.ok) { _, _ ->
                PreferencesHelper(activity).lockPosition = adapter.selectedPosition
            }
            .setNeutralButton(R.string.from_gallery) { _, _ -> onPickFromGallery.execute() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** A sheet with two actions on the text: copy it, or hand it to [speakCallback]. */
    fun showBottomSheetCopySpeak(context: Context, text: String, speakCallback: StringCallback) {
        val dialog = BottomSheetDialog(context)
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(sheetRow(context, context.getString(R.string.copy)) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copied text also serves as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
            Toast.makeText(context, R.string.copy_done, Toast.LENGTH_SHORT).show()
            // Each row closes the sheet after acting, so one tap does one action.
            dialog.dismiss()
        })
        layout.addView(sheetRow(context, context.getString(R.string.nghe)) {
            speakCallback.execute(text)
            dialog.dismiss()
        })
        dialog.setContentView(layout)
        dialog.show()
    }

    /** Every community contribution for a word, with rating and deleting as in the short list. */
    fun showMoreContribute(context: Context, results: List<ListContributeJsonObject.Result>, userId: Int) {
        // The id of the first result stands for the whole list; an empty list gives an empty id
        // and an empty adapter.
        val wordId = results.firstOrNull()?.wordId ?: ""
        val recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // toMutableList gives the adapter its own list, so changes the adapter makes do not
            // reach the caller's results.
            adapter = ContributeAdapter(context, results.toMutableList(), userId, wordId, true)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.contribution_from_the_community)
            .setView(recyclerView)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    /**
     * Pictures of the word, found online ([GetImageByWordHelper], which uses [regex] to read the
     * search page). The search stops when the dialog closes.
     */
    fun showDialogSearchImage(context: Context, word: String, regex: String) {
        val progressBar = ProgressBar(context)
        val messageTv = TextView(context).apply { gravity = Gravity.CENTER }
        val recyclerView = RecyclerView(context).apply { layoutManager = GridLayoutManager(context, 3) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(progressBar)
            addView(messageTv)
            // Only the grid is stretched to full width; the spinner and the message keep their
            // natural size and stay centred.
            addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Either outcome hides the spinner: a result fills the grid, and an error shows its
        // message in the text view.
        val helper = GetImageByWordHelper(object : ListStringCallback {
            override fun execute(strings: MutableList<String>) {
                progressBar.visibility = View.GONE
                recyclerView.adapter = ImageUrlAdapter(strings)
            }

            override fun onError(message: String) {
                progressBar.visibility = View.GONE
                messageTv.text = message
            }
        })
        AlertDialog.Builder(context)
            .setTitle(word)
            .setView(layout)
            .setPositiveButton(R.string.close, null)
            .setOnDismissListener { helper.clear() }
            .show()
        // The search starts after show and after the dismiss listener is set, so a dialog closed
        // early still clears the helper.
        helper.getListUrlImageByWord(word, regex)
    }

    /**
     * The grammar found in a translated sentence; a tap opens that grammar's details, with the
     * whole list to page through. [onOpen] runs just before the detail screen starts.
     */
    fun showListGrammar(context: Context, grammars: List<GrammarAnalytics.Grammar>, onOpen: VoidCallback) {
        // lateinit lets the click lambda refer to the dialog and the adapter before they are
        // assigned; a tap can only come after show, when both are set.
        lateinit var dialog: AlertDialog
        lateinit var adapter: GrammarAnalyticsAdapter
        adapter = GrammarAnalyticsAdapter(grammars, IntegerCallback { position ->
            onOpen.execute()
            val intent = Intent(context, DetailGrammarActivity::class.java).apply {
                putExtra("Type", "LIST")
                putExtra("POSITION", position)
                // The detail screen gets the whole list of grammar words, with POSITION as the
                // index to open, so it can page through them.
                putStringArrayListExtra("GRAMMARS", adapter.getListStringWord())
            }
            context.startActivity(intent)
            // onOpen runs first, then the detail screen starts, then this list closes.
            dialog.dismiss()
        })
        val recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.list_structures, grammars.size))
            .setView(recyclerView)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    private fun sheetRow(context: Context, label: String, onClick: () -> Unit): TextView {
        // 16 dp in pixels: on a screen with density 2.0 the padding is 32 px.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        return TextView(context).apply {
            text = label
            setPadding(pad, pad, pad, pad)
            setOnClickListener { onClick() }
        }
    }

    private class ImageUrlAdapter(private val urls: List<String>) : RecyclerView.Adapter<ImageUrlAdapter.Holder>() {
        class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * Each cell is 100 dp tall, which is 300 px at density 3.0, and as wide as its third
             * of the grid.
             */
            val size = (100 * parent.resources.displayMetrics.density).toInt()
            val imageView = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return Holder(imageView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Glide ties the load to the view, so a recycled cell drops its old request for the
            // new URL.
            Glide.with(holder.imageView).load(urls[position]).into(holder.imageView)
        }

        override fun getItemCount() = urls.size
    }
}
