/*
 * Lets the user file a dictionary word passed in through the launching intent into one of their
 * own word groups, and toggle its favorite flag. onCreate copies the bundle into a shared Entry
 * and starts observing the category list, which fills a CategoryAdapter wired to three callbacks:
 * tapping a row files the word there, and the others delete or rename that group. The add-group
 * dialog creates a group and files the word into it in one step. Filing ends the screen through
 * onBackPressed, which reports a changed favorite flag to the caller as FAVORITE and ID extras.
 */
package com.privivik.japanese.activity.word

import android.app.Activity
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
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.Category
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.hideSoftKeyboard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class PlusActivity : BaseActivity() {

    private val myWordDatabase by lazy { MyWordDatabase.getInstance(this) }
    private val viewModel by viewModels<CategoryViewModel>()
    private lateinit var adapter: CategoryAdapter
    /**
     * Filled once in onCreate and then reused by every insert; only idCategory and date change per
     * insert.
     */
    private val entry = Entry()
    /**
     * Stays "javi" when the bundle omits "type"; "jaja" and "jaen" hide the favorite menu item.
     */
    private var type: String = "javi"
    /**
     * -1 means no "id" was passed, which also hides the favorite item.
     */
    private var idEntry: Int = -1
    private var mFavorite: Int = 0
    private var menuFavorite: MenuItem? = null
    /**
     * Snapshot of the flag at launch; onBackPressed compares mFavorite against it to decide
     * whether to return a result.
     */
    private var mFavoriteFirst: Int = 0

    /**
     * Lazy so the object is built on first use, when the adapter is created in getCategories,
     * after the activity is set up.
     */
    private val deleteCallback by lazy {
        object: IntegerCallback {
            override fun execute(index: Int) {
                val mBuilder = AlertDialog.Builder(this@PlusActivity)
                // The negative button carries the delete action and the positive one carries
                // cancel, so delete runs only from the negative listener.
                mBuilder.setTitle(getString(R.string.title_delete_group))
                    .setMessage(getString(R.string.message_alert_delete_group))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.action_delete)) { _, _ ->
                        if (index < adapter.itemCount) {
                            // The id and server_key are read before the list is replaced below,
                            // because after filtering, index points at a different row or past the
                            // end.
                            viewModel.deleteCategory(myWordDatabase, preferencesHelper.userId, adapter.items[index].id, adapter.items[index].server_key)
                            // Builds a new list without that position; for items [A, B, C] and
                            // index 1 the result is [A, C].
                            adapter.items = adapter.items.filterIndexed { i, _ -> i != index }
                            adapter.notifyDataSetChanged()
                            Toast.makeText(this@PlusActivity, getString(R.string.message_deleted_group), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setPositiveButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                mBuilder.show()
            }
        }
    }

    private val editCallback by lazy {
        object: IntegerCallback {
            override fun execute(index: Int) {
                // The index is checked again here because the list can shrink between the tap and
                // this call; a finishing activity gets no dialog.
                if (index >= adapter.itemCount || isFinishing) return
                val dialog = Dialog(this@PlusActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_edit_text)
                (dialog.findViewById<View>(R.id.title) as TextView).text = getString(R.string.edit_group_dialog_title)
                val mEditText = dialog.findViewById<EditText>(R.id.et_add)
                val mBtnTao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
                val mBtnHuy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
                // A null group name shows as an empty field.
                mEditText.setText(adapter.items[index].name ?: "")
                mEditText.hint = getString(R.string.add_group_dialog_hint)
                mBtnTao.text = getString(R.string.action_edit)
                mBtnHuy.text = getString(R.string.title_close)
                mBtnTao.setOnClickListener {
                    if (mEditText.text != null) {
                        val nameStr = mEditText.text.toString().trim()
                        if (nameStr.isNotEmpty()) {
                            // Rejects any name that contains a character from the bracketed set;
                            // the same pattern guards new names in showAlertAdd.
                            val pat = Pattern.compile("[$&+=\\\\?@#|/'<>^*()%!-\"]")
                            val matcher = pat.matcher(nameStr)
                            if (matcher.find()) {
                                Toast.makeText(this@PlusActivity, R.string.error_name_contain_special_char, Toast.LENGTH_SHORT).show()
                            } else if (nameStr != adapter.items[index].name) {
                                // Only after a successful rename is the row updated in memory and
                                // redrawn; on failure the dialog stays open for another try.
                                if (myWordDatabase.renameCategory(nameStr, adapter.items[index].id)) {
                                    adapter.items[index].name = nameStr
                                    adapter.notifyItemChanged(index)
                                    Toast.makeText(applicationContext, getString(R.string.edit_group_success), Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                } else {
                                    Toast.makeText(applicationContext, getString(R.string.edit_group_fail), Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            Toast.makeText(applicationContext, R.string.please_enter_groups_name, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                mBtnHuy.setOnClickListener { dialog.dismiss() }
                val window = dialog.window
                window?.apply {
                    setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                }
                try {
                    // Showing can throw BadTokenException if the window token is no longer valid;
                    // it is logged instead of crashing.
                    dialog.show()
                } catch (e: WindowManager.BadTokenException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private val itemClickCallback by lazy {
        object: IntegerCallback {
            override fun execute(index: Int) {
                if (index < adapter.itemCount) {
                    // Points the shared entry at the tapped group and stamps it with today's date
                    // as weekday, day, short month and year in the device locale.
                    entry.idCategory = adapter.items[index].id
                    entry.date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                    if (myWordDatabase.insertEntry(entry)) {
                        Toast.makeText(applicationContext, getString(R.string.add_word_success, adapter.items[index].name), Toast.LENGTH_SHORT).show()
                        // On success the screen closes through onBackPressed, so a changed
                        // favorite flag is still returned.
                        onBackPressed()
                    } else {
                        Toast.makeText(applicationContext, R.string.add_word_fail, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_plus)

        setupToolbar()

        // Without the "PlusActivity" bundle the screen leaves at once; since both favorite fields
        // are still 0, no result is set.
        val bundle = intent.getBundleExtra("PlusActivity")
        if (bundle == null) {
            onBackPressed()
            return
        }
        val word = bundle.getString("word")
        val mean = bundle.getString("mean")
        val phonetic = bundle.getString("phonetic")
        type = bundle.getString("type", "javi")
        idEntry = bundle.getInt("id", -1)
        mFavorite = bundle.getInt("favorite")
        mFavoriteFirst = mFavorite
        entry.word = word
        entry.mean = mean
        entry.phonetic = phonetic
        // Stored as a string, so the default -1 becomes "-1".
        entry.idEntry = "" + idEntry
        entry.type = type
        // Falls back to the phonetic text when no word was passed.
        title = getString(R.string.title_add_word, entry.word ?: entry.phonetic)
        getCategories()
        // Called after getCategories so the observer is attached before the list is requested.
        viewModel.loadCategories(myWordDatabase, preferencesHelper.orderCategoryBy)
        val adBanner = AdBanner(this, preferencesHelper)
        val adView = findViewById<FrameLayout>(R.id.adView)
        adBanner.banner(adView, null)
    }

    private fun getCategories() {
        // Starts with an empty list; rows arrive through the LiveData observer below.
        adapter = CategoryAdapter(this, mutableListOf(), true, deleteCallback, editCallback, itemClickCallback)
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        viewModel.mCategories.observe(this, { categories ->
            if (categories.isNullOrEmpty()) {
                showHideEmptyPlaceHolder(true)
            } else {
                adapter.setNewData(categories)
                showHideEmptyPlaceHolder(false)
            }
        })
    }

    private fun showHideEmptyPlaceHolder(visible: Boolean) {
        // true hides the list and shows messageTv; false does the reverse.
        findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = if (visible) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.messageTv)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_my_word, menu)
        menuFavorite = menu?.findItem(R.id.action_favorite)
        // Favorite is offered only for entries that carry a dictionary id and whose type is
        // neither jaja nor jaen, so the default type with id -1 hides it.
        if (type == "jaja" || type == "jaen" || idEntry == -1) {
            menuFavorite?.isVisible = false
        } else {
            setUpFavorite()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                showAlertAdd()
                true
            }
            R.id.action_favorite -> {
                onClickFavorite()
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
     * Creates a new group from the typed name and files the word into it in the same step.
     */
    private fun showAlertAdd() {
        if (isFinishing) return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val mEditText = dialog.findViewById<EditText>(R.id.et_add)
        val mBtnTao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
        val mBtnHuy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
        mBtnTao.setOnClickListener {
            if (mEditText.text != null) {
                val nameStr = mEditText.text.toString().trim()
                if (nameStr.isNotEmpty()) {
                    val pat = Pattern.compile("[$&+=\\\\?@#|/'<>^*()%!-\"]")
                    val matcher = pat.matcher(nameStr)
                    if (matcher.find()) {
                        Toast.makeText(this@PlusActivity, R.string.error_name_contain_special_char, Toast.LENGTH_SHORT).show()
                    } else {
                        val group = Category()
                        group.name = nameStr
                        group.date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                        // insertCategory returns the new row id; -1 is treated as failure and
                        // reported as an existing group.
                        group.id = myWordDatabase.insertCategory(group)
                        if (group.id != -1L) {
                            showHideEmptyPlaceHolder(false)
                            // The new group is prepended so it shows first, and the placeholder is
                            // hidden in case the list was empty.
                            adapter.items = listOf(group) + adapter.items
                            adapter.notifyDataSetChanged()
                            entry.idCategory = group.id
                            entry.date = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                            // Only success gets a toast; the dialog still closes and the screen
                            // still exits if this insert fails.
                            if (myWordDatabase.insertEntry(entry)) {
                                Toast.makeText(applicationContext, getString(R.string.add_word_success, nameStr), Toast.LENGTH_SHORT).show()
                            }
                            dialog.dismiss() //dismiss only when the group was stored to the database.
                            onBackPressed()
                        } else {
                            Toast.makeText(applicationContext, R.string.error_group_exist, Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, R.string.please_enter_groups_name, Toast.LENGTH_SHORT).show()
                }
            }
        }

        mBtnHuy.setOnClickListener { dialog.dismiss() }

        val window = dialog.window
        // Opens the keyboard with the dialog; the dismiss listener below hides it again on every
        // close path.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.setOnDismissListener { hideSoftKeyboard(this) }
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }

    }

    private fun setUpFavorite() {
        // Any value other than 1 shows the outline icon.
        if (mFavorite == 1) {
            menuFavorite?.setIcon(R.drawable.ic_favorite)
        } else {
            menuFavorite?.setIcon(R.drawable.ic_favorite_stroke_white)
        }
    }

    /**
     * Toggles between 1 and 0, so a starting value such as 2 counts as not favorite and becomes 1.
     * The icon and field change at once, and the stored flag is updated through
     * viewModel.setFavorite.
     */
    private fun onClickFavorite() {
        if (mFavorite != 1) {
            Toast.makeText(applicationContext, getString(R.string.message_added_to_favorite, entry.word ?: entry.phonetic), Toast.LENGTH_SHORT).show()
            menuFavorite?.setIcon(R.drawable.ic_favorite)
            mFavorite = 1
            viewModel.setFavorite(myDatabase, idEntry, type, 1)
        } else {
            Toast.makeText(applicationContext, getString(R.string.message_deleted_from_favorite, entry.word ?: entry.phonetic), Toast.LENGTH_SHORT).show()
            menuFavorite?.setIcon(R.drawable.ic_favorite_stroke_white)
            mFavorite = 0
            viewModel.setFavorite(myDatabase, idEntry, type, 0)
        }
    }

    /**
     * A result is set only when the flag differs from its value at launch; toggling twice leaves
     * no result.
     */
    override fun onBackPressed() {
        if (mFavoriteFirst != mFavorite) {
            val intent = Intent()
            intent.putExtra("FAVORITE", mFavorite)
            intent.putExtra("ID", idEntry)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Runs in both branches, after finish() in the changed case.
        super.onBackPressed()
    }

}
