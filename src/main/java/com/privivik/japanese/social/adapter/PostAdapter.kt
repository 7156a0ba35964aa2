/*
 * Binds a mutable list of Post objects to item_post rows in a RecyclerView and renders each post's
 * content, author, time and counters. Taps on the row and its buttons go to the PostCallback
 * instances passed in, along with the tapped view and a row position. When
 * preferencesHelper.minderToken is non-empty, like and follow taps also change the Post and its
 * button in place, so the row updates without a rebind. The adapter holds the list and changes it
 * only through its own methods, each followed by the matching notify call. While attached to a
 * RecyclerView it is registered on the default EventBus and drops posts named in REMOVE events.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.social.i.PostCallback
import com.privivik.japanese.social.model.FollowsPost
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.model.PostJsonObject
import com.privivik.japanese.social.untils.GlideImageGetter
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.eventbust.EventPostHelper
import com.privivik.japanese.utils.relativeTimeSpanStringUTC
import com.privivik.japanese.view.ExpandableTextView

import de.greenrobot.event.EventBus
import de.hdodenhof.circleimageview.CircleImageView

/**
 * items must be non-null whenever the RecyclerView counts or binds rows, because getItemCount and
 * onBindViewHolder use !!; setNewData turns null into an empty list. When userClickCallback or
 * moreMenuCallback is null, the taps routed to it do nothing.
 */
