/*
 * Shows one post and its comment thread in a bottom sheet, and lets the user write, reply to, sort
 * and delete comments and like, follow or report the post. newInstance puts the ID and POSITION
 * into the arguments and hands the post and change callback straight to the instance.
 * onViewCreated binds the views, then either renders the given post and fetches its comments, or
 * fetches the post together with its comments when none was given. Each network call is an Rx
 * chain kept in one CompositeDisposable that is disposed in onDestroy. Likes and follows update
 * the local post at once and go through the activity-scoped SocialViewModel, and changeCallback
 * reports the host's position back after any change. Reply mode is shared state: addPartComment
 * sets the reply target, sendCommentClicked reads it, and the editor losing focus clears the flag.
 */
package com.privivik.japanese.social.bottomsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.fragment.BaseBSDialogFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.adapter.CommentLevel1Adapter
import com.privivik.japanese.social.fragment.SocialViewModel
import com.privivik.japanese.social.i.CommentCallback
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.social.model.FollowsPost
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.model.PostJsonObject
import com.privivik.japanese.social.model.User
import com.privivik.japanese.social.untils.GlideImageGetter
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.view.ExpandableTextView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import jp.wasabeef.richeditor.RichEditor
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * One onClick handles every formatting, colour, send, sort and action button by view id, because
 * the fragment registers itself as their listener.
 */
class CommentBSDF : BaseBSDialogFragment(), View.OnClickListener {

    lateinit var editor: RichEditor
    lateinit var btnSendComment: ImageButton
    lateinit var recyclerView: RecyclerView
    lateinit var btnTextAlignment: ImageButton
    lateinit var btnTextBold: ImageButton
    lateinit var btnTextItalic: ImageButton
    lateinit var btnTextUnderline: ImageButton
    /**
     * The post on screen. It is set through setPost before the fragment is shown, or filled in by
     * loadPost. Most methods dereference it with !! once the UI is built. It is not stored in the
     * arguments, so a fragment the system recreates starts with null here and takes the loadPost
     * path.
     */
    private var post: Post? = null
    /**
     * The host's index for this post, read from the arguments and passed back unchanged through
     * changeCallback after every like, follow or comment count change.
     */
    private var position = 0
    /**
     * Held only in memory like post, so it is null after the fragment is recreated, and the ?.
     * calls then skip the notification.
     */
    private var changeCallback: IntegerCallback? = null
    lateinit var title: TextView
    lateinit var time: TextView
    lateinit var textArmorial: TextView
    lateinit var content: ExpandableTextView
    lateinit var userName: TextView
    lateinit var favoriteBtn: TextView
    lateinit var orderBtn: TextView
    lateinit var commentBtn: TextView
    lateinit var followBtn: TextView
    lateinit var profileImg: CircleImageView
    lateinit var layoutInput: RelativeLayout
    lateinit var layoutContent: NestedScrollView
    lateinit var progressBar: ProgressBar
    lateinit var placeHolderTv: TextView
    /**
     * Holds every request subscription so that onDestroy can cancel them all in one call.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Stays null until a comment list has loaded. The sort menu and the send flow check it before
     * using it.
     */
    internal var adapter: CommentLevel1Adapter? = null
    /**
     * True while the next send should post a reply to comment rather than a top-level comment.
     * addPartComment sets it; the comment button, a successful send and loss of editor focus clear
     * it.
     */
    private var isReply: Boolean = false
    /**
     * The comment being replied to, set by addPartComment. It is not cleared when isReply resets,
     * so isReply alone decides whether it is used.
     */
    private var comment: Comment? = null
    /**
     * Scoped to the activity, so the like, follow and report calls share one view model with other
     * screens of that activity.
     */
    internal val viewModel: SocialViewModel by activityViewModels()

    /**
     * The lazy delegates build these callbacks on first access, which happens only after the
     * fragment is attached.
     */
    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback by lazy {
        createBottomSheetCallback()
    }

    private val likeCallback: CommentCallback by lazy {
        createLikeCallback()
    }

    private val moreMenuCallback: CommentCallback by lazy {
        createMoreMenuCallback()
    }

    private val commentCallback: CommentCallback by lazy {
        createCommentCallback()
    }

    /**
     * Must be called before the view is created, because onViewCreated reads post once to choose
     * between initUi and loadPost.
     */
    fun setPost(post: Post?) {
        this.post = post
    }

