package com.privivik.japanese.model.news

/**
 * A downloaded news audio file: the news title and image, the file path and the news id.
 */
class AudioItem(var title: String, var path: String, var image: String, var id: String)
