/*
 * Runs a full-height bottom sheet where the user writes or edits a social post with a rich-text
 * editor, a title field and a category picker. onViewCreated reads the arguments bundle, restores
 * the post when needed, wires each toolbar button to onClick and fills the fields in edit mode.
 * post() checks the input, builds a JSON body by joining strings, and sends it to addPost or
 * editPost on an IO thread, with the reply handled on the main thread. The reply decides whether
 * the sheet closes, the caller's change callback fires, or a removal is flagged for onDetach to
 * report.
 */
package com.privivik.japanese.social.bottomsheet

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.adapter.CategoryPostAdapter
import com.privivik.japanese.social.i.CategoryCallback
import com.privivik.japanese.social.model.CategoryJsonObject
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.view.iosdialog.IOSDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.regex.Pattern
import jp.wasabeef.richeditor.RichEditor
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Bottom sheet that creates a post, or edits one when setPost got a non-null post. The post and
 * callbacks are plain fields, while the category JSON, token, position and post travel in the
 * arguments bundle.
 */
class PostEditorBSDF : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Null means create mode. A non-null post switches the sheet to edit mode, fills the fields,
     * and is updated in place after a successful edit.
     */
    private var post: Post? = null
    private var btnTextAlignment: ImageButton? = null
    private var btnTextBold: ImageButton? = null
    private var edtTitle: AppCompatEditText? = null
    private var token: String? = null
    private var btnTextItalic: ImageButton? = null
    private var btnTextUnderline: ImageButton? = null
    private var editor: RichEditor? = null
    /**
     * Created in onViewCreated and holding the request subscription, so onDetach can dispose of a
     * reply that is still pending.
     */
    private var mDisposables: CompositeDisposable? = null
    /**
     * The chosen category id, where -1 means none, which post() rejects. It starts from the edited
     * post's category and is replaced on each tap in the category list.
     */
    private var idCategory = -1
    private var changeCallback: IntegerCallback? = null
    private var removeCallback: IntegerCallback? = null

    /**
     * Set only when the server answers with status -2. onDetach reads it to fire removeCallback
     * after the sheet has gone.
     */
    private var isRemove = false
    /**
     * Index read from the arguments and only handed back to changeCallback or removeCallback, so
     * the caller can find its item.
     */
    private var position = 0

    /**
     * Built lazily on first use, so creating the sheet does not build the dialog. It cannot be
     * cancelled by the user while a request runs.
     */
    private val progressDialog by lazy {
        IOSDialog.Builder(context)
            .setSpinnerColorRes(android.R.color.white)
            .setMessageColorRes(android.R.color.white)
            .setMessage(R.string.please_wait_a_moment_)
            .setCancelable(false)
            .setMessageContentGravity(Gravity.END)
            .build()
    }

    /**
     * With peekHeight 0 a collapsed sheet shows nothing, so a collapse is treated as closing and
     * the fragment dismisses itself.
     */
    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }
    }

    fun setPost(post: Post?) {
        this.post = post
    }

    fun setChangeCallback(changeCallback: IntegerCallback?) {
        this.changeCallback = changeCallback
    }

    fun setRemoveCallback(removeCallback: IntegerCallback?) {
        this.removeCallback = removeCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bs_df_post_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All setup sits inside this block, so a sheet created without arguments shows its layout
        // with no button wired and no field filled.
        arguments?.let { bundle ->
            view.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Runs after the first layout, when the dialog's sheet container exists. The
                // listener removes itself at the end so later layouts do not add the state
                // callback again.
                override fun onGlobalLayout() {
                    val bottomSheet =
                        dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    if (bottomSheet != null) {
                        val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet)
                        // Fully expanded with a peek of 0, one drag down collapses straight to
                        // dismissal with no half-open resting state.
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        behavior.peekHeight = 0
                        behavior.addBottomSheetCallback(mBottomSheetBehaviorCallback)
                    }
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            mDisposables = CompositeDisposable()
            position = bundle.getInt("POSITION", 0)
            token = bundle.getString("TOKEN", "")
            // A sheet made again after a rotation has only its arguments.
            if (post == null) post = Gson().fromJson(bundle.getString("POST"), Post::class.java)
            // Category list from newInstance. It is parsed below with a TypeToken so Gson yields
            // CategoryJsonObject elements rather than generic maps.
            val json: String? = bundle.getString("JSON", "")
            btnTextAlignment = view.findViewById(R.id.action_text_alignment)
            btnTextBold = view.findViewById(R.id.action_bold)
            edtTitle = view.findViewById(R.id.edt_title)
            btnTextItalic = view.findViewById(R.id.action_italic)
            btnTextUnderline = view.findViewById(R.id.action_underline)
            val recyclerCategory =
                view.findViewById<RecyclerView>(R.id.rv_category)
            editor = view.findViewById(R.id.editor)
            editor?.setPlaceholder(getString(R.string.message_hint_enter_content_post))
            editor?.setPadding(8, 8, 8, 8)
            // Underlines the whole category label by spanning from index 0 to the text's length.
            val text = view.findViewById<TextView>(R.id.text_category).text
            val spanString = SpannableString(text)
            spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
            view.findViewById<TextView>(R.id.text_category).text = spanString

            view.findViewById<View>(R.id.action_image).setOnClickListener(this)
            view.findViewById<View>(R.id.action_exit).setOnClickListener(this)
            view.findViewById<View>(R.id.btn_post).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_black).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_red).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_orange).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_yellow).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_green).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_blue).setOnClickListener(this)
            view.findViewById<View>(R.id.action_text_color_purle).setOnClickListener(this)
            btnTextBold?.setOnClickListener(this)
            btnTextItalic?.setOnClickListener(this)
            btnTextUnderline?.setOnClickListener(this)
            btnTextAlignment?.setOnClickListener(this)
            recyclerCategory.setHasFixedSize(true)
            val categoryListTemp: List<CategoryJsonObject> =
                Gson().fromJson<List<CategoryJsonObject>>(json, object : TypeToken<List<CategoryJsonObject>>() {

                }.type)
            val categoryList: MutableList<CategoryJsonObject> = ArrayList()
            // Keeps only categories with a non-null, non-negative id, e.g. ids [-1, 3, null, 0]
            // leave [3, 0]. This keeps -1 free as the "nothing chosen" marker.
            for (i in categoryListTemp.indices) {
                if (categoryListTemp[i].id != null && categoryListTemp[i].id!! >= 0) {
                    categoryList.add(categoryListTemp[i])
                }
            }
            // Preselects in edit mode. If the post has no category id, idCategory stays -1 and the
            // user must pick one before saving.
            if (post != null && post?.category != null && post?.category?.categoryId != null) {
                idCategory = post?.category?.categoryId!!
            }
            recyclerCategory.adapter = CategoryPostAdapter(
                requireContext(),
                idCategory,
                categoryList,
                object : CategoryCallback {
                    override fun execute(category: CategoryJsonObject, position: Int) {
                        // A tapped category without an id resets the choice to -1, which post()
                        // then refuses.
                        idCategory = category.id ?: -1
                    }
                }
            )
            // The editor reports the styles at the caret, so the bold, italic and underline
            // buttons follow the text under the cursor, not only the user's own taps.
            editor?.setOnDecorationChangeListener { _, types ->
                btnTextUnderline?.isActivated = types.contains(RichEditor.Type.UNDERLINE)
                btnTextBold?.isActivated = types.contains(RichEditor.Type.BOLD)
                btnTextItalic?.isActivated = types.contains(RichEditor.Type.ITALIC)
            }

            // Edit mode preloads the title and HTML content and relabels the submit button as
            // update.
            post?.let {
                if (it.title != null) {
                    edtTitle?.setText(it.title)
                }
                if (it.content != null) {
                    editor?.html = it.content
                }
                (view.findViewById<View>(R.id.btn_post) as AppCompatButton).text =
                    getString(R.string.update)
            }
        }
    }

    override fun onDetach() {
        // Disposing of the pending request keeps its reply from running toasts or callbacks on
        // this detached fragment.
        mDisposables?.clear()
        if (progressDialog.isShowing) progressDialog.dismiss()
        // A rejected post is reported only now, after the sheet is gone, so the caller can drop
        // the item at position.
        if (isRemove) {
            removeCallback?.execute(position)
        }
        super.onDetach()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_exit -> {
                this.dismiss()
            }
            R.id.btn_post -> {
                post()
            }
            R.id.action_image -> {
                showEditTextInputLink()
            }
            R.id.action_text_color_black -> {
                // The prefix adds a full alpha byte, e.g. "#ff" + "212121" parses as the opaque
                // color 0xFF212121.
                editor?.setTextColor(Color.parseColor("#ff" + "212121"))
            }
            R.id.action_text_color_red -> {
                editor?.setTextColor(Color.parseColor("#ff" + "d50000"))
            }
            R.id.action_text_color_orange -> {
                editor?.setTextColor(Color.parseColor("#ff" + "ff6d00"))
            }
            R.id.action_text_color_yellow -> {
                editor?.setTextColor(Color.parseColor("#ff" + "ffd600"))
            }
            R.id.action_text_color_green -> {
                editor?.setTextColor(Color.parseColor("#ff" + "00c853"))
            }
            R.id.action_text_color_blue -> {
                editor?.setTextColor(Color.parseColor("#ff" + "2962ff"))
            }
            R.id.action_text_color_purle -> {
                editor?.setTextColor(Color.parseColor("#ff" + "aa00ff"))
            }
            R.id.action_bold -> {
                // Flips the button at once for feedback. The decoration listener may set it again
                // from the editor's own reported state.
                btnTextBold?.isActivated = !btnTextBold!!.isActivated
                editor?.setBold()
            }
            R.id.action_italic -> {
                btnTextItalic?.isActivated = !btnTextItalic!!.isActivated
                editor?.setItalic()
            }
            R.id.action_underline -> {
                btnTextUnderline?.isActivated = !btnTextUnderline!!.isActivated
                editor?.setUnderline()
            }
            R.id.action_text_alignment -> {
                showPopupMenuTextAlignment(v)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun post() {
        // Checks run in order: network, title, content, category. Each failure shows one toast and
        // returns before the progress dialog appears or any request is built.
        if (!context.isNetWork()) {
            Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val postTitle = edtTitle!!.text!!.toString()
        // The trim drops every char at or below a space, so a title of only spaces, tabs or
        // newlines counts as empty.
        if (postTitle.trim { it <= ' ' }.isEmpty()) {
            Toast.makeText(context, R.string.message_please_enter_title_post, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val postContent = editor?.html
        if (postContent == null || postContent.trim { it <= ' ' }.isEmpty()) {
            Toast.makeText(context, R.string.message_please_enter_content_post, Toast.LENGTH_SHORT)
                .show()
            return
        } else if (idCategory == -1) {
            Toast.makeText(
                context,
                R.string.message_please_choose_category_post,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        // Request body is built by hand, so backslashes and quotes in user text are escaped
        val json: String = if (post == null) {
            if (edtTitle!!.text!!.toString().trim { it <= ' ' }.isEmpty()) {
                "{\"token\":\"" + token + "\"," +
                        "\"post\": \"" + postContent.trim { it <= ' ' }.replace("\\", "\\\\").replace("\"", "\\\"") + "\"," +
                        "\"category\": " + idCategory + " ," +
                        "\"language\":\"" + MyDatabase.tranToCode + "\" }"
            } else {
                "{\"token\":\"" + token + "\"," +
                        "\"post\": \"" + postContent.trim { it <= ' ' }.replace("\\", "\\\\").replace("\"", "\\\"") + "\"," +
                        "\"category\": " + idCategory + "," +
                        "\"title\": \"" + edtTitle!!.text!!.toString().trim { it <= ' ' }
                    .replace("\\", "\\\\").replace("\"", "\\\"") + "\"," +
                        "\"language\":\"" + MyDatabase.tranToCode + "\" }"
            }
        } else {
            // Edit mode always sends token, id and content, and adds title or category only when
            // they differ from the post as loaded. For example, only a new title gives
            // {"token":"t","id": 5,"content": "x","title": "New"}.
            val postTitleOld = post?.title ?: ""
            val newTitle = edtTitle!!.text!!.toString()
            val postCategoryOld = post?.category

            // A null old title compares as "", so any non-empty new title counts as changed.
            val isChangeTitle = newTitle != postTitleOld
            // A category counts as changed if the post had none, or had a different one. For a
            // post without a category, the selection is always sent.
            val isChangeCategory = postCategoryOld == null || postCategoryOld.categoryId == null || postCategoryOld.categoryId != idCategory

            // Backslashes are doubled before quotes are escaped, e.g. a"b\c becomes a\"b\\c. In
            // the other order, the backslash added before each quote would be doubled too.
            var strJSon = "{\"token\":\"" + token + "\",\"id\": " + post?.id + ",\"content\": \"" + postContent.replace(
                "\\",
                "\\\\"
            ).replace(
                "\"",
                "\\\""
            )
            // Each of the four endings first closes the content string with a quote, then adds the
            // optional fields and the closing brace.
            if (isChangeTitle) {
                strJSon += if (isChangeCategory) {
                    "\",\"title\": \"${newTitle.replace("\\", "\\\\").replace("\"", "\\\"")}\",\"category\": " + idCategory + "}"
                } else {
                    "\",\"title\": \"${newTitle.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
                }
            } else {
                strJSon += if (isChangeCategory) {
                    "\",\"category\": " + idCategory + "}"
                } else {
                    "\"}"
                }
            }
            strJSon
        }
        // Marks the body as JSON in UTF-8, so non-ASCII text in the title and content goes out as
        // UTF-8 bytes.
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )
        // A null post picks addPost and any other picks editPost. Both take the same kind of body
        // built above.
        val postCall = if (post == null) {
            SocialHelper.privivikApiHttp.addPost(body)
        } else {
            SocialHelper.privivikApiHttp.editPost(body)
        }
        mDisposables?.add(postCall
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { newPost: Post? ->
                    isRemove = false
                    // A reply counts as success unless its status is exactly -2, so a reply with a
                    // null status is also a success.
                    if (newPost != null && (newPost.status == null || newPost.status != -2)) {
                        // Only edit mode updates the shared post object and notifies the caller. A
                        // new post just closes the sheet.
                        if (post != null) {
                            post?.title = newPost.title
                            post?.content = newPost.content
                            // Keeps the post's old category when the reply carries none.
                            newPost.category?.let {
                                post!!.category = newPost.category
                            }
                            changeCallback?.execute(position)
                        }
                        dismiss()
                    } else if (newPost?.status == -2) {
                        // The sheet stays open with the invalid-content toast. The removal
                        // callback waits until onDetach.
                        isRemove = true
                        Toast.makeText(
                            context,
                            R.string.error_content_post_invalid,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Reached only for a null reply, since every non-null reply matched one of
                        // the branches above.
                        Toast.makeText(
                            context,
                            R.string.something_went_wrong,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Closed after every reply outcome. When the sheet itself was dismissed,
                    // onDetach also checks for it.
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                },
                Consumer {
                    // A failed request clears any earlier removal flag, so only the latest outcome
                    // decides what onDetach reports.
                    isRemove = false
                    Toast.makeText(
                        context,
                        R.string.something_went_wrong,
                        Toast.LENGTH_SHORT
                    ).show()
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }))
    }

    private fun showEditTextInputLink() {
        editor?.focusEditor()
        val input = EditText(context)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.layoutParams = lp
        input.setSingleLine(true)
        AlertDialog.Builder(requireContext())
            .setView(input)
            .setTitle(R.string.title_enter_iamge_link)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val inputSearch = input.text.toString()
                val pa = Pattern.compile("(https?://.*\\.(?:png|jpg|gif))")
                val matcher = pa.matcher(inputSearch)
                if (matcher.find()) {
                    // "Image" is passed as the image's alt text.
                    editor?.insertImage(inputSearch, "Image")
                } else {
                    Toast.makeText(
                        context,
                        R.string.error_link_image_invalid,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNeutralButton(android.R.string.cancel) { _, _ -> }
            .setCancelable(true)
            .show()
    }

    private fun showPopupMenuTextAlignment(anchor: View) {
        val inflater = LayoutInflater.from(context)
        val popupView =
            inflater.inflate(R.layout.layout_popup_menu_text_alignment, null)
        // The popup is not kept in a field and is rebuilt on each tap. Being focusable, it can be
        // closed by a tap outside or by back.
        val changeTextAlignmentPopup = PopupWindow(context)
        changeTextAlignmentPopup.contentView = popupView
        changeTextAlignmentPopup.width = WindowManager.LayoutParams.WRAP_CONTENT
        changeTextAlignmentPopup.height = WindowManager.LayoutParams.WRAP_CONTENT
        changeTextAlignmentPopup.isFocusable = true

        popupView.findViewById<View>(R.id.action_text_left)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each option swaps the toolbar icon to show the chosen alignment, closes the
                    // popup, then applies that alignment in the editor.
                    btnTextAlignment?.setImageResource(R.drawable.ic_text_left_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor?.setAlignLeft()
                }
            })
        popupView.findViewById<View>(R.id.action_text_center)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    btnTextAlignment?.setImageResource(R.drawable.ic_text_center_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor?.setAlignCenter()
                }
            })
        popupView.findViewById<View>(R.id.action_text_right)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    btnTextAlignment?.setImageResource(R.drawable.ic_text_right_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor?.setAlignRight()
                }
            })
        // Shows the popup below the alignment button that was tapped.
        changeTextAlignmentPopup.showAsDropDown(anchor)
    }

    companion object {
        /**
         * json is the category list the picker is built from. Callbacks are set directly on the
         * instance, not stored in the bundle; the post is set on it and also kept in the bundle.
         */
        fun newInstance(
            post: Post?,
            json: String,
            token: String,
            position: Int,
            changeCallback: IntegerCallback?,
            removeCallback: IntegerCallback?
        ): PostEditorBSDF {
            // These keys must match the getString and getInt keys read in onViewCreated.
            val args = Bundle()
            args.putString("JSON", json)
            args.putString("TOKEN", token)
            args.putInt("POSITION", position)
            // For a new post Gson writes the JSON null, which reads back as null in onViewCreated,
            // so a recreated sheet stays in create mode.
            args.putString("POST", Gson().toJson(post))
            val fragment = PostEditorBSDF()
            fragment.setChangeCallback(changeCallback)
            fragment.setRemoveCallback(removeCallback)
            // With the post already set, onViewCreated skips parsing the bundle copy on the first
            // display.
            fragment.setPost(post)
            fragment.arguments = args
            return fragment
        }
    }
}
