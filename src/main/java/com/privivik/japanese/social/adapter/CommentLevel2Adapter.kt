/*
 * Binds second-level comments from a mutable list into rows that show the author name, avatar,
 * armorial name, relative post time, HTML content and a like count. onBindViewHolder fills each
 * row and sends taps on the more and like buttons to the two callbacks, passing the comment, the
 * tapped view and the bound position. After the like callback runs, and only while a token is
 * stored, the click handler changes that same Comment in the list (its likeParComment action and
 * its liked and dislike counts) and updates the button, without rebinding the row.
 * ViewHolder.setContent turns the escaped content into a Spannable whose images load through
 * GlideImageGetter.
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
import com.privivik.japanese.social.model.LikePartComment
import com.privivik.japanese.social.untils.GlideImageGetter
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.relativeTimeSpanStringUTC
import com.privivik.japanese.view.ExpandableTextView

import de.hdodenhof.circleimageview.CircleImageView

class CommentLevel2Adapter(
    private val mContext: Context,
    private val items: MutableList<Comment>,
    private val preferencesHelper: PreferencesHelper,
    private val likeCallback: CommentCallback,
    private val moreMenuCallback: CommentCallback
) : RecyclerView.Adapter<CommentLevel2Adapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_comment_level_2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the end of the list are skipped, so the row keeps whatever it showed
        // before.
        if (position < items.size) {
            val item = items[position]
            holder.time.text =
                relativeTimeSpanStringUTC(item.createdAt, "yyyy-MM-dd HH:mm:ss", "-")
            if (item.user != null) {
                holder.userName.text = item.user!!.username
                // The avatar is loaded only when the URL has a character above a space; a null or
                // blank value such as "  " uses the default drawable. Glide shows the same default
                // while loading and when loading fails.
                if (item.user!!.profile?.image != null && item.user!!.profile!!.image!!.trim { it <= ' ' }.isNotEmpty()) {
                    Glide.with(mContext).load(item.user!!.profile!!.image)
                        .placeholder(R.drawable.ic_default_profile)
                        .error(R.drawable.ic_default_profile)
                        .into(holder.profileImg)
                } else holder.profileImg.setImageResource(R.drawable.ic_default_profile)
                holder.textArmorial.text = item.user?.armorial?.name ?: ""
            } else {
                holder.profileImg.setImageResource(R.drawable.ic_default_profile)
                holder.userName.text = ""
                holder.textArmorial.text = ""
            }
            holder.moreBtn.setOnClickListener { view ->
                moreMenuCallback.execute(item, view, position)
            }
            // Real newlines and the two-character sequence backslash-n both become <br/>, a
            // literal \r becomes a space and a literal \t becomes four spaces, so "a\\nb" turns
            // into "a<br/>b". Null content stays null, and setContent then clears the text.
            val htmlString = item.content?.replace("\n", "<br/>")
                ?.replace("\\n", "<br/>")
                ?.replace("\\r", " ")
                ?.replace("\\t", "    ")
            holder.setContent(htmlString)
            holder.favoriteBtn.text = item.liked!!.toString()
            holder.favoriteBtn.isActivated = item.likeParComment?.action == 1

            holder.favoriteBtn.setOnClickListener { view ->
                likeCallback.execute(item, view, position)
                // The like state is only toggled locally for a logged-in user
                if (preferencesHelper.getMinderToken().isNullOrEmpty()) return@setOnClickListener
                // A first like creates the record with action 1 and raises the count, for example
                // from 4 to 5.
                if (item.likeParComment == null) {
                    val parComment = LikePartComment()
                    parComment.action = 1
                    parComment.parCommentId = item.id
                    item.likeParComment = parComment
                    item.liked = item.liked!! + 1
                    holder.favoriteBtn.isActivated = true
                } else {
                    // Action 1 means liked, so the tap unlikes. Action -1 moves the vote from
                    // dislike to like, lowering dislike and raising liked. Any other action, such
                    // as 0 after an unlike, likes again.
                    when (item.likeParComment!!.action) {
                        1 -> {
                            holder.favoriteBtn.isActivated = false
                            item.likeParComment!!.action = 0
                            item.liked = item.liked!! - 1
                        }

                        -1 -> {
                            item.likeParComment!!.action = 1
                            item.dislike = item.dislike!! - 1
                            item.liked = item.liked!! + 1
                            holder.favoriteBtn.isActivated = true
                        }

                        else -> {
                            holder.favoriteBtn.isActivated = true
                            item.likeParComment!!.action = 1
                            item.liked = item.liked!! + 1
                        }
                    }
                }
                // The button text is taken from the count the branches above just changed.
                val numLike: Int = item.liked!!
                holder.favoriteBtn.text = numLike.toString()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var userName: TextView = itemView.findViewById(R.id.user_name)
        internal var time: TextView = itemView.findViewById(R.id.time_post)
        internal var textArmorial: TextView = itemView.findViewById(R.id.text_armorial)
        internal var content: ExpandableTextView = itemView.findViewById(R.id.content)
        internal var favoriteBtn: TextView = itemView.findViewById(R.id.favorite_btn)
        internal var moreBtn: ImageButton = itemView.findViewById(R.id.btn_menu_more)
        internal var profileImg: CircleImageView = itemView.findViewById(R.id.profile_img)

        /**
         * Content made only of characters at or below a space clears the view instead of parsing.
         */
        fun setContent(htmlStr: String?) {
            if (!htmlStr.isNullOrEmpty() && htmlStr.trim { it <= ' ' }.isNotEmpty()) {
                // Plain text replacement of "\s+", not a regular expression
                val htmlString = htmlStr.replace("\\s+", "")
                val sp: Spannable
                // API 24 and newer use the overload that takes a mode flag; older versions use the
                // two-argument form. Both pass GlideImageGetter for <img> tags and no tag handler.
                sp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(
                        htmlString,
                        Html.FROM_HTML_MODE_COMPACT,
                        GlideImageGetter(mContext, content),
                        null
                    ) as Spannable
                } else {
                    Html.fromHtml(
                        htmlString,
                        GlideImageGetter(mContext, content),
                        null
                    ) as Spannable
                }
                content.text = sp
                // LinkMovementMethod makes the parsed links respond to taps.
                content.movementMethod = LinkMovementMethod.getInstance()
            } else {
                content.text = ""
            }
        }
    }
}