    fun setChangeCallback(changeCallback: IntegerCallback?) {
        this.changeCallback = changeCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bs_df_comment_for_post, container, false)
    }

    @SuppressLint("NewApi", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the method returns before any view is bound or listener is set.
        val args = arguments ?: return
        val viewTreeObserver = view.viewTreeObserver
        // The sheet's FrameLayout exists in the dialog only after the first layout pass. So the
        // code waits for it, then expands the sheet and attaches the behaviour callback.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val d = dialog
                if (d != null) {
                    val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    if (bottomSheet != null) {
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        // With a peek height of 0, the collapsed state shows no part of the sheet.
                        behavior.peekHeight = 0

                        behavior.addBottomSheetCallback(mBottomSheetBehaviorCallback)
                    }
                }
                // Removing the listener makes this run once. It is removed even when the dialog or
                // the sheet was not found.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })
        position = args.getInt("POSITION")
        val id = args.getInt("ID")
        recyclerView = view.findViewById(R.id.rv)
        title = view.findViewById(R.id.title)
        time = view.findViewById(R.id.time_post)
        textArmorial = view.findViewById(R.id.text_armorial)
        content = view.findViewById(R.id.content)
        userName = view.findViewById(R.id.user_name)
        favoriteBtn = view.findViewById(R.id.favorite_btn)
        orderBtn = view.findViewById(R.id.textOrder)
        commentBtn = view.findViewById(R.id.comment_btn)
        followBtn = view.findViewById(R.id.follow_btn)
        profileImg = view.findViewById(R.id.profile_img)
        layoutInput = view.findViewById(R.id.layout_input)
        layoutContent = view.findViewById(R.id.layout_content)
        editor = view.findViewById(R.id.editor)
        btnSendComment = view.findViewById(R.id.btn_send)
        btnTextAlignment = view.findViewById(R.id.action_text_alignment)
        btnTextBold = view.findViewById(R.id.action_bold)
        btnTextItalic = view.findViewById(R.id.action_italic)
        btnTextUnderline = view.findViewById(R.id.action_underline)

        // The colour, image and message-field views are not kept as fields; they only route their
        // taps to onClick.
        view.findViewById<View>(R.id.action_text_color_black).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_red).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_orange).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_yellow).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_green).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_blue).setOnClickListener(this)
        view.findViewById<View>(R.id.action_text_color_purle).setOnClickListener(this)
        view.findViewById<View>(R.id.action_image).setOnClickListener(this)
        view.findViewById<View>(R.id.input_mes).setOnClickListener(this)
        view.findViewById<View>(R.id.more_btn).visibility = View.GONE
        btnTextAlignment.setOnClickListener(this)
        btnTextBold.setOnClickListener(this)
        btnTextItalic.setOnClickListener(this)
        btnTextUnderline.setOnClickListener(this)
        btnSendComment.setOnClickListener(this)
        orderBtn.setOnClickListener(this)
        progressBar = view.findViewById(R.id.progress_bar)
        placeHolderTv = view.findViewById(R.id.place_holder_tv)

        // The editor is a WebView-based RichEditor, so its background is set through its own API
        // and not through the view background.
        editor.setEditorBackgroundColor(Color.parseColor("#F2F3F5"))
        editor.setPlaceholder(getString(R.string.comment_here))
        // The listener gets the editor's HTML. The send button shows only when that text is
        // non-empty after trimming spaces and control characters, so a blank "   " keeps it
        // hidden.
        editor.setOnTextChangeListener {
            if (it.trim { it <= ' ' }.isEmpty()) {
                btnSendComment.visibility = View.GONE
            } else {
                btnSendComment.visibility = View.VISIBLE
            }
        }
        // The list sits inside the NestedScrollView layoutContent, so the outer view does the
        // scrolling.
        recyclerView.isNestedScrollingEnabled = false
        // Keeps the bold, italic and underline buttons in step with the formatting at the cursor
        // as it moves.
        editor.setOnDecorationChangeListener { _, types ->
            btnTextUnderline.isActivated = types.contains(RichEditor.Type.UNDERLINE)
            btnTextBold.isActivated = types.contains(RichEditor.Type.BOLD)
            btnTextItalic.isActivated = types.contains(RichEditor.Type.ITALIC)
        }
        // A stored value of 1 means oldest first; any other value is labelled latest. The same
        // value is passed to the sort mapping in the load chain, so the first list arrives already
        // ordered.
        val sortBy = preferencesHelper.sortComment
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT needs API 24; older devices use
        // the one-argument form.
        orderBtn.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                getString(R.string.sort_by_, getString(if (sortBy == 1) R.string.oldest else R.string.latest)),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            Html.fromHtml(getString(R.string.sort_by_, getString(if (sortBy == 1) R.string.oldest else R.string.latest)))
        }
        // A post that was handed in is drawn at once and only its comments are fetched. Otherwise
        // one request fetches the post and its comments.
        if (post != null) {
            initUi()
            loadComment(id, sortBy)
        } else {
            loadPost(id, sortBy)
        }
        // Leaving the editor cancels reply mode, so a reply is sent only if the editor still has
        // focus from addPartComment.
        editor.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                isReply = false
            }
        }
        trackScreen("Post_comment", "CommentBSDF")
    }

    /**
     * Disposing here cancels any request still running, so its callbacks never touch views after
     * the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.dispose()
    }

    /**
     * The placeholder, loading and content states each show one of the content, progress or
     * message views and hide the rest.
     */
    private fun showPlaceHolder(mess: String) {
        layoutContent.visibility = View.GONE
        layoutInput.visibility = View.GONE
        progressBar.visibility = View.GONE
        placeHolderTv.text = mess
        placeHolderTv.visibility = View.VISIBLE
    }

    private fun hidePlaceHolder() {
        layoutInput.visibility = View.VISIBLE
        layoutContent.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        placeHolderTv.visibility = View.GONE
    }

    private fun showLoadingPlaceHolder() {
        layoutInput.visibility = View.GONE
        layoutContent.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        placeHolderTv.visibility = View.GONE
    }

    /**
     * Fetches the post with its comments when no post was handed in. The sort mapping runs on the
     * IO thread, before the switch to the main thread. Only on success does post get its value and
     * initUi run. So until then post stays null, and the like, follow and comment listeners are
     * not attached.
     */
    private fun loadPost(id: Int, sortBy: Int) {
        // The JSON is assembled by hand: the stored token as a string and the id as a bare number.
        val json = StringBuilder().append("{\"token\": \"")
            .append(preferencesHelper.minderToken)
            .append("\", \"id\": ")
            .append(id)
            .append("}")
            .toString()
        showLoadingPlaceHolder()
        mDisposables.add(
            SocialHelper.getPrivivikApiHttp().getPostById(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .map(sortPostCommentsByTime(sortBy))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it != null) {
                        // If the response has no comments list, no adapter is created and adapter
                        // stays null. The post is still drawn.
                        if (it.comments != null) {
                            // The sort button is hidden in the layout and shown only when there
                            // are at least two comments to reorder.
                            if (it.comments != null && it.comments!!.size > 1) {
                                orderBtn.visibility = View.VISIBLE
                            }
                            adapter = CommentLevel1Adapter(requireContext(), it.comments, preferencesHelper, likeCallback, commentCallback, moreMenuCallback)
                            recyclerView.adapter = adapter
                        }
                        post = it
                        initUi()
                        hidePlaceHolder()
                    } else {
                        showPlaceHolder(getString(R.string.something_went_wrong))
                    }
                }, {
                    // The error is matched on its message text. A message containing "302" shows
                    // the post-not-found text; anything else shows the generic error.
                    if (it.message?.contains("302") == true) {
                        showPlaceHolder(getString(R.string.error_post_not_exist))
                    } else {
                        showPlaceHolder(getString(R.string.something_went_wrong))
                    }
                })
        )
    }

    /**
     * Needs post to be non-null. It fills the header, counters and button states from post and
     * attaches the listeners for like, follow and comment.
     */
    @SuppressLint("SetTextI18n")
    private fun initUi() {
        title.text = post!!.title
        // Turns both real newlines and literal backslash-n pairs into <br/>, literal backslash-r
        // into a space and literal backslash-t into four spaces. For example the stored text a\nb
        // becomes a<br/>b before HTML parsing. A null content becomes the empty string.
        val contentStr = post?.content?.replace("\n", "<br/>")
            ?.replace("\\n", "<br/>")
            ?.replace("\\r", " ")
            ?.replace("\\t", "    ") ?: ""
        setContent(contentStr)
        val user = post!!.user
        if (user != null) {
            userName.text = user.username
            val profile = user.profile
            // Glide loads the image only for a non-empty URL. Otherwise the default avatar is set
            // directly, and it is also the placeholder and the error image.
            if (profile?.image != null && profile.image!!.isNotEmpty()) {
                Glide.with(this)
                    .load(profile.image)
                    .placeholder(R.drawable.ic_default_profile)
                    .error(R.drawable.ic_default_profile)
                    .into(profileImg)
            } else {
                profileImg.setImageResource(R.drawable.ic_default_profile)
            }

            textArmorial.text = user.armorial?.name ?: ""
        } else {
            profileImg.setImageResource(R.drawable.ic_default_profile)
        }


        // createdAt is parsed with the given pattern as a UTC time and shown as a relative time
        // span.
        time.text = com.privivik.japanese.utils.relativeTimeSpanStringUTC(post!!.createdAt, "yyyy-MM-dd HH:mm:ss", "-")


        val likePost = post!!.likePost
        // The heart is active only when the stored action is exactly 1, so a missing likePost or
        // any other action shows it inactive.
        favoriteBtn.isActivated = likePost?.action == 1


        val followsPost = post!!.followsPost
        // Only the first followsPost entry is checked. The post counts as followed when that
        // entry's userId equals the logged-in user's id.
        followBtn.isActivated = followsPost?.isNotEmpty() == true &&
                followsPost[0].userId == preferencesHelper.userId

        // A missing counter is shown as 0.
        favoriteBtn.text = getString(R.string.favorite_, post!!.liked ?: 0)
        commentBtn.text = getString(R.string.comment_, post!!.totalComment ?: 0)
        followBtn.text = getString(R.string.follow_, post!!.totalFollow ?: 0)
        // These listeners are attached only here, so taps on the counters do nothing until a post
        // has been drawn.
        favoriteBtn.setOnClickListener(this)
        followBtn.setOnClickListener(this)
        commentBtn.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.favorite_btn -> likeClicked()
            R.id.follow_btn -> followClicked()

            R.id.action_text_alignment -> showPopupMenuTextAlignment(v)
            // The button state is flipped at once for feedback. The decoration listener may
            // overwrite it when the editor reports the real formatting at the cursor.
            R.id.action_bold -> {
                btnTextBold.isActivated = !btnTextBold.isActivated
                editor.setBold()
            }
            R.id.action_italic -> {
                btnTextItalic.isActivated = !btnTextItalic.isActivated
                editor.setItalic()
            }
            R.id.action_underline -> {
                btnTextUnderline.isActivated = !btnTextUnderline.isActivated
                editor.setUnderline()
            }
            R.id.action_image -> showEditTextInputLink()
            R.id.btn_send -> sendCommentClicked()
            // Each colour button applies its fixed ARGB value to the current selection or to the
            // text typed next.
            R.id.action_text_color_black -> editor.setTextColor(Color.parseColor("#ff212121"))
            R.id.action_text_color_red -> editor.setTextColor(Color.parseColor("#ffd50000"))
            R.id.action_text_color_orange -> editor.setTextColor(Color.parseColor("#ffff6d00"))
            R.id.action_text_color_yellow -> editor.setTextColor(Color.parseColor("#ffffd600"))
            R.id.action_text_color_green -> editor.setTextColor(Color.parseColor("#ff00c853"))
            R.id.action_text_color_blue -> editor.setTextColor(Color.parseColor("#ff2962ff"))
            R.id.action_text_color_purle -> editor.setTextColor(Color.parseColor("#ffaa00ff"))
            // Tapping the comment counter starts a top-level comment, even if a reply target was
            // picked before.
            R.id.comment_btn -> {
                isReply = false
                focusEditor()
            }
            R.id.textOrder -> showMenuOrder(v)

        }
    }

    /**
     * Picking the order already in use does nothing. Otherwise the adapter re-sorts its list in
     * place, the label is rebuilt, and the choice is saved so that the next open loads in that
     * order.
     */
    @SuppressLint("InflateParams")
    private fun showMenuOrder(view: View?) {
        val menu = PopupMenu(context, view)
        menu.menuInflater.inflate(R.menu.popup_sort_comment, menu.menu)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // The stored value, not the label, decides whether to re-sort. Here 0 is latest
                // and 1 is oldest, as in onViewCreated.
                R.id.action_latest -> if (preferencesHelper.sortComment != 0) {
                    adapter?.sort(0)
                    orderBtn.text =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Html.fromHtml(
                                getString(R.string.sort_by_, getString(R.string.latest)),
                                Html.FROM_HTML_MODE_COMPACT
                            )
                        else {
                            Html.fromHtml(getString(R.string.sort_by_, getString(R.string.latest)))
                        }
                    preferencesHelper.setSortComment(0)
                }
                R.id.action_oldest -> if (preferencesHelper.sortComment != 1) {
                    adapter?.sort(1)
                    orderBtn.text =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Html.fromHtml(
                                getString(R.string.sort_by_, getString(R.string.oldest)),
                                Html.FROM_HTML_MODE_COMPACT
                            )
                        else {
                            Html.fromHtml(getString(R.string.sort_by_, getString(R.string.oldest)))
                        }
                    preferencesHelper.setSortComment(1)
                }
            }
            true
        }
        menu.show()
    }

    /**
     * The context check skips this when the fragment is detached, where requireContext would
     * throw. SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    private fun focusEditor() {
        if (context != null) {
            editor.focusEditor()
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                editor,
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    /**
     * Checks the network first and then the login token, and stops with a toast or the login
     * snackbar. Then it builds a top-level body with the comment and postId; when replying to a
     * known comment, that body is replaced by one with content and commentId. A successful
     * response is inserted into the adapter locally, so the list is not reloaded.
     */
    private fun sendCommentClicked() {
        val network = context.isNetWork()
        if (!network) {
            Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
            return
        }
        val token = preferencesHelper.minderToken
        if (token.isEmpty()) {
            showSnackBarLogin()
            return
        }
        // Backslashes are escaped before quotes; in the other order the backslashes added for
        // quotes would be doubled. For example a"b\c becomes a\"b\\c.
        var json = StringBuilder().append("{\"token\": \"")
            .append(token)
            .append("\", \"comment\": \"")
            .append(editor.html.replace("\\", "\\\\").replace("\"", "\\\""))
            .append("\", \"postId\": ")
            .append(post!!.postId ?: post!!.id)
            .append("}")
            .toString()
        if (isReply) {
            val commentPost = comment
            if (commentPost != null) {
                // A reply to a reply carries its base commentId, so it is filed under the
                // top-level comment. A top-level comment has no commentId and uses its own id.
                val idWithBaseCommentId = commentPost.commentId ?: commentPost.id
                json = StringBuilder().append("{\"token\": \"")
                    .append(token)
                    .append("\", \"content\": \"")
                    .append(editor.html.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\", \"commentId\": ")
                    .append(idWithBaseCommentId)
                    .append("}")
                    .toString()
            }
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        // Uses the same condition as the body choice above, so the reply endpoint always gets the
        // reply body.
        val api = if (isReply && this@CommentBSDF.comment != null) {
            SocialHelper.getPrivivikApiHttp().addPartComment(body)
        } else {
            SocialHelper.getPrivivikApiHttp().addComment(body)
        }
        mDisposables.add(
            api.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response is used only when a list adapter exists to take the new
                    // comment.
                    if (it != null && adapter != null) {
                        // A status of -2 shows the invalid-content toast and returns early, so the
                        // editor text and reply state are kept for editing.
                        if (it.status == -2) {
                            Toast.makeText(context, R.string.error_content_invalid, Toast.LENGTH_SHORT).show()
                            return@subscribe
                        }
                        // The new comment's author is built from the stored profile, and its
                        // counters are zeroed so it is drawn like a fresh comment.
                        val user = User().apply {
                            userId = preferencesHelper.userId
                            // fall back to the part of the e-mail before "@" when no user name is set
                            username = (preferencesHelper.userName).ifBlank {
                                val email = preferencesHelper.email
                                if (email.contains("@")) {
                                    email.split("@".toRegex())
                                        .dropLastWhile { it.isEmpty() }
                                        .toTypedArray()[0]
                                } else {
                                    email
                                }
                            }
                        }
                        it.liked = 0
                        it.dislike = 0
                        it.totalComment = 0
                        it.user = user
                        if (isReply && this@CommentBSDF.comment != null) {
                            // The parent's reply count is increased only if it already has one; a
                            // null count stays null.
                            this@CommentBSDF.comment!!.totalComment?.let { total ->
                                this@CommentBSDF.comment!!.totalComment = total + 1
                            }
                            // The reply is placed using the commentId from the server's response,
                            // which must be non-null here.
                            adapter!!.addPartComment(it, it.commentId!!)
                        } else {
                            if (post != null) {
                                if (post!!.totalComment != null) {
                                    // A null total is treated as 0, so the first comment sets it
                                    // to 1.
                                    post!!.totalComment = post!!.totalComment!! + 1
                                } else {
                                    post!!.totalComment = 1
                                }
                                commentBtn.text = getString(R.string.comment_, post!!.totalComment ?: 0)
                            }

                            adapter!!.addComment(it)
                        }

                        // A successful send tells the host, empties the editor, drops focus and
                        // leaves reply mode.
                        changeCallback?.execute(position)
                        editor.html = ""
                        editor.clearFocusEditor()
                        isReply = false
                    }
                }, {
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    it.printStackTrace()
                })
        )
        // This runs right after the request is started and does not wait for the response.
        editor.clearFocusEditor()
    }

    /**
     * Updates the follow state right away without waiting for the server. The view model gets the
     * state before the tap (true means currently following), and then the local post is flipped to
     * match the new state.
     */
    private fun followClicked() {
        val token = preferencesHelper.minderToken
        if (token.isEmpty()) {
            showSnackBarLogin()
            return
        }
        if (post != null) {
            viewModel.followOrUnfollowPost(
                post!!.followsPost?.isNotEmpty() == true &&
                        post!!.followsPost!![0].userId == preferencesHelper.userId,
                token, "post", post!!.id!!
            )
            if (post!!.followsPost?.isNotEmpty() == true && post!!.followsPost!![0].userId == preferencesHelper.userId) {
                followBtn.isActivated = false
                // Unfollowing keeps the entry but sets its userId to -1, so the followed check in
                // initUi and here fails from now on.
                post!!.followsPost!![0].userId = -1
                // The count never goes below zero: 0 stays 0, and 3 becomes 2.
                post!!.totalFollow = if ((post!!.totalFollow ?: 0) == 0) 0 else post!!.totalFollow!! - 1
            } else {
                // Following creates the list if it is missing, adds an entry if it is empty, or
                // takes over the first entry by writing the current user's id into it.
                if (post!!.followsPost == null) {
                    val followPosts = ArrayList<FollowsPost>()
                    followPosts.add(
                        FollowsPost(
                            -1,
                            preferencesHelper.userId,
                            "post",
                            post!!.id,
                            0,
                            ""
                        )
                    )
                    post!!.followsPost = followPosts

                } else {
                    if (post!!.followsPost!!.isEmpty()) {
                        post!!.followsPost!!.add(
                            FollowsPost(
                                -1,
                                preferencesHelper.userId,
                                "post",
                                post!!.id,
                                0,
                                ""
                            )
                        )
                    } else {
                        post!!.followsPost!![0].userId = preferencesHelper.userId
                    }
                }
                followBtn.isActivated = true
                post!!.totalFollow = (post!!.totalFollow ?: 0) + 1
            }
            followBtn.text = getString(R.string.follow_, post!!.totalFollow ?: 0)
            changeCallback?.execute(position)
        }
    }

    /**
     * Updates the like state right away, like followClicked does. The view model gets whether the
     * post was liked before the tap, and a missing likePost counts as not liked.
     */
    private fun likeClicked() {
        val token = preferencesHelper.minderToken
        if (token.isEmpty()) {
            showSnackBarLogin()
            return
        }
        if (post != null) {
            val likePost = post!!.likePost
            if (likePost?.action != null) {
                viewModel.actionClickLikeOrDislike(likePost.action == 1, token, post!!.id!!, 1, 1)
            } else {
                viewModel.actionClickLikeOrDislike(false, token, post!!.id!!, 1, 1)
            }
            // A missing likePost is created with action 1 and increases liked by one.
            if (post!!.likePost == null) {
                post!!.likePost = PostJsonObject.LikePost().apply { action = 1; postId = post!!.id }
                post!!.liked = (post!!.liked ?: 0) + 1
                favoriteBtn.isActivated = true
            } else {
                // Action 1 becomes 0 and lowers liked by one. Action -1 becomes 1, lowers dislike
                // and raises liked. Any other value becomes 1 and raises liked. For example liked
                // 5 with action 1 gives action 0 and liked 4 after a tap.
                when (post!!.likePost!!.action) {
                    1 -> {
                        favoriteBtn.isActivated = false
                        post!!.likePost!!.action = 0
                        post!!.liked = post!!.liked!! - 1
                    }
                    -1 -> {
                        post!!.likePost!!.action = 1
                        post!!.dislike = post!!.dislike!! - 1
                        post!!.liked = (post!!.liked ?: 0) + 1
                        favoriteBtn.isActivated = true
                    }
                    else -> {
                        favoriteBtn.isActivated = true
                        post!!.likePost!!.action = 1
                        post!!.liked = (post!!.liked ?: 0) + 1
                    }
                }
            }
            favoriteBtn.text = getString(R.string.favorite_, post!!.liked ?: 0)
            changeCallback?.execute(position)
        }
    }

    /**
     * Used whenever the stored token is empty. The action opens LoginActivity from this fragment's
     * context.
     */
    internal fun showSnackBarLogin() {
        Snackbar.make(requireView(), R.string.message_login_to_use_this_function, Snackbar.LENGTH_LONG)
            .setAction(R.string.action_login) {
                val intent = Intent(context, LoginActivity::class.java)
                requireContext().startActivity(intent)
            }
            .setActionTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
            .show()
    }


    /**
     * Renders the post body as HTML. GlideImageGetter fetches <img> sources into the text view,
     * and LinkMovementMethod makes the links tappable. setTrim(false) is called on the
     * ExpandableTextView before the text is set.
     */
    private fun setContent(textContent: String) {
        content.setTrim(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val source = textContent.replace("\\s+", "")
            content.text = Html.fromHtml(
                source,
                Html.FROM_HTML_MODE_COMPACT,
                GlideImageGetter(requireContext(), content as TextView),
                null
            )
        } else {
            val source = textContent.replace("\\s+", "")
            content.text = Html.fromHtml(
                source,
                GlideImageGetter(requireContext(), content as TextView),
                null
            )
        }
        content.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Used when the post came from the caller, so only the comment list is requested. A response
     * without a comments list shows the generic error, and a message containing "302" shows the
     * post-not-found text.
     */
    private fun loadComment(id: Int, sortBy: Int) {
        val json = StringBuilder().append("{\"token\": \"")
            .append(preferencesHelper.minderToken)
            .append("\",\"id\": ")
            .append(id)
            .append("}")
            .toString()
        showLoadingPlaceHolder()
        mDisposables.add(
            SocialHelper.getPrivivikApi().getCommentByPostId(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .map(sortCommentsByTime(sortBy))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ x ->
                    if (x?.comments == null) {
                        showPlaceHolder(getString(R.string.something_went_wrong))
                    } else {
                        if (x.comments != null && x.comments!!.size > 1) {
                            orderBtn.visibility = View.VISIBLE
                        }
                        adapter = CommentLevel1Adapter(requireContext(), x.comments, preferencesHelper, likeCallback, commentCallback, moreMenuCallback)
                        recyclerView.adapter = adapter
                        hidePlaceHolder()
                    }
                }, {
                    if (it.message?.contains("302") == true) {
                        showPlaceHolder(getString(R.string.error_post_not_exist))
                    } else {
                        showPlaceHolder(getString(R.string.something_went_wrong))
                    }
                })
        )
    }

    /**
     * The editor gets focus first, so the image is inserted into the editor content. The link is
     * accepted when the pattern finds an http or https URL ending in .png, .jpg or .gif anywhere
     * in it. The whole input is inserted, not only the matched part. The match is case-sensitive,
     * so .PNG or .jpeg is rejected.
     */
    private fun showEditTextInputLink() {
        editor.focusEditor()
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
                val link = input.text.toString()
                val matcher = Pattern.compile("(https?://.*\\.(?:png|jpg|gif))").matcher(link)
                if (!matcher.find()) {
                    Toast.makeText(context, R.string.error_link_image_invalid, Toast.LENGTH_SHORT).show()
                } else {
                    editor.insertImage(link, "Image")
                }
            }
            .setNeutralButton(android.R.string.cancel, emptyLinkDialogClickListener())
            .setCancelable(true)
            .show()

    }

    /**
     * Shows a small popup of left, centre and right options. Each option swaps the button icon,
     * closes the popup and applies the alignment to the editor. The popup is focusable, so a tap
     * outside closes it.
     */
    @SuppressLint("InflateParams")
    private fun showPopupMenuTextAlignment(anchor: View) {
        val inflater = LayoutInflater.from(context)
        val windowSetting =
            inflater.inflate(R.layout.layout_popup_menu_text_alignment, null, false)
        val changeTextAlignmentPopup = PopupWindow(context)
        changeTextAlignmentPopup.contentView = windowSetting
        changeTextAlignmentPopup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        changeTextAlignmentPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        changeTextAlignmentPopup.isFocusable = true
        windowSetting.findViewById<View>(R.id.action_text_left).setOnClickListener {
            btnTextAlignment.setImageResource(R.drawable.ic_text_left_alignment)
            changeTextAlignmentPopup.dismiss()
            editor.setAlignLeft()
        }
        windowSetting.findViewById<View>(R.id.action_text_center).setOnClickListener {
            btnTextAlignment.setImageResource(R.drawable.ic_text_center_alignment)
            changeTextAlignmentPopup.dismiss()
            editor.setAlignCenter()
        }
        windowSetting.findViewById<View>(R.id.action_text_right).setOnClickListener {
            btnTextAlignment.setImageResource(R.drawable.ic_text_right_alignment)
            changeTextAlignmentPopup.dismiss()
            editor.setAlignRight()
        }
        // With the anchor's screen rectangle, the popup's top-left corner is placed at the
        // anchor's bottom-left. Without it, the popup drops down from the anchor.
        val location = locateView(anchor)
        if (location != null)
            changeTextAlignmentPopup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, location.left, location.bottom)
        else changeTextAlignmentPopup.showAsDropDown(anchor)
    }

    /**
     * Returns the view's rectangle in screen coordinates, built from getLocationOnScreen plus the
     * view's width and height. An NPE while getting the location gives null.
     */
    private fun locateView(v: View): Rect? {
        val loc_int = IntArray(2)
        try {
            v.getLocationOnScreen(loc_int)
        } catch (npe: NullPointerException) {
            return null
        }

        val location = Rect()
        location.left = loc_int[0]
        location.top = loc_int[1]
        location.right = location.left + v.width
        location.bottom = location.top + v.height
        return location
    }

    /**
     * Asks for a report reason in a plain dialog. With no network it shows a toast and keeps the
     * dialog open. An empty or blank reason shows a prompt; otherwise the report goes through the
     * view model and the dialog closes with a thank-you.
     */
    internal fun reportPost(token: String, id: Int, type: Int) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val edt = dialog.findViewById<EditText>(R.id.et_add)
        val btnTao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
        val btnHuy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
        dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_report)
        edt.hint = getString(R.string.hint_report_post)
        btnTao.text = getString(R.string.ok)
        btnHuy.text = getString(R.string.cancel)
        btnTao.setOnClickListener {
            val network = context.isNetWork()
            if (!network) {
                Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (edt.text == null) return@setOnClickListener
            // Trimming spaces and control characters means a reason of only spaces counts as
            // empty.
            val reason = edt.text.toString().trim { it <= ' ' }
            if (reason.isEmpty()) {
                Toast.makeText(context, R.string.message_please_enter_reason_post, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.report(token, id, type, reason)
            dialog.dismiss()
            Toast.makeText(context, R.string.thank_for_report, Toast.LENGTH_SHORT).show()
        }
        btnHuy.setOnClickListener(dismissReportDialogListener(dialog))
        dialog.setOnDismissListener(clearFocusOnDismissListener(edt))
        val window = dialog.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The window may no longer be valid by the time the dialog is shown; the BadTokenException
        // is caught so that this does not crash.
        try {
            dialog.show()
        } catch (ignored: WindowManager.BadTokenException) {
            ignored.printStackTrace()
        }
    }

    /**
     * Needs a non-null comment. A comment without commentId is top-level and uses the
     * delete-comment endpoint. A reply has a parent commentId and uses the part-comment endpoint.
     */
    internal fun deleteComment(comment: Comment?, position: Int) {
        val token = preferencesHelper.minderToken
        if (token.isEmpty()) {
            showSnackBarLogin()
            return
        }
        val json = StringBuilder().append("{\"token\":\"")
            .append(token)
            .append("\",\"id\": ")
            .append(comment!!.id)
            .append("}")
            .toString()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        val result = if (comment.commentId == null) {
            SocialHelper.getPrivivikApiHttp().deleteComment(body)
        } else {
            SocialHelper.getPrivivikApiHttp().deletePartComment(body)
        }
        mDisposables.add(
            result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response is a plain string, and only Success or success counts as a
                    // successful delete.
                    if (it == "Success" || it == "success") {
                        if (comment.commentId == null) {
                            // The adapter row is removed at the position argument. The post's
                            // comment count drops only when it is not null.
                            adapter!!.deleteComment(position)
                            if (post != null) {
                                if (post!!.totalComment != null) {
                                    post!!.totalComment = post!!.totalComment!! - 1
                                }
                            }
                            commentBtn.text = getString(R.string.comment_, post?.totalComment ?: 0)
                            // this.position is the host's index for the post, not the comment's
                            // row position given as an argument.
                            changeCallback?.execute(this.position)
                        } else {
                            // A deleted reply is removed from under its parent, found by the
                            // parent's commentId.
                            comment.commentId?.let { it1 -> adapter!!.deletePartComment(comment, it1)  }
                        }
                    } else {
                        Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    }
                }, {
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                })
        )
    }

    /**
     * Starts a reply to the given comment. It replaces any text in the editor with a mention of
     * the author, focuses the editor and remembers the comment as the reply target. A null comment
     * is ignored. If the author has no username, the editor is left unchanged but reply mode still
     * starts.
     */
    internal fun addPartComment(comment: Comment?) {
        if (comment == null) return
        isReply = true
        val userComment = comment.user
        if (userComment != null && userComment.username != null) {
            // HTML-encoding keeps characters such as < or & in a username from being read as
            // markup.
            val username = TextUtils.htmlEncode(userComment.username)
            // When bold is already on, the mention inherits it, so the <b> tag is only added
            // otherwise. The &nbsp; keeps a space after the mention that HTML would otherwise
            // collapse.
            if (btnTextBold.isActivated) {
                editor.html = "@" + username + " &nbsp;"
            } else {
                editor.html = "<b>@" + username + "</b> &nbsp;"
            }
        }
        focusEditor()
        this.comment = comment
    }

    companion object {

        /**
         * Only ID, POSITION and the keyboard flag go into the arguments. The post and callback are
         * set directly on the instance, so they do not survive the fragment being recreated.
         */
        fun newInstance(
            post: Post?,
            id: Int,
            position: Int,
            isShowKeyBoard: Boolean,
            changeCallback: IntegerCallback?
        ): CommentBSDF {
            val args = Bundle()
            args.putInt("ID", id)
            args.putInt("POSITION", position)
            args.putBoolean("isShowKeyBoard", isShowKeyBoard)
            val curFragment = CommentBSDF()
            curFragment.setChangeCallback(changeCallback)
            curFragment.setPost(post)
            curFragment.arguments = args
            return curFragment
        }

    }
}
