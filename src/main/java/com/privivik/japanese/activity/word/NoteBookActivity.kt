/*
 * Lists the user's word groups and keeps that list in step with MyWordDatabase. CategoryViewModel
 * loads the groups on each resume and posts them to mCategories, which fills CategoryAdapter.
 * Deleting, creating and renaming write to storage first and then patch adapter.items in place
 * instead of reloading. Importing a shared notebook runs copySharedCategory on an IO thread, which
 * pages through the server's reply and saves it as a new group, then reloads the list. The row
 * callbacks get the tapped position and read the adapter, which exists only once onCreate has run.
 */
package com.privivik.japanese.activity.word

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.CategoryAdapter
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.SortCategoryDSDF
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.Category
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.myword.CategoryShareHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * The notebook: the user's word groups (categories of MyWordDatabase). Create, rename, delete and
 * sort them; a tap opens the group's words in EntryActivity.
 */
class NoteBookActivity : BaseActivity() {

    /**
     * Lazy, so the database is looked up on first use, after the activity has a context.
     */
    private val myWordDatabase by lazy { MyWordDatabase.getInstance(this) }
    private val viewModel by viewModels<CategoryViewModel>()
    /**
     * Assigned in onCreate; the callbacks below read it, and they are only called by this adapter.
     */
    private lateinit var adapter: CategoryAdapter

