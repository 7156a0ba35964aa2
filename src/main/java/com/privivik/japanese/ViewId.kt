package com.privivik.japanese

/**
 * View ids by name, for the adapters that look their row views up through it. Each one is the
 * R.id value of the same name.
 */
object ViewId {
    val tv = R.id.tv
    val image_view = R.id.image_view
    val cb_selected = R.id.cb_selected
    val tv_random_image = R.id.tv_random_image
    val select_btn = R.id.select_btn
    val icon = R.id.icon
}
