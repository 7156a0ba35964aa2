/*
 * Contract for reacting to a chosen category at its list position.
 */
package com.privivik.japanese.social.i

import com.privivik.japanese.social.model.CategoryJsonObject

interface CategoryCallback {
    fun execute(category: CategoryJsonObject, position: Int)
}