    /**
     * Confirms, then deletes the group at the tapped position.
     */
    private val deleteCallback by lazy {
        object : IntegerCallback {
            override fun execute(index: Int) {
                // The delete action is on the negative button and cancel on the positive one.
                AlertDialog.Builder(this@NoteBookActivity)
                    .setTitle(getString(R.string.title_delete_group))
                    .setMessage(getString(R.string.message_alert_delete_group))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.action_delete)) { _, _ ->
                        if (index < adapter.itemCount) {
                            // The itemCount check above covers a list that got shorter while the
                            // dialog was open.
                            val category = adapter.items[index]
                            // Storage is changed through the view model, while the list on screen
                            // is trimmed here: deleting index 1 of [A, B, C] leaves [A, C].
                            viewModel.deleteCategory(myWordDatabase, preferencesHelper.userId, category.id, category.server_key)
                            adapter.items = adapter.items.filterIndexed { i, _ -> i != index }
                            adapter.notifyDataSetChanged()
                            // Deleting the last group switches to the empty message.
                            showHideEmptyPlaceHolder(adapter.items.isEmpty())
                            Toast.makeText(this@NoteBookActivity, getString(R.string.message_deleted_group), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setPositiveButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    private val editCallback by lazy {
        object : IntegerCallback {
            override fun execute(index: Int) {
                // No dialog for an index past the end or while the activity is finishing.
                if (index >= adapter.itemCount || isFinishing) return
                showNameDialog(adapter.items[index])
            }
        }
    }

    private val itemClickCallback by lazy {
        object : IntegerCallback {
            override fun execute(index: Int) {
                if (index < adapter.itemCount) {
                    val category = adapter.items[index]
                    val intent = Intent(this@NoteBookActivity, EntryActivity::class.java)
                    intent.putExtra("id", category.id)
                    intent.putExtra("id_server", category.server_key)
                    intent.putExtra("name", category.name)
                    startActivity(intent)
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_book)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.title_note)

        // Starts empty; the observer below fills it once loadCategories posts.
        adapter = CategoryAdapter(this, listOf(), true, deleteCallback, editCallback, itemClickCallback)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // A null list is shown as empty, with the placeholder.
        viewModel.mCategories.observe(this, { categories ->
            adapter.setNewData(categories ?: listOf())
            showHideEmptyPlaceHolder(categories.isNullOrEmpty())
        })
        AdBanner(this, preferencesHelper).banner(findViewById<FrameLayout>(R.id.adView), null)
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so word counts changed in EntryActivity are shown.
        viewModel.loadCategories(myWordDatabase, preferencesHelper.orderCategoryBy)
    }

    /**
     * True means there is nothing to show: the list is hidden and the message appears.
     */
    private fun showHideEmptyPlaceHolder(visible: Boolean) {
        findViewById<RecyclerView>(R.id.recyclerView).visibility = if (visible) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.messageTv).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_note_book, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                // Null asks showNameDialog to create a new group.
                if (!isFinishing) showNameDialog(null)
                true
            }
            R.id.action_open_shared -> {
                if (!isFinishing) showShareCodeDialog()
                true
            }
            R.id.action_sort -> {
                val sortDialog = SortCategoryDSDF()
                // When the dialog reports a change, the list is reloaded with whatever
                // orderCategoryBy holds then.
                sortDialog.changeListener = VoidCallback {
                    viewModel.loadCategories(myWordDatabase, preferencesHelper.orderCategoryBy)
                }
                sortDialog.show(supportFragmentManager, sortDialog.tag)
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Creates a notebook when [category] is null, else renames it.
     */
    private fun showNameDialog(category: Category?) {
        // The same layout serves both modes; edit mode only changes the title, the text and the
        // button label.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val mEditText = dialog.findViewById<EditText>(R.id.et_add)
        val mBtnTao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
        val mBtnHuy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
        mEditText.hint = getString(R.string.add_group_dialog_hint)
        if (category != null) {
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.edit_group_dialog_title)
            mEditText.setText(category.name ?: "")
            mBtnTao.text = getString(R.string.action_edit)
        }
        mBtnTao.setOnClickListener {
            // Checked in order: empty name, forbidden characters, then create or rename.
            val nameStr = mEditText.text?.toString()?.trim() ?: ""
            if (nameStr.isEmpty()) {
                Toast.makeText(applicationContext, R.string.please_enter_groups_name, Toast.LENGTH_SHORT).show()
            } else if (Pattern.compile("[$&+=\\\\?@#|/'<>^*()%!-\"]").matcher(nameStr).find()) {
                // Any one listed character anywhere rejects the name; for example "verbs (N5)" is
                // refused for its parentheses.
                Toast.makeText(this, R.string.error_name_contain_special_char, Toast.LENGTH_SHORT).show()
            } else if (category == null) {
                val group = Category()
                group.name = nameStr
                // Saved as text in the device's locale, so the stored wording follows the phone's
                // language.
                group.date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                // A result of -1 is treated as a name that already exists, and the dialog stays
                // open.
                group.id = myWordDatabase.insertCategory(group)
                if (group.id != -1L) {
                    // The new group goes to the top whatever the sort order; the reload in
                    // onResume puts it in place later.
                    adapter.items = listOf(group) + adapter.items
                    adapter.notifyDataSetChanged()
                    showHideEmptyPlaceHolder(false)
                    dialog.dismiss()
                } else {
                    Toast.makeText(applicationContext, R.string.error_group_exist, Toast.LENGTH_SHORT).show()
                }
            } else if (nameStr == category.name) {
                dialog.dismiss()
            } else if (myWordDatabase.renameCategory(nameStr, category.id)) {
                // This object is the one inside adapter.items, so changing it and notifying
                // updates its row.
                category.name = nameStr
                adapter.notifyDataSetChanged()
                Toast.makeText(applicationContext, getString(R.string.edit_group_success), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                Toast.makeText(applicationContext, getString(R.string.edit_group_fail), Toast.LENGTH_SHORT).show()
            }
        }
        mBtnHuy.setOnClickListener { dialog.dismiss() }
        dialog.window?.apply {
            // The keyboard opens with the dialog, and the dismiss listener hides it again.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog.setOnDismissListener { hideSoftKeyboard(this) }
        // Showing can fail when the activity's window is already gone; the exception is printed
        // and nothing is shown.
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens a notebook that another user shared, by the code they sent: its words are copied into a
     * new notebook of the same name.
     */
    private fun showShareCodeDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val mEditText = dialog.findViewById<EditText>(R.id.et_add)
        dialog.findViewById<TextView>(R.id.title).text = getString(R.string.open_shared_notebook)
        mEditText.hint = getString(R.string.hint_share_code)
        dialog.findViewById<AppCompatButton>(R.id.btn_tao).setOnClickListener {
            val code = mEditText.text?.toString()?.trim() ?: ""
            // Closed before the request starts; the outcome is reported only by a toast.
            dialog.dismiss()
            // copySharedCategory blocks on the network, so it runs on an IO thread; the toast and
            // the reload run on the main thread, and any exception gives the generic error.
            Observable.fromCallable { copySharedCategory(code) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ message ->
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    // Reloads so the imported group appears in the list.
                    viewModel.loadCategories(myWordDatabase, preferencesHelper.orderCategoryBy)
                }, { error ->
                    error.printStackTrace()
                    Toast.makeText(applicationContext, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                })
        }
        dialog.findViewById<AppCompatButton>(R.id.btn_huy).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** Reads every page of the shared notebook [code] and saves it; returns the message to show. */
    private fun copySharedCategory(code: String): String {
        // Notes from every page are collected here before anything is saved.
        val notes = arrayListOf<CategoryShareHelper.Note>()
        var page = 1
        var clone: CategoryShareHelper.CategoryCloneObj
        // At least one request is made; pages 1, 2, 3 are read while isMore is true, and a null
        // isMore stops the loop like false.
        do {
            val json = JSONObject().put("shareHash", code).put("page", page++).toString()
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            // blockingFirst waits for the reply, which is why this method must stay off the main
            // thread.
            clone = CategoryShareHelper.getPrivivikApi().getCategoryByShareHash(body).blockingFirst()
            notes += clone.notes.orEmpty()
        } while (clone.isMore == true)
        // Status and name are taken from the last page's reply only.
        if (clone.status != 200 || clone.categoryName.isNullOrBlank()) {
            return clone.message ?: getString(R.string.something_went_wrong)
        }
        val group = Category()
        group.name = clone.categoryName
        group.date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val id = myWordDatabase.insertCategory(group)
        // When the name already exists, the fetched notes are dropped and nothing is saved.
        if (id == -1L) return getString(R.string.error_group_exist)
        // All collected notes go under the new group's id.
        myWordDatabase.insertListNote(this, id, notes)
        return getString(R.string.message_shared_notebook_added, clone.categoryName)
    }
}
