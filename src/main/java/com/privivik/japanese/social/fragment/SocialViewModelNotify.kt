/*
 * Supplies a factory whose every invoke builds a new live-data holder for an unwrapped
 * notification object.
 */
package com.privivik.japanese.social.fragment

import androidx.lifecycle.MutableLiveData
import com.privivik.japanese.social.model.NotificationJsonObject

internal object SocialViewModelNotify : Function0<MutableLiveData<NotificationJsonObject>> {
    override fun invoke(): MutableLiveData<NotificationJsonObject> = MutableLiveData()
}
