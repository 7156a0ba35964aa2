/*
 * Supplies a factory whose every invoke builds a new, initially empty live-data holder for a
 * resource-wrapped mutable list of rank objects.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.model.RankJsonObject

internal object SocialViewModelRankWeek : Function0<MutableLiveData<DataResource<MutableList<RankJsonObject>>>> {
    override fun invoke(): MutableLiveData<DataResource<MutableList<RankJsonObject>>> = MutableLiveData()
}
