/*
 * Supplies a factory whose every invoke builds a new live-data holder for a resource-wrapped post
 * object, holding null until set.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.model.PostJsonObject

internal object SocialViewModelMyPostsInteractive : Function0<MutableLiveData<DataResource<PostJsonObject>>> {
    override fun invoke(): MutableLiveData<DataResource<PostJsonObject>> = MutableLiveData()
}
