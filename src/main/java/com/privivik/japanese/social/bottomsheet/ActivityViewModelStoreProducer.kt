/*
 * Supplies a lambda that returns the host activity's ViewModelStore, fetched only when invoked.
 */
package com.privivik.japanese.social.bottomsheet

import androidx.fragment.app.Fragment

fun Fragment.activityViewModelStoreProducer() = { requireActivity().viewModelStore }
