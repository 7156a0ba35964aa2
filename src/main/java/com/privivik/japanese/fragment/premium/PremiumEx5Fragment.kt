/*
 * Shows a promotional premium page whose trial button opens FlashCardActivity with a short history
 * flash-card session. The session options travel in a nested Bundle rather than as top-level
 * intent extras.
 */
package com.privivik.japanese.fragment.premium

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.model.PRACTICE_TYPE

class PremiumEx5Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_premium_ex5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() is the same view passed in, since onCreateView has already returned it.
        val btnTrial = requireView().findViewById<AppCompatButton>(R.id.btnTrial)
        btnTrial.setOnClickListener {
            val i = Intent(context, FlashCardActivity::class.java)
            val bundle = Bundle()
            // The practice type is sent as its ordinal, so reordering PRACTICE_TYPE constants
            // changes what the receiver reads; LIMIT caps the session at 10 cards.
            bundle.putInt("TYPE", PRACTICE_TYPE.HISTORY.ordinal)
            bundle.putInt("LIMIT", 10)
            bundle.putString("TITLE", getString(R.string.history))
            // All options sit inside one Bundle under the "HISTORY" key, so the receiver must read
            // that bundle rather than the intent's own extras.
            i.putExtra("HISTORY", bundle)
            startActivity(i)
        }
    }


}
