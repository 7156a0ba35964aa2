package com.privivik.japanese.camera.google.base

object Constants {
    /** The camera preview's ratio unless the user picks the wide one. */
    @JvmField
    val DEFAULT_ASPECT_RATIO: AspectRatio = AspectRatio.of(4, 3)

    const val FLASH_OFF = 0
    const val FLASH_ON = 1
    const val FLASH_TORCH = 2
    const val FLASH_AUTO = 3
    const val FLASH_RED_EYE = 4
}
