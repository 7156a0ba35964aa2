/*
 * A bottom-sheet dialog in which a radio group chooses how categories are ordered. The choice is
 * stored as an integer code in preferencesHelper.orderCategoryBy. After each change,
 * changeListener is called so the caller can re-sort.
 */
package com.privivik.japanese.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback

class SortCategoryDSDF : BaseBSDialogFragment() {

    /**
     * Set by the caller; while null, changes are stored but no one is notified.
     */
    var changeListener : VoidCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sort_category_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 0: newest, 1: oldest, 2: A to Z, 3: Z to A
        when (preferencesHelper.orderCategoryBy) {
            // A stored code outside 0 to 3 leaves no button checked.
            0 -> view.findViewById<RadioButton>(R.id.new_rb).isChecked = true
            1 -> view.findViewById<RadioButton>(R.id.old_rb).isChecked = true
            2 -> view.findViewById<RadioButton>(R.id.az_rb).isChecked = true
            3 -> view.findViewById<RadioButton>(R.id.za_rb).isChecked = true
        }

        val rg = view.findViewById<RadioGroup>(R.id.rg)
        // Attached after the preselection above, so restoring the saved choice neither writes it
        // back nor calls changeListener.
        rg.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {

            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when(rg.checkedRadioButtonId){
                    R.id.new_rb -> preferencesHelper.orderCategoryBy = 0
                    R.id.old_rb -> preferencesHelper.orderCategoryBy = 1
                    R.id.az_rb -> preferencesHelper.orderCategoryBy = 2
                    R.id.za_rb -> preferencesHelper.orderCategoryBy = 3
                }
                // Runs after every check change, even when the checked id matched none of the four
                // buttons and the stored code was left as it was.
                changeListener?.execute()
            }
        })
    }

}
