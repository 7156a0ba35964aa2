/*
 * Supplies a factory whose every invoke builds a new live-data holder for a resource-wrapped
 * comment object, holding null until set.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.model.CommentJsonObject

internal object SocialViewModelMyAnswer : Function0<MutableLiveData<DataResource<CommentJsonObject>>> {
    override fun invoke(): MutableLiveData<DataResource<CommentJsonObject>> = MutableLiveData()
}
