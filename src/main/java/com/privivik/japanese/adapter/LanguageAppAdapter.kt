/*
 * Shows a fixed list of seven language choices, each a flag and a name, and highlights the one
 * whose index is stored in preferencesHelper.currentPositionDict. onBindViewHolder reads that
 * stored index for every row, colours the row as selected or not, then fills in the flag and name
 * from the row's position. Tapping an unselected row writes its position back to the preferences,
 * reports it through itemClickListener and rebinds every row so the highlight moves. The stored
 * value is just a row index, so the row order here is what that value means.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.utils.PreferencesHelper

class LanguageAppAdapter(
    private val context: Context,
    private val preferencesHelper: PreferencesHelper,
    private val itemClickListener: IntegerCallback
) : RecyclerView.Adapter<LanguageAppAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_choose_language, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read once per bind. The click listener below compares against this captured value, and
        // the notifyDataSetChanged call after every change rebinds all rows so the value stays
        // current.
        val currentPosition = preferencesHelper.currentPositionDict
        // Example: with 1 stored, row 1 gets the selected colour and white text, while rows 0 and
        // 2 to 6 get the card background and the secondary text colour.
        if (currentPosition == position) {
            holder.cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorLanguageSelected
                )
            )
            holder.textCountryName.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        } else {
            holder.cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_background_card_view
                )
            )
            holder.textCountryName.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.secondaryText
                )
            )
        }
        // Each position from 0 to 6 has its own flag and name. This range has to match
        // getItemCount, because a position without a branch would keep whatever the recycled
        // holder showed last.
        when (position) {
            0 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_vietnam_flag_square)
                holder.textCountryName.text = context.getString(R.string.vietnam)
            }

            1 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_united_kingdom_flag_square)
                holder.textCountryName.text = context.getString(R.string.english)
            }

            2 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_china_flag_square)
                holder.textCountryName.text = context.getString(R.string.china)
            }

            3 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_taiwan_flag_square)
                holder.textCountryName.text = context.getString(R.string.taiwan)
            }

            4 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_south_korea_flag_square)
                holder.textCountryName.text = context.getString(R.string.korean)
            }

            5 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_philippines_flag_square)
                holder.textCountryName.text = context.getString(R.string.filipino)
            }

            6 -> {
                holder.imageFlags.setImageResource(R.drawable.ic_indonesia_flag_square)
                holder.textCountryName.text = context.getString(R.string.indonesia)
            }

        }

        holder.itemView.setOnClickListener {
            // Tapping the row that is already selected does nothing. Example: with 1 stored,
            // tapping row 4 sets the preference to 4 and passes 4 to the callback. Every row then
            // rebinds, so the highlight moves from row 1 to row 4.
            if (currentPosition != position) {
                preferencesHelper.currentPositionDict = position
                itemClickListener.execute(position)
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        // Fixed count that matches the seven branches in onBindViewHolder.
        return 7
    }

    inner class ViewHolder(itemLayoutView: View) :
        RecyclerView.ViewHolder(itemLayoutView) {
        /**
         * Looked up once per holder from item_choose_language, so binding does not search the
         * layout each time.
         */
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val textCountryName: TextView = itemView.findViewById(R.id.textCountryName)
        val imageFlags: ImageView = itemView.findViewById(R.id.imageFlag)
    }

}
