/*
 * Contract for reacting to one notification result at its position.
 */
package com.privivik.japanese.social.i

import com.privivik.japanese.social.model.NotificationJsonObject

interface NotificationCallback {
    fun execute(item : NotificationJsonObject.Result, position: Int)
}
