/*
 * Hands out the hosting activity's default ViewModel factory when invoked; requireActivity throws
 * if the fragment is not attached to an activity.
 */
package com.privivik.japanese.fragment.search

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class KanjiFragmentActivityViewModelFactory internal constructor(private val fragment: Fragment): Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
