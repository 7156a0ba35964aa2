/*
 * Shows a read-only summary of one order: newInstance packs eight strings into the arguments
 * bundle, and onViewCreated copies each one into its text view.
 */
package com.privivik.japanese.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privivik.japanese.R
import kotlinx.android.synthetic.main.fragment_order_info.*

class OrderInfoFragment : BaseBSDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each key must match the one written in newInstance. A missing key or null arguments
        // shows an empty string instead of failing.
        textName.text = arguments?.getString("NAME") ?: ""
        textPhone.text = arguments?.getString("PHONE") ?: ""
        textAddress.text = arguments?.getString("ADDRESS") ?: ""
        textPrice.text = arguments?.getString("PRICE") ?: ""
        textEmail.text = arguments?.getString("EMAIL") ?: ""
        textTime.text = arguments?.getString("TIME") ?: ""
        textCode.text = arguments?.getString("CODE") ?: ""
        textMethod.text = arguments?.getString("METHOD") ?: ""
    }

    companion object {
        /**
         * Callers pass all eight values by position, and the parameter order (email before
         * address, method before price) differs from the display order, so swapped arguments still
         * compile.
         */
        fun newInstance(
            name: String,
            phone: String,
            email: String,
            address: String,
            method: String,
            price: String,
            time: String,
            code: String
        ) =
            OrderInfoFragment().apply {
                // The order of the puts does not matter, because values are read back by key.
                arguments = Bundle().apply {
                    putString("NAME", name)
                    putString("PHONE", phone)
                    putString("EMAIL", email)
                    putString("ADDRESS", address)
                    putString("METHOD", method)
                    putString("PRICE", price)
                    putString("TIME", time)
                    putString("CODE", code)
                }
            }
    }
}
