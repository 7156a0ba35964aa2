/*
 * Supplies a lambda that returns the host activity's default ViewModel factory when invoked.
 */
package com.privivik.japanese.social.bottomsheet

import androidx.fragment.app.Fragment

fun Fragment.activityViewModelFactoryProducer() = { requireActivity().defaultViewModelProviderFactory }
