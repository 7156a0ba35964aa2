/*
 * Looks up the word, phonetic and meaning text views and the speak, image search, add-word and
 * copy buttons of a row view once, when the holder is built, so binding code can set them without
 * repeated findViewById calls.
 */
package com.privivik.japanese.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R

class ViewHolderWordAutoTranslate(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val wordTv: TextView = itemView.findViewById(R.id.word_tv)
    val phoneticTv: TextView = itemView.findViewById(R.id.phonetic_tv)
    val meanTv: TextView = itemView.findViewById(R.id.mean_tv)
    val speakBtn: ImageButton = itemView.findViewById(R.id.btn_txt_to_speech)
    val imageBtn: ImageButton = itemView.findViewById(R.id.btn_search_image)
    val addToMyWordBtn: ImageButton = itemView.findViewById(R.id.btn_add_word)
    val copyBtn: ImageButton = itemView.findViewById(R.id.btn_copy)

}
