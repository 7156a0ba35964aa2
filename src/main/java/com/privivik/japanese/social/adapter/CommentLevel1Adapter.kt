/*
 * Shows top-level comments in a RecyclerView: each row binds the author name, avatar, armorial,
 * relative time, HTML content, like count and reply count, and nests a CommentLevel2Adapter for
 * that comment's replies. The adapter works directly on the mutable list it is given. addComment,
 * deleteComment, addPartComment, deletePartComment and sort change that list in place, then send
 * the matching notify call so that RecyclerView rebinds the affected rows. Clicks go to three
 * CommentCallback instances. After its callback runs, the like button also changes the item's like
 * state and count locally, unless the stored token is empty.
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
import com.privivik.japanese.social.i.CommentCallback
import com.privivik.japanese.social.model.Comment
import com.privivik.japanese.social.model.LikeComment
import com.privivik.japanese.social.untils.GlideImageGetter
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.relativeTimeSpanStringUTC
import com.privivik.japanese.view.ExpandableTextView
import de.hdodenhof.circleimageview.CircleImageView

/**
 * items may be null; getItemCount then reports 0 and every mutator returns without doing anything.
 * likeCallback and moreMenuCallback are also passed to each nested reply adapter.
 */
class CommentLevel1Adapter(
    private val mContext: Context,
    private val items: MutableList<Comment>?,
    private val preferencesHelper: PreferencesHelper,
    private val likeCallback: CommentCallback,
    private val commentCallback: CommentCallback,
    private val moreMenuCallback: CommentCallback
) : RecyclerView.Adapter<CommentLevel1Adapter.ViewHolder>() {

    /**
     * Declared inner so that setContent can reach mContext when it builds the GlideImageGetter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var userName: TextView = itemView.findViewById(R.id.user_name)
        var time: TextView = itemView.findViewById(R.id.time_post)
        var textArmorial: TextView = itemView.findViewById(R.id.text_armorial)
        var content: ExpandableTextView = itemView.findViewById(R.id.content)
        var favoriteBtn: TextView = itemView.findViewById(R.id.favorite_btn)
        var commentBtn: TextView = itemView.findViewById(R.id.comment_btn)
        var moreBtn: ImageButton = itemView.findViewById(R.id.btn_menu_more)
        var profileImg: CircleImageView = itemView.findViewById(R.id.profile_img)
        var recyclerView: RecyclerView = itemView.findViewById(R.id.rv)

        /**
         * Null or blank content clears the view and stops there. Otherwise the HTML is parsed with
         * a GlideImageGetter bound to the content view, so img tags load into that view.
         * LinkMovementMethod makes the parsed links respond to taps.
         */
        fun setContent(content: String?) {
            if (content == null || content.trim().isEmpty()) {
                this.content.text = ""
                return
            }
            // API N and above take the overload with FROM_HTML_MODE_COMPACT; older versions use
            // the overload without flags.
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                content.replace("\\s+", ""), Html.FROM_HTML_MODE_COMPACT,
                GlideImageGetter(mContext, this.content), null
            ) as Spannable else Html.fromHtml(
                content.replace("\\s+", ""),
                GlideImageGetter(mContext, this.content), null
            ) as Spannable
            this.content.text = spanned
            this.content.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comment_level_1, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so each branch sets every view and every listener is attached again.
     * Otherwise values or clicks from the previous item would remain.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (items == null) {
            throw NullPointerException()
        }
        // A position outside the list leaves the holder unbound.
        if (position < items.size) {
            val item = items[position]
            // createdAt is read with the pattern yyyy-MM-dd HH:mm:ss, and the third argument is
            // passed through unchanged.
            holder.time.text = relativeTimeSpanStringUTC(item.createdAt, "yyyy-MM-dd HH:mm:ss", "-")
            if (item.user != null) {
                holder.userName.text = item.user!!.username
                if (item.user?.profile?.image != null) {
                    // Trimming every char <= ' ' means a whitespace-only image URL also falls back
                    // to the default avatar.
                    if (item.user!!.profile!!.image!!.trim { it <= ' ' }.isNotEmpty()) {
                        Glide.with(mContext)
                            .load(item.user!!.profile!!.image)
                            .placeholder(R.drawable.ic_default_profile)
                            .error(R.drawable.ic_default_profile)
                            .into(holder.profileImg)
                    } else {
                        holder.profileImg.setImageResource(R.drawable.ic_default_profile)
                    }
                } else {
                    holder.profileImg.setImageResource(R.drawable.ic_default_profile)
                }
                holder.textArmorial.text = item.user?.armorial?.name ?: ""
            } else {
                holder.userName.text = ""
                holder.textArmorial.text = ""
                holder.profileImg.setImageResource(R.drawable.ic_default_profile)
            }

            //more menu button
            holder.moreBtn.setOnClickListener { v ->
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) moreMenuCallback.execute(item, v, pos)
            }
            //check empty comment
            if (item.parComment == null) holder.recyclerView.visibility = View.GONE else if (item.parComment != null && item.parComment?.isEmpty() == true) {
                holder.recyclerView.visibility = View.GONE
            } else if (item.parComment != null && item.parComment?.isEmpty() != true) {
                holder.recyclerView.visibility = View.VISIBLE
                holder.recyclerView.isNestedScrollingEnabled = false
                holder.recyclerView.adapter = CommentLevel2Adapter(
                    mContext,
                    item.parComment!!,
                    preferencesHelper,
                    likeCallback,
                    moreMenuCallback
                )
            }

            //set content
            val content = item.content
                ?.replace("\n", "<br/>")
                ?.replace("\\n", "<br/>")
                ?.replace("\\r", " ")
                ?.replace("\\t", "    ")
            holder.setContent(content)

            //like button
            if (item.likeComment?.action == 1) {
                holder.favoriteBtn.isActivated = true
            } else {
                holder.favoriteBtn.isActivated = false
            }
            // The callback runs on every click before anything else. With an empty minderToken the
            // local state stays as it is. Otherwise the like state moves as follows: no
            // LikeComment gives a new one with action 1 and liked+1; 1 gives 0 and liked-1; -1
            // gives 1 with dislike-1 and liked+1; any other action gives 1 and liked+1. For
            // example, liked 5, dislike 2 and action -1 end as liked 6, dislike 1 and action 1.
            holder.favoriteBtn.setOnClickListener { view ->
                likeCallback.execute(item, view, position)
                if (preferencesHelper.minderToken.isEmpty()) return@setOnClickListener
                if (item.likeComment == null) {
                    val likeComment = LikeComment()
                    likeComment.action = 1
                    likeComment.commentId = item.id
                    item.likeComment = likeComment
                    item.liked = item.liked!! + 1
                    holder.favoriteBtn.isActivated = true
                } else {
                    when {
                        item.likeComment?.action == 1 -> {
                            holder.favoriteBtn.isActivated = false
                            item.likeComment?.action = 0
                            item.liked = item.liked!! - 1
                        }
                        item.likeComment?.action == -1 -> {
                            item.likeComment?.action = 1
                            item.dislike = item.dislike!! - 1
                            item.liked = item.liked!! + 1
                            holder.favoriteBtn.isActivated = true
                        }
                        else -> {
                            holder.favoriteBtn.isActivated = true
                            item.likeComment?.action = 1
                            item.liked = item.liked!! + 1
                        }
                    }
                }
                // No rebind follows a click, so the count text is refreshed here.
                holder.favoriteBtn.text = (item.liked ?: 0).toString()
            }
            // A null liked count is shown as 0.
            holder.favoriteBtn.text = (item.liked ?: 0).toString()

            //total comment
            holder.commentBtn.text = (item.totalComment ?: 0).toString()

            //comment button
            holder.commentBtn.setOnClickListener { v -> commentCallback.execute(item, v, position) }
        }
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Appends at the end and notifies only that last index.
     */
    fun addComment(comment: Comment) {
        if (items == null) return
        items.add(comment)
        notifyItemInserted(items.size - 1)
    }

    /**
     * position must be inside the list, because removeAt throws otherwise.
     */
    fun deleteComment(position: Int) {
        if (items == null) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Finds the first parent whose id equals commentId. It appends the reply there, or creates the
     * reply list if there is none, then rebinds only that row. No match does nothing.
     */
    fun addPartComment(comment: Comment, commentId: Int) {
        if (items == null) return
        for (i in items.indices) {
            if (items[i].id == commentId) {
                if (items[i].parComment != null) {
                    items[i].parComment!!.add(comment)
                } else {
                    val comments: MutableList<Comment> = ArrayList()
                    comments.add(comment)
                    items[i].parComment = comments
                }
                notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Looks at every parent whose id is non-null and equals commentId. In each one it removes the
     * first reply with the same id as comment, lowers totalComment by one when it is non-null, and
     * rebinds that row.
     */
    fun deletePartComment(comment: Comment, commentId: Int) {
        if (items == null) return
        for (i in items.indices) {
            if (items[i].id != null && items[i].id == commentId) {
                if (items[i].parComment != null) {
                    for (c in items[i].parComment!!.indices) {
                        if (items[i].parComment!![c].id == comment.id) {
                            items[i].parComment!!.removeAt(c)
                            if (items[i].totalComment != null) {
                                items[i].totalComment = items[i].totalComment!! - 1
                            }
                            notifyItemChanged(i)
                            // the list has shrunk, so the precomputed indices are no longer valid
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * by == 1 sorts ascending by time, and any other value sorts descending. For example, times 3,
     * 1, 2 become 1, 2, 3 or 3, 2, 1. Every row may move, so the whole data set is reported as
     * changed.
     */
    fun sort(by: Int) {
        if (by == 1) {
            items?.let {
                it.sortWith { item1, item2 ->
                    if (item1.time > item2.time) {
                        1
                    } else if (item1.time == item2.time) {
                        0
                    } else {
                        -1
                    }
                }
            }
        } else {
            items?.let {
                it.sortWith{ item1, item2 ->
                    if (item1.time <  item2.time) {
                        1
                    } else if (item1.time == item2.time) {
                        0
                    } else {
                        -1
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

}