class PostAdapter(
    private val mContext: Context,
    private var items: MutableList<Post>?,
    private val preferencesHelper: PreferencesHelper,
    private val commentCallback: PostCallback,
    private val userClickCallback: PostCallback?,
    private val likeCallback: PostCallback,
    private val followCallback: PostCallback,
    private val moreMenuCallback: PostCallback?
) :
    RecyclerView.Adapter<PostAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_post, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val items = this.items!!
        // A position past the end returns at once and leaves the recycled holder showing its
        // previous row.
        if (position >= items.size) return
        val obj = items[position]
        holder.title.text = obj.title
        // Real newlines and the two-character text \n become <br/>, \r becomes a space and \t
        // becomes four spaces, so escaped text still breaks lines once parsed as HTML; for example
        // "a\nb" written as text becomes "a<br/>b".
        var content = ""
        if (obj.content != null) {
            content = obj.content!!
                .replace("\n", "<br/>")
                .replace("\\n", "<br/>")
                .replace("\\r", " ")
                .replace("\\t", "    ")
        }
        holder.setContent(content)

        val user = obj.user
        if (user != null) {
            holder.userName.text = user.username
            // Every branch sets the avatar, so a recycled holder never keeps the last user's
            // picture; a null or empty image URL uses the default drawable, which Glide also shows
            // while loading and on error.
            if (user.profile?.image != null) {
                if (user.profile!!.image!!.isNotEmpty()) {
                    Glide.with(mContext)
                        .load(user.profile!!.image)
                        .placeholder(R.drawable.ic_default_profile)
                        .error(R.drawable.ic_default_profile)
                        .into(holder.profileImg)
                } else {
                    holder.profileImg.setImageResource(R.drawable.ic_default_profile)
                }
            } else {
                holder.profileImg.setImageResource(R.drawable.ic_default_profile)
            }
            holder.textArmorial.text = user.armorial?.name ?: ""
        } else {
            // Without a user, all three author fields are reset so a recycled row shows none of
            // the previous author.
            holder.profileImg.setImageResource(R.drawable.ic_default_profile)
            holder.userName.text = ""
            holder.textArmorial.text = ""
        }
        holder.moreBtn.setOnClickListener {
            // The position is read when the tap happens, so rows removed above are accounted for.
            val currentPosition = holder.adapterPosition
            // NO_POSITION means the row was removed or is not laid out, so the tap is dropped.
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            moreMenuCallback?.execute(obj, it, currentPosition)
        }
        holder.time.text = relativeTimeSpanStringUTC(
            obj.createdAt,
            "yyyy-MM-dd HH:mm:ss",
            "-"
        )
        // The button is active only when likePost.action equals 1; a null likePost or null action
        // counts as not liked.
        if (obj.likePost != null && obj.likePost!!.action != null) {
            holder.favoriteBtn.isActivated = obj.likePost!!.action == 1
        } else {
            holder.favoriteBtn.isActivated = false
        }
        // Null counters are shown as 0.
        holder.favoriteBtn.text =
            mContext.getString(R.string.favorite_, obj.liked ?: 0)
        holder.commentBtn.text =
            mContext.getString(R.string.comment_, obj.totalComment ?: 0)
        holder.followBtn.text =
            mContext.getString(R.string.follow_, obj.totalFollow ?: 0)
        // The callback always runs first with the tap; the local toggle below runs only when a
        // token is stored.
        holder.favoriteBtn.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            likeCallback.execute(obj, it, currentPosition)
            // With an empty token the Post and the button stay unchanged and only the callback
            // handles the tap.
            if (preferencesHelper.minderToken.isEmpty()) return@setOnClickListener
            // No reaction yet: a new LikePost with action 1 and this post's id is attached, and a
            // null liked count becomes 1.
            if (obj.likePost == null) {
                val likePost = PostJsonObject.LikePost()
                likePost.action = 1
                likePost.postId = obj.id
                obj.likePost = likePost
                obj.liked = (obj.liked ?: 0) + 1
                holder.favoriteBtn.isActivated = true
            } else {
                when {
                    // Liked to unliked: action becomes 0 and liked drops, for example from 5 to 4.
                    obj.likePost!!.action != null && obj.likePost!!.action == 1 -> {
                        holder.favoriteBtn.isActivated = false
                        obj.likePost!!.action = 0
                        obj.liked = obj.liked!! - 1
                    }
                    // Disliked (-1) to liked: dislike drops by one and liked rises, for example
                    // dislike 2 to 1 and liked 5 to 6.
                    obj.likePost!!.action != null && obj.likePost!!.action == -1 -> {
                        obj.likePost!!.action = 1
                        obj.dislike = obj.dislike!! - 1
                        obj.liked = (obj.liked ?: 0) + 1
                        holder.favoriteBtn.isActivated = true
                    }
                    else -> {
                        // Any other action, such as 0 or null, is treated as no reaction, so the
                        // tap sets a like.
                        holder.favoriteBtn.isActivated = true
                        obj.likePost!!.action = 1
                        obj.liked = (obj.liked ?: 0) + 1
                    }
                }
            }
            // The label is rebuilt here because this tap does not rebind the row.
            holder.favoriteBtn.text =
                mContext.getString(
                    R.string.favorite_,
                    obj.liked ?: 0
                )
        }
        // A post counts as followed only when the first followsPost entry has the current user's
        // id; later entries are never checked.
        holder.followBtn.isActivated = obj.followsPost != null &&
                obj.followsPost!!.isNotEmpty() && obj.followsPost!![0].userId == preferencesHelper.userId
        holder.followBtn.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            followCallback.execute(obj, it, currentPosition)
            if (preferencesHelper.minderToken.isEmpty()) return@setOnClickListener
            // Unfollow sets the first entry's userId to -1 instead of removing it, so the check
            // above fails on later binds; totalFollow never goes below 0, so 0 stays 0 and 3
            // becomes 2.
            if (obj.followsPost != null && obj.followsPost!!.isNotEmpty() && obj.followsPost!![0].userId == preferencesHelper.userId) {
                holder.followBtn.isActivated = false
                obj.followsPost!![0].userId = -1
                obj.totalFollow = if ((obj.totalFollow ?: 0) == 0) {
                    0
                } else {
                    obj.totalFollow!! - 1
                }
            } else {
                // Follow makes sure the first entry belongs to the current user: it creates a
                // one-entry list when null, adds an entry when empty, or else reassigns the first
                // entry's userId; the count then rises by one.
                if (obj.followsPost == null) {
                    val list: MutableList<FollowsPost> = ArrayList()
                    list.add(FollowsPost(-1, preferencesHelper.userId, "post", obj.id, 0, ""))
                    obj.followsPost = list
                } else if (obj.followsPost!!.isEmpty()) {
                    obj.followsPost!!.add(
                        FollowsPost(-1, preferencesHelper.userId, "post", obj.id, 0, "")
                    )
                } else obj.followsPost!![0].userId = preferencesHelper.userId
                holder.followBtn.isActivated = true
                obj.totalFollow = (obj.totalFollow ?: 0) + 1
            }
            holder.followBtn.text =
                mContext.getString(
                    R.string.follow_,
                    obj.totalFollow ?: 0
                )
        }
        holder.commentBtn.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            commentCallback.execute(obj, it, currentPosition)
        }
        // A tap anywhere else on the row goes to the same commentCallback as the comment button.
        holder.itemView.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            commentCallback.execute(obj, it, currentPosition)
        }
        // Taps on the avatar, name and time go to userClickCallback, passing the position given to
        // this bind.
        if (userClickCallback != null) {
            holder.profileImg.setOnClickListener {
                userClickCallback.execute(obj, it, position)
            }
            holder.userName.setOnClickListener {
                userClickCallback.execute(obj, it, position)
            }
            holder.time.setOnClickListener {
                userClickCallback.execute(obj, it, position)
            }
        }
    }

    override fun getItemCount(): Int = items!!.size

    /**
     * Appends at the end and reports the inserted range from the old size; with 10 rows and 5 new
     * posts, rows 10 to 14 are reported. A null items list, or a null or empty postList, changes
     * nothing.
     */
    fun addData(postList: List<Post>?) {
        if (items != null && postList != null && postList.isNotEmpty()) {
            val position = items!!.size
            items!!.addAll(postList)
            notifyItemRangeInserted(position, postList.size)
        }
    }

    /**
     * Empties the current list in place and redraws everything.
     */
    fun clear() {
        if (items != null) {
            items!!.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * The adapter keeps the given list itself, not a copy, so later edits through the adapter
     * change the caller's list too.
     */
    fun setNewData(postList: MutableList<Post>?) {
        items = postList ?: ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative position; positions at
     * or past the end are ignored.
     */
    fun removeItem(position: Int) {
        val countItems = items?.size ?: return
        if (position < countItems) {
            items!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Replaces the post and rebinds only that row; positions at or past the end, or a null list,
     * are ignored.
     */
    fun setPostAtPosition(post: Post, position: Int) {
        val countItems = items?.size ?: return
        if (position < countItems) {
            items?.set(position, post)
            notifyItemChanged(position)
        }
    }

    /**
     * Returns null when the list is null or the position is at or past its end.
     */
    fun getPostAtPosition(position: Int): Post? {
        val countItems = items?.size ?: return null
        return if (position < countItems) {
            items!![position]
        } else null
    }

    /**
     * Registering on attach and unregistering on detach keeps the adapter subscribed only while a
     * RecyclerView shows it.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * The greenrobot EventBus delivers onEventMainThread methods on the main thread, so the list
     * changes and notify calls run on the UI thread. Every post whose id matches is removed, and
     * other states are ignored.
     */
    fun onEventMainThread(onEvent: EventPostHelper) {
        if (onEvent.state == EventPostHelper.StateChange.REMOVE && items != null) {
            // Walk backwards so removals don't shift the indices still to be visited
            for (i in items!!.indices.reversed()) {
                if (onEvent.id == items!![i].id) {
                    items!!.removeAt(i)
                    notifyItemRemoved(i)
                }
            }
        }
    }

    /**
     * An inner class, so setContent can use the adapter's mContext for the image getter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.title)
        internal var userName: TextView = itemView.findViewById(R.id.user_name)
        internal var time: TextView = itemView.findViewById(R.id.time_post)
        internal var textArmorial: TextView = itemView.findViewById(R.id.text_armorial)
        internal var content: ExpandableTextView = itemView.findViewById(R.id.content)
        internal var favoriteBtn: TextView = itemView.findViewById(R.id.favorite_btn)
        internal var commentBtn: TextView = itemView.findViewById(R.id.comment_btn)
        internal var followBtn: TextView = itemView.findViewById(R.id.follow_btn)
        internal var profileImg: CircleImageView = itemView.findViewById(R.id.profile_img)
        internal var moreBtn: ImageButton = itemView.findViewById(R.id.more_btn)

        /**
         * Blank or null content clears the text; anything else is parsed as HTML, and
         * GlideImageGetter loads embedded images for the content view.
         */
        fun setContent(content: String?) {
            // Trimming with it <= ' ' also strips control characters, so content made only of
            // those counts as blank.
            if (content != null && content.trim { it <= ' ' }.isNotEmpty()) {
                val spanned: Spannable
                // From API 24 on, the flags separate block elements such as divs, headings, lists
                // and paragraphs by a single line break.
                spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(
                        content.replace("\\s+", ""),
                        Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH,
                        GlideImageGetter(mContext, this@ViewHolder.content),
                        null
                    ) as Spannable
                } else {
                    Html.fromHtml(
                        content.replace("\\s+", ""),
                        GlideImageGetter(
                            mContext,
                            this@ViewHolder.content
                        ),
                        null
                    ) as Spannable
                }
                this@ViewHolder.content.text = spanned
                // LinkMovementMethod lets links in the parsed text respond to taps.
                this@ViewHolder.content.movementMethod = LinkMovementMethod.getInstance()
            } else {
                this@ViewHolder.content.text = ""
            }
        }

    }

}
