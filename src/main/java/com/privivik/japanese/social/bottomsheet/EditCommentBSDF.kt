/*
 * Shows a bottom-sheet rich-text editor that loads an existing comment's HTML, lets the user
 * format it, and sends the edited HTML to the social API. newInstance passes the token through the
 * arguments bundle, while the comment and the success callback are set directly on fields.
 * onViewCreated reads the token, wires every toolbar button to onClick, pre-fills the editor and
 * opens the keyboard. Posting sends a JSON body over RxJava on the io scheduler, handles the
 * result on the main thread, and writes the server's content back into the shared Comment object
 * before the callback runs. A progress dialog covers the request and is hidden again on every
 * success and error path.
 */
package com.privivik.japanese.social.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.view.iosdialog.IOSDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

import jp.wasabeef.richeditor.RichEditor

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * One listener instance handles every toolbar and action button, branching on view id in onClick.
 */
class EditCommentBSDF : BottomSheetDialogFragment(), View.OnClickListener {
    private var token: String? = null
    private var btnTextAlignment: ImageButton? = null
    private var btnTextBold: ImageButton? = null
    private var btnTextItalic: ImageButton? = null
    private var btnTextUnderline: ImageButton? = null
    private var editor: RichEditor? = null
    /**
     * Built lazily on first show, so it is only created once a request starts. It is not
     * cancelable, so the user cannot close it while a request is in flight.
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
     * The same Comment object the caller passed in, not a copy. postClicked overwrites its content
     * on success, so the caller sees the new text.
     */
    private var comment: Comment? = null
    private var successCallback: VoidCallback? = null
    /**
     * Created in onViewCreated and cleared in onDestroy, so a pending request's callbacks are
     * dropped once the fragment is destroyed.
     */
    private var mDisposables: CompositeDisposable? = null

