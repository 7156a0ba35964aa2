/*
 * Returns the hosting activity's ViewModelStore when invoked, so ViewModels kept there outlive the
 * fragment; requireActivity throws when detached.
 */
package com.privivik.japanese.fragment.search

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class KanjiFragmentActivityViewModelStore internal constructor(private val fragment: Fragment): Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
