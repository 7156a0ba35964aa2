/*
 * Acts as a factory: each invoke() builds a fresh, empty LiveData for a mutable category list.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.social.model.CategoryJsonObject

internal object CategoriesLiveData : () -> MutableLiveData<MutableList<CategoryJsonObject>> {
    override fun invoke() = MutableLiveData<MutableList<CategoryJsonObject>>()
}