    /**
     * The sheet's peek height is set to 0, so collapsing means dragging it fully down. Reaching
     * STATE_COLLAPSED dismisses the whole fragment instead of leaving an empty sheet.
     */
    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }

    /**
     * Must be called before the view is created, because onViewCreated reads the comment once to
     * fill the editor.
     */
    fun setComment(comment: Comment) {
        this.comment = comment
    }

    fun setSuccessCallback(successCallback: VoidCallback) {
        this.successCallback = successCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the dialog adds the returned view to its own container.
        return inflater.inflate(R.layout.bs_df_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All setup runs only when arguments are set, which newInstance always does. Without
        // arguments no button gets a listener and the editor stays unfilled.
        arguments?.apply {
            // The design_bottom_sheet container can only be looked up after the dialog lays out,
            // so the behavior is configured on the first global layout.
            view.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val layout = dialog
                        ?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    if (layout != null) {
                        val behavior = BottomSheetBehavior.from(layout)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        // A peek height of 0, together with the collapse callback, makes any
                        // downward drag close the dialog.
                        behavior.peekHeight = 0
                        behavior.addBottomSheetCallback(mBottomSheetBehaviorCallback)
                    }
                    // The listener is removed after its first run, so the callback is added once
                    // and not on every later layout pass.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            // A missing TOKEN key yields an empty token, which is sent unchanged in the request
            // body.
            token = getString(TOKEN, "")
            btnTextAlignment = view.findViewById(R.id.action_text_alignment)
            btnTextBold = view.findViewById(R.id.action_bold)
            btnTextItalic = view.findViewById(R.id.action_italic)
            btnTextUnderline = view.findViewById(R.id.action_underline)
            editor = view.findViewById(R.id.editor)
            mDisposables = CompositeDisposable()
            editor!!.setPadding(8, 8, 8, 8)
            view.findViewById<View>(R.id.action_image).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_close).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.btn_post).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_black).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_red).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_orange).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_yellow).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_green).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_blue).setOnClickListener(this@EditCommentBSDF)
            view.findViewById<View>(R.id.action_text_color_purle).setOnClickListener(this@EditCommentBSDF)
            btnTextBold!!.setOnClickListener(this@EditCommentBSDF)
            btnTextItalic!!.setOnClickListener(this@EditCommentBSDF)
            btnTextUnderline!!.setOnClickListener(this@EditCommentBSDF)
            btnTextAlignment!!.setOnClickListener(this@EditCommentBSDF)
            // The editor reports which styles apply at the caret, and these three buttons follow
            // them. This overrides the optimistic toggles that onClick makes.
            editor!!.setOnDecorationChangeListener { _, types ->
                btnTextUnderline!!.isActivated = types.contains(RichEditor.Type.UNDERLINE)
                btnTextBold!!.isActivated = types.contains(RichEditor.Type.BOLD)
                btnTextItalic!!.isActivated = types.contains(RichEditor.Type.ITALIC)
            }
            // Both the comment and its content may be null. In that case the editor starts empty,
            // and posting is then blocked by the empty check or the null-comment return.
            if (comment != null) {
                if (comment!!.content != null) {
                    editor!!.html = comment!!.content
                }
            }
            // Runs last, after the editor is found and filled, so the caret and keyboard land in a
            // ready editor.
            focusEditor()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables?.clear()
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    private fun focusEditor() {
        // The editor is focused before the keyboard is requested, because showSoftInput targets
        // the view that holds focus.
        editor!!.focusEditor()
        val manager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_bold -> {
                // The activated state is flipped at once for feedback. The decoration listener
                // later sets it to what the editor actually applied.
                btnTextBold!!.isActivated = !btnTextBold!!.isActivated
                editor!!.setBold()
            }
            R.id.action_text_alignment -> showPopupMenuTextAlignment(v)
            R.id.action_underline -> {
                btnTextUnderline!!.isActivated = !btnTextUnderline!!.isActivated
                editor!!.setUnderline()
            }
            R.id.action_close -> dismiss()
            R.id.btn_post -> postClicked()
            R.id.action_image -> showEditTextInputLink()
            R.id.action_italic -> {
                btnTextItalic!!.isActivated = !btnTextItalic!!.isActivated
                editor!!.setItalic()
            }
            // Each color button applies a fixed ARGB color to the selection or the text typed
            // next. No button shows which color is active.
            R.id.action_text_color_black -> editor!!.setTextColor(Color.parseColor("#ff212121"))
            R.id.action_text_color_blue -> editor!!.setTextColor(Color.parseColor("#ff2962ff"))
            R.id.action_text_color_green -> editor!!.setTextColor(Color.parseColor("#ff00c853"))
            R.id.action_text_color_orange -> editor!!.setTextColor(Color.parseColor("#ffff6d00"))
            R.id.action_text_color_purle -> editor!!.setTextColor(Color.parseColor("#ffaa00ff"))
            R.id.action_text_color_red -> editor!!.setTextColor(Color.parseColor("#ffd50000"))
            R.id.action_text_color_yellow -> editor!!.setTextColor(Color.parseColor("#ffffd600"))
            else -> {
            }
        }
    }

    private fun postClicked() {
        val internalHTML: String = editor!!.html
        // Trims characters at or below the space character only to test for emptiness. The
        // untrimmed HTML is what gets sent. For example, "  \n" is rejected, but "<br>" passes
        // because tags count as content.
        val textContent = internalHTML.trim { it <= ' ' }
        if (textContent.isEmpty()) {
            Toast.makeText(
                context,
                R.string.message_please_enter_content_edit, Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Without a comment there is no id to edit, so posting silently does nothing. The
        // comment's id must be non-null here.
        if (comment == null) return
        // JSONObject escapes the HTML content so quotes in it keep the body valid
        val json = JSONObject()
            .put("token", token)
            .put("content", internalHTML)
            .put("id", comment!!.id!!)
            .toString()
        // The dialog is shown only if not already visible, so a second tap while waiting does not
        // stack dialogs.
        if (!progressDialog.isShowing) progressDialog.show()
        // The JSON string becomes the raw request body with an explicit UTF-8 JSON media type.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        // A comment whose commentId is null goes to editComment. Any other comment goes to
        // editPartComment with the same body.
        val observable: Observable<Comment> = if (comment!!.commentId == null)
            SocialHelper.getPrivivikApiHttp().editComment(body)
        else SocialHelper.getPrivivikApiHttp().editPartComment(body)
        // The request runs on the io scheduler and results arrive on the main thread, where
        // touching views and showing toasts is allowed. The subscription is kept in mDisposables
        // so onDestroy can drop it.
        mDisposables?.add(observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Comment> { result ->
                if (result != null) {
                    // Only a status of exactly -2 counts as invalid content. A null status or any
                    // other value is treated as success.
                    if (result.status == null || result.status != -2) {
                        // Content is written back before the callback runs, so the callback
                        // already sees the server's version of the text.
                        comment!!.content = result.content
                        successCallback?.execute()
                        dismiss()
                        Toast.makeText(context, R.string.edited, Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(context, R.string.error_content_invalid, Toast.LENGTH_SHORT)
                        .show()
                } else Toast.makeText(
                    context,
                    R.string.something_went_wrong, Toast.LENGTH_SHORT
                ).show()
                // dismiss() still lets the lazily built dialog be shown again. This runs for every
                // outcome of a non-error response.
                if (progressDialog.isShowing) progressDialog.dismiss()
            }, Consumer { e: Throwable ->
                if (progressDialog.isShowing) progressDialog.dismiss()
                // Network and parsing failures end here. The dialog stays open so the user can
                // retry.
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT)
                    .show()
                e.printStackTrace()
            })
        )
    }

    private fun showEditTextInputLink() {
        // The editor is focused first so it holds focus when the image is inserted.
        editor!!.focusEditor()
        val input = EditText(context)
        input.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        input.isSingleLine = true
        AlertDialog.Builder(requireContext())
            .setView(input)
            .setTitle(R.string.title_enter_iamge_link)
            .setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    val path = input.text.toString()
                    val p = Pattern.compile("(https?://.*\\.(?:png|jpg|gif))")
                    val m = p.matcher(path)
                    if (m.find()) {
                        editor!!.insertImage(path, "Image")
                    } else {
                        Toast.makeText(
                            context,
                            R.string.error_link_image_invalid, Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            .setNeutralButton(
                android.R.string.cancel
            ) { _: DialogInterface?, _: Int -> }
            .setCancelable(true)
            .show()
    }

    private fun showPopupMenuTextAlignment(v: View) {
        val inflater = LayoutInflater.from(context)
        val view: View =
            inflater.inflate(R.layout.layout_popup_menu_text_alignment, null)
        // A new popup is built on every tap, and its option handlers capture this instance to
        // dismiss it.
        val changeTextAlignmentPopup = PopupWindow(context)
        changeTextAlignmentPopup.contentView = view
        changeTextAlignmentPopup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        changeTextAlignmentPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable, so the popup takes key events such as back instead of the dialog behind it.
        changeTextAlignmentPopup.isFocusable = true
        view.findViewById<View>(R.id.action_text_left)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The toolbar icon shows only the last alignment picked here. The decoration
                    // listener does not update it.
                    btnTextAlignment!!.setImageResource(R.drawable.ic_text_left_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor!!.setAlignLeft()
                }
            })
        view.findViewById<View>(R.id.action_text_center)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    btnTextAlignment!!.setImageResource(R.drawable.ic_text_center_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor!!.setAlignCenter()
                }
            })
        view.findViewById<View>(R.id.action_text_right)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    btnTextAlignment!!.setImageResource(R.drawable.ic_text_right_alignment)
                    changeTextAlignmentPopup.dismiss()
                    editor!!.setAlignRight()
                }
            })
        // Anchored below the alignment button that was tapped.
        changeTextAlignmentPopup.showAsDropDown(v)
    }

    companion object {
        private const val TOKEN = "TOKEN"
        fun newInstance(
            comment: Comment,
            token: String,
            successCallback: VoidCallback
        ): EditCommentBSDF {
            // Only the token goes into the arguments bundle. The comment and the callback are held
            // in fields set before the fragment is shown.
            val args = Bundle()
            args.putString(TOKEN, token)
            val fragment = EditCommentBSDF()
            fragment.setComment(comment)
            fragment.setSuccessCallback(successCallback)
            fragment.arguments = args
            return fragment
        }
    }
}
