/*
 * Invoking this object returns a new MutableLiveData for a DataResource of posts; nothing is
 * cached between calls.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.model.PostJsonObject

internal object MostFavoritePostsLiveData : () -> MutableLiveData<DataResource<PostJsonObject>> {
    override fun invoke() = MutableLiveData<DataResource<PostJsonObject>>()
}
