/*
 * Lists ranked users in a RecyclerView, one row per element of users in the given order, showing
 * the row number, the username and the user's rank value.
 */
package com.privivik.japanese.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.model.json.ContributeRankJSONObject.User

/**
 * The adapter reads users as given and never changes it.
 */
class ContributeRankAdapter(private val users: List<User>) : RecyclerView.Adapter<ContributeRankAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rank, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < users.size) {
            val user: User = users[position]
            holder.tvName.text = user.username
            holder.tvScore.text = user.rank.toString()
            // Row numbers are padded to two digits for the first nine rows: position 0 shows "01",
            // position 8 shows "09", and position 9 shows "10".
            if (position < 9) {
                holder.tvIndex.text = "0${position + 1}"
            } else {
                holder.tvIndex.text = "${position + 1}"
            }
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIndex: TextView = view.findViewById(R.id.tvIndex)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvScore: TextView = view.findViewById(R.id.tvScore)
    }
}
