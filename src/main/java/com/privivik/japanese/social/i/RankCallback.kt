/*
 * Contract for receiving one rank object once it is available.
 */
package com.privivik.japanese.social.i

import com.privivik.japanese.social.model.RankJsonObject

interface RankCallback {
    fun execute(rank: RankJsonObject)
}
