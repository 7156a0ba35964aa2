/*
 * Lists user-contributed meanings for a word in a RecyclerView, with like and dislike counts, a
 * vote toggle, and a delete button on the current user's own entries. onBindViewHolder fills each
 * row from a mutable Result and attaches click listeners. A like or dislike click calls postRate,
 * which sends the vote without waiting for the server's answer. If the request was sent, the
 * listener changes the counts and the action on that same Result object. A delete click calls
 * deleteContribute, which removes the row from items only after the server answers with status
 * 200.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.search.GetContributeHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * userId is the logged-in user, or -1 when nobody is logged in, as postRate checks. isMore
 * switches between the shortened list and the full list.
 */
class ContributeAdapter(private val context: Context, var items: MutableList<ListContributeJsonObject.Result>, private val userId: Int, wordId: String?, var isMore: Boolean) :
        RecyclerView.Adapter<ContributeAdapter.ViewHolder>() {
    /**
     * Holds the delete requests so that they can be cancelled when the adapter is detached from
     * its RecyclerView.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    // Only the first 3 contributions are shown unless the list is expanded
    override fun getItemCount(): Int {
        // For example, with 5 items and isMore false the count is 3. With 2 items it is 2 either
        // way.
        return when {
            isMore -> items.size
            items.size > 3 -> 3
            else -> items.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_contribute, null)
        return ViewHolder(v)
    }

    /**
     * Looks up the row's views once, so each bind only sets their values.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var meanTv: TextView = itemView.findViewById(R.id.tv_mean)
        var userTv: TextView = itemView.findViewById(R.id.tv_user)
        var likeBtn: TextView = itemView.findViewById(R.id.btn_like)
        var disLikeBtn: TextView = itemView.findViewById(R.id.btn_dislike)
        var deleteBtn: ImageButton = itemView.findViewById(R.id.btn_delete)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // items may hold more rows than itemCount reports, so positions past the shortened count
        // are not bound.
        if (position < itemCount) {
            val obj = items[position]
            holder.meanTv.text = obj.mean ?: ""
            holder.userTv.text = obj.username ?: ""
            holder.likeBtn.text = (obj.like ?: 0).toString()
            holder.disLikeBtn.text = (obj.dislike ?: 0).toString()
            // action records this user's vote on the row: 1 is like, 0 is dislike, and null is no
            // vote.
            when (obj.action) {
                null -> {
                    holder.likeBtn.isSelected = false
                    holder.disLikeBtn.isSelected = false
                }
                1 -> {
                    holder.likeBtn.isSelected = true
                    holder.disLikeBtn.isSelected = false
                }
                0 -> {
                    holder.likeBtn.isSelected = false
                    holder.disLikeBtn.isSelected = true
                }
            }
            // The delete button appears only when the row's userId equals the logged-in userId,
            // and its listener is set only in that case.
            if (obj.userId == null || userId != obj.userId) {
                holder.deleteBtn.visibility = View.GONE
            } else {
                holder.deleteBtn.visibility = View.VISIBLE
                holder.deleteBtn.setOnClickListener {
                    // adapterPosition is read when the button is clicked, not when the row is
                    // bound, so it accounts for rows removed since then.
                    deleteContribute(obj.reportId, obj.id, holder.adapterPosition)
                }
            }
            // The listener captures obj and changes it in place, so a later rebind of this row
            // shows the updated counts.
            holder.likeBtn.setOnClickListener {
                if (obj.reportId == null) return@setOnClickListener
                val reportId = obj.reportId!!
                // Counts change only when postRate returns true, which means the request was sent.
                // The server's answer is not awaited.
                if (postRate(reportId, "like")) {
                    // Example: with action null and like 4, a click makes like 5 and action 1.
                    // With action 1, like drops from 4 to 3 and never goes below 0, and action
                    // becomes null. With action 0, dislike 2 and like 4, the result is dislike 1,
                    // like 5 and action 1.
                    when (obj.action) {
                        null -> {
                            if (obj.like != null)
                                obj.like = obj.like!! + 1
                            else
                                obj.like = 1
                            obj.action = 1
                        }
                        1 -> {
                            if (obj.like != null) {
                                if (obj.like!! > 0) {
                                    obj.like = obj.like!! - 1
                                } else obj.like = 0
                            } else obj.like = 0
                            obj.action = null
                        }
                        0 -> {
                            if (obj.dislike != null && obj.dislike!! > 0) {
                                obj.dislike = obj.dislike!! - 1
                            }
                            if (obj.like != null)
                                obj.like = obj.like!! + 1
                            else obj.like = 1
                            obj.action = 1
                        }

                    }
                    // The views are updated directly rather than through notifyItemChanged.
                    holder.likeBtn.text = (obj.like ?: 0).toString()
                    holder.disLikeBtn.text = (obj.dislike ?: 0).toString()
                    holder.likeBtn.isSelected = obj.action == 1
                    holder.disLikeBtn.isSelected = obj.action == 0
                }
            }
            holder.disLikeBtn.setOnClickListener {
                if (obj.reportId == null) return@setOnClickListener
                val reportId = obj.reportId!!
                if (postRate(reportId, "dislike")) {
                    // Mirrors the like handler. For example, with action 1, like 4 and dislike 2,
                    // a click gives like 3, dislike 3 and action 0. A second dislike click clears
                    // the vote.
                    when (obj.action) {
                        null -> {
                            if (obj.dislike != null)
                                obj.dislike = obj.dislike!! + 1
                            else
                                obj.dislike = 1
                            obj.action = 0
                        }
                        1 -> {
                            if (obj.like != null && obj.like!! > 0) {
                                obj.like = obj.like!! - 1
                            }
                            if (obj.dislike != null)
                                obj.dislike = obj.dislike!! + 1
                            else
                                obj.dislike = 1
                            obj.action = 0
                        }
                        0 -> {
                            if (obj.dislike != null) {
                                if (obj.dislike!! > 0) {
                                    obj.dislike = obj.dislike!! - 1
                                } else obj.dislike = 0
                            } else obj.dislike = 0
                            obj.action = null
                        }
                    }
                    holder.likeBtn.text = (obj.like ?: 0).toString()
                    holder.disLikeBtn.text = (obj.dislike ?: 0).toString()
                    holder.likeBtn.isSelected = obj.action == 1
                    holder.disLikeBtn.isSelected = obj.action == 0
                }
            }
        }
    }

    /**
     * At least one of reportId and id must be present. Otherwise an error toast is shown and no
     * request is made.
     */
    private fun deleteContribute(reportId: Int?, id: Int?, position: Int) {
        if (reportId == null && id == null) {
            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        if (context.isNetWork()) {
            // reportId is used when present, and id only when it is null.
            val report = if (reportId == null) id else reportId
            // The JSON is built by string templating, with both numbers inserted unquoted.
            val re = "{\"userId\":$userId, \"reportId\":$report}"
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), re)
            Toast.makeText(context, context.getString(R.string.deleting), Toast.LENGTH_SHORT).show()
            val disposableObserver = GetContributeHelper.getPrivivikApi().deleteContribute(body)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // If the body is not JSON, JSONObject throws. RxJava passes an
                                // exception thrown in this consumer to the error handler below,
                                // which shows the error toast.
                                val res = JSONObject(it)
                                if (res.has("status")) {
                                    // Only status 200 counts as success. Any other status, or a
                                    // body with no status field, shows the delete error.
                                    when (res.getInt("status")) {
                                        200 -> {
                                            // The list may have changed while the request was
                                            // running, so the row is looked up again; if it is no
                                            // longer there, nothing is removed and no message shows.
                                            val index = if (position >= 0 && position < items.size && items[position].reportId == reportId && items[position].id == id) position
                                                        else items.indexOfFirst { it.reportId == reportId && it.id == id }
                                            if (index >= 0) {
                                                items.removeAt(index)
                                                notifyItemRemoved(index)
                                                Toast.makeText(context, context.getString(R.string.delete_report_success), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        else -> Toast.makeText(context, context.getString(R.string.error_delete_report), Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.error_delete_report), Toast.LENGTH_SHORT).show()
                                }
                            }, {
                                it.printStackTrace()
                                Toast.makeText(context, context.getString(R.string.error_delete_report), Toast.LENGTH_SHORT).show()
                            })
            // Stored so that onDetachedFromRecyclerView can cancel the request if it is still
            // running.
            disposable.add(disposableObserver)
        } else {
            Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns whether the vote request was sent. The caller uses this result to decide whether to
     * change the local counts.
     */
    private fun postRate(reportId: Int, type: String): Boolean {
        // A userId of -1 means nobody is logged in, so the user is asked to log in and no vote is
        // recorded.
        if (userId != -1) {
            return if (context.isNetWork()) {
                val re = "{\"userId\": $userId, \"reportId\":$reportId, \"type\":\"$type\"}"
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), re)
                // The server's response is ignored, and errors are only printed. The local counts
                // therefore stay changed even if the server rejects the vote.
                GetContributeHelper.getPrivivikApi().postRate(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                        },{
                            it.printStackTrace()
                        })
                // true is returned as soon as the request is subscribed, before any answer
                // arrives.
                true
            } else {
                Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
                false
            }
        } else {
            Toast.makeText(context, R.string.mess_request_login, Toast.LENGTH_SHORT).show()
            return false
        }

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels any delete request still running, so its callbacks do not touch this adapter's
        // items or show toasts after detachment.
        disposable.dispose()
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
