/*
 * Inflates fragment_premium_ex1 and adds nothing else: no arguments, state or listeners, so all
 * its content comes from that layout.
 */
package com.privivik.japanese.fragment.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privivik.japanese.R

class PremiumEx1Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_premium_ex1, container, false)
    }

}
