package com.privivik.japanese.listener

/**
 * Implemented by the camera host activity: a photo is being compressed, is ready (full image path
 * and OCR image path), or the user went back.
 */
interface PictureTakenCallback {
    fun onPreCompressor()
    fun onPostCompressor(path: String, ocrPath: String)
    fun onBack()
}
